/*
 * Implements Thread.UncaughtExceptionHandler to report a crash before the process ends, and also
 * offers blocking and background report calls. A single instance keeps the context and the default
 * handler that existed when it was built. uncaughtException calls reportSync, which starts a
 * SyncReportThread and spins until the volatile reported flag is set, for example by handleRecord
 * on that thread. After the report, control passes to the static hook if one is set, otherwise to
 * the saved default handler.
 */
package com.testin.agent.a;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 未捕获异常处理器，负责上报崩溃信息
 */
public class d implements Thread.UncaughtExceptionHandler {

    /**
     * Built lazily by getInstance.
     */
    private static d instance = null;
    Context context;
    /**
     * Captured at construction, so it is whatever default handler was set before this object was
     * made.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Written by the report thread and polled by reportSync on another thread; volatile makes the
     * write visible to that loop. Once it is true, a later uncaught exception ends the process
     * instead of reporting again.
     */
    volatile boolean reported = false;
    /**
     * Checked only by reportAsync.
     */
    boolean reportDisabled = false;
    /**
     * When set, it is called after a 2-second pause in place of the saved default handler.
     */
    public static TestinUncaughtExceptionHandler testinHandler;

    private d(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Not synchronized. The first call's context is kept, and later calls ignore their argument.
     */
    public static d getInstance(Context context){
        if (instance == null){
            instance = new d(context);
        }
        return instance;
    }

    /**
     * Any failure while building or sending is swallowed, so this is safe to call from catch
     * blocks. It sends only when e.g.h() is true or isReportOnlyWifi() is false, and also
     * e.c.a(h.b) is true.
     */
    public static void logException(Exception e) {
        try {
        	if(com.testin.agent.e.g.h()||!h.a.isReportOnlyWifi()) {
        		JSONObject jsonObj = new JSONObject();
        		jsonObj.put("et", com.testin.agent.e.g.a(e)); //转换成JSON
        		String toSend = jsonObj.toString();
        		if (com.testin.agent.e.c.a(h.b)) {
        			k.a(com.testin.agent.e.c.a("/cpi/crash"), toSend, "sdkcatch", 30000);
        		}
        	}
        }catch(Exception ex){

        }
    }

    /**
     * Blocks the caller, sleeping 1 ms per pass, until reported is true.
     */
    public void reportSync(int type, String info_title, String detail_md5_key) {
        if (context == null) {
            logException(new Exception("mContext is null"));
            return;
        }
        com.testin.agent.e.g.a((Long)null);
        Thread fthread = new SyncReportThread(this, type, info_title, detail_md5_key);
        fthread.start();
        // wait until the report thread has finished
        while (!reported){
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Returns at once; the work runs on a new thread of class f.
     */
    public void reportAsync(int type, String info_title, String detail_md5_key) {
        if (context != null&&!reportDisabled) {
        	com.testin.agent.e.g.a((Long)null);
            Thread fthread = new f(this, type, info_title, detail_md5_key);
            fthread.start();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (reported) {
            // This branch is taken for an exception that arrives after a report has already
            // completed.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            reportSync(0, com.testin.agent.e.g.a(ex), "");
        }
        // Without the hook, the saved default handler gets the original thread and throwable.
        if(testinHandler!=null){
            try{
                Thread.sleep(2*1000);
            }catch (Exception e) {
                logException(e);
            }

            testinHandler.testinUncaughtException();
        }else if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Sends the new record first, then any row from sqlHandler.b(), together in one JSON array.
     */
    void handleRecord(com.testin.agent.b.a record) {
        com.testin.agent.c.m sendingJsonObj = new com.testin.agent.c.m();
        com.testin.agent.b.c sqlHandler = new com.testin.agent.b.c(context);
        com.testin.agent.c.m exist_data = sqlHandler.b();
        if (com.testin.agent.e.c.a(context) && (com.testin.agent.e.g.h() || !h.a.isReportOnlyWifi() )) {
            // Record kind 10 is labelled "submit" and 11 "exception"; other values send the object
            // with neither set.
            switch (Integer.valueOf(record.c())) {
                case 10:
                    sendingJsonObj.a("submit");
                    sendingJsonObj.b(com.testin.agent.e.a.a(record));
                    break;
                case 11:
                    sendingJsonObj.a("exception");
                    sendingJsonObj.b(com.testin.agent.e.a.b(record));
                    break;
                default:
                    break;
            }

            JSONArray sendingJsonArray = new JSONArray();
            sendingJsonArray.put(sendingJsonObj.a());
            if (exist_data != null) {
                sendingJsonArray.put(exist_data.a());
            }
            try {
            	com.testin.agent.e.g.a((Long)null);
                final String toSend = sendingJsonArray.toString();
                int reportRetryTime = com.testin.agent.e.d.j(context);
                String response = k.a(com.testin.agent.e.c.a("/cpi/crash"), toSend, "submore", reportRetryTime);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject rspObj = new JSONObject(response);
                    // On code 0 any stored row is passed to sqlHandler.a(-1). On any other code,
                    // the record goes to e.a.a(context, record) and a stored row to
                    // sqlHandler.b(-1). An empty response or an exception also passes the record
                    // to e.a.a.
                    switch (rspObj.getInt("en")) {
                        case 0:
                            if (exist_data != null) {
                                sqlHandler.a(-1);
                            }
                            break;
                        default:
                            com.testin.agent.e.a.a(context, record);
                            if (exist_data != null) {
                                sqlHandler.b(-1);
                            }
                            break;
                    }
                }else{
                    com.testin.agent.e.a.a(context, record);
                }
            } catch (Exception e) {
                com.testin.agent.e.a.a(context, record);
                logException(e);
            } finally {
                // Set in finally so that reportSync is released whether the send succeeded or
                // threw.
                reported = true;
            }
        } else {
            // When the first check fails, the record goes to e.a.a with no send attempt.
            com.testin.agent.e.a.a(context, record);
            reported = true;
        }
    }
}
