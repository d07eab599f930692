/*
 * Collects formatted log entries in memory, each with a level and a timestamp, while echoing each
 * one to the Android log. The entries can later be rendered as text lines, filtered by minimum
 * level, or written to a file. doLog is the single entry point behind the five level methods;
 * getLogs formats the stored items, and writeLogToFile writes the output of getLogs.
 */
package com.lorvalio.ysmplayer.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SimpleLogUtil {
	
	public final static int LEVEL_DEBUG         = 0;
	public final static int LEVEL_INFO          = 1;
	public final static int LEVEL_WARN          = 2;
	public final static int LEVEL_ERROR         = 3;
	public final static int LEVEL_FATAL         = 4;
	
	class LogItem{
		int level;
		String content;
		long createTime;
		
		public LogItem(int level, String content, long createTime){
			setLevel(level);
			setContent(content);
			setCreateTime(createTime);
		}
		
		public int getLevel() {
			return level;
		}
		
		public String getLevelString(){
			// Levels outside 0 to 4 print as DEBUG.
			String levelStr = "DEBUG";
			switch (level) {
			case LEVEL_DEBUG:
				levelStr = "DEBUG";
				break;
			case LEVEL_INFO:
				levelStr = "INFO";
				break;
			case LEVEL_WARN:
				levelStr = "WARN";
				break;
			case LEVEL_ERROR:
				levelStr = "ERROR";
				break;
			case LEVEL_FATAL:
				levelStr = "FATAL";
				break;
			default:
				break;
			}
			
			return levelStr;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public long getCreateTime() {
			return createTime;
		}

		public void setCreateTime(long createTime) {
			this.createTime = createTime;
		}
	}
	
	
	/**
	 * 100 is only the initial capacity; entries are never removed, so the list grows with every
	 * logged message.
	 */
	private List<LogItem> logs = new ArrayList<SimpleLogUtil.LogItem>(100);
	
	private String tag = "";
	
	public SimpleLogUtil(String tag) {
		this.tag = tag;
	}
	
	public List<String> getLogs(int level){
		int len = logs.size();
		List<String> retList = new ArrayList<String>(len);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		
		for(int i=0;i<len;i++){
			LogItem item = logs.get(i);
			// The level is a minimum: passing LEVEL_WARN keeps WARN, ERROR and FATAL items and
			// skips DEBUG and INFO.
			if(item.level < level) continue;
			
			Date dt = new Date(item.getCreateTime());
			
			String logStr = String.format("%s [%s][%s] %s", sdf.format(dt), item.getLevelString(), tag, item.getContent());
			retList.add(logStr);
		}
		
		return retList;
	}
	
	public void writeLogToFile(String pathOfLogFile, int level){
		OutputStreamWriter writer = null;
		File file = new File(pathOfLogFile);
		try {
			// The file is opened without append, so each call replaces its earlier contents; any
			// failure is only printed, which leaves the file partly written or absent.
			FileOutputStream is = new FileOutputStream(file);
			writer = new OutputStreamWriter(is, "utf-8");
			
			List<String> logLines = getLogs(level);
			for (int i = 0; i < logLines.size(); i++) {
				writer.write(logLines.get(i)+"\n");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if (writer != null) {
				try {
					// Closing the writer also closes the underlying stream and flushes any
					// buffered lines.
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void doLog(int level, String fmt, Object... args){
		
		String retString = null;
		
		try{
			// If the format fails, for example "%d" with no arguments, the entry is neither stored
			// nor sent to the Android log.
			retString = String.format(fmt,  args);
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		
		LogItem item = new LogItem(level, retString, System.currentTimeMillis());
		logs.add(item);
		
		// Every level is echoed at debug priority, whatever the entry's own level.
		Log.d(tag, retString);
	}
	
	public void debug(String fmt, Object... args){
		doLog(LEVEL_DEBUG, fmt, args);
	}
	
	public void info(String fmt, Object... args){
		doLog(LEVEL_INFO, fmt, args);
	}
	
	public void warn(String fmt, Object... args){
		doLog(LEVEL_WARN, fmt, args);
	}
	
	public void error(String fmt, Object... args){
		doLog(LEVEL_ERROR, fmt, args);
	}
	
	public void fatal(String fmt, Object... args){
		doLog(LEVEL_FATAL, fmt, args);
	}

}
