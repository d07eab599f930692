package com.calsavex.mystyle.abs;

import android.content.Context;
import android.util.Log;

import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.interfaces.NotRequestValue;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the business server. start() sends the request off the main thread and reports on
 * the main thread: praseJson's result to onTaskComplete, or onTaskFailed with the message and code
 * of a network error (ERROR_NETWORK), an answer other than 200 (its HTTP code) or an answer
 * praseJson can't read (ERROR_PARSE).
 */
public abstract class HuuhooTask<T> {

	public static final int ERROR_NETWORK = -1;
	public static final int ERROR_PARSE = -2;

	private static final String TAG = "HuuhooTask";

	/**
	 * The running task of each class that set needLast.
	 */
	private static final Map<Class<?>, HuuhooTask<?>> lastTasks = new HashMap<Class<?>, HuuhooTask<?>>();

	protected HttpManger.MethodType method_type = HttpManger.MethodType.post;

	/** A failed request is tried once more. */
	protected boolean needRestart = false;

	/** A failure also shows an error toast. */
	protected boolean needToast = false;

	/** Starting this task cancels a still-running one of the same class. */
	protected boolean needLast = false;

	protected final Context context;
	protected final HuuhooRequest request;
	protected final OnTaskCompleteListener<T> listener;

	private volatile boolean canceled = false;

	public HuuhooTask(Context context, HuuhooRequest request) {
		this(context, request, null);
	}

	public HuuhooTask(Context context, HuuhooRequest request, OnTaskCompleteListener<T> listener) {
		this.context = context;
		this.request = request;
		this.listener = listener;
		init();
	}

	/**
	 * Sets the method and the need* flags; the defaults are a post with none of them.
	 */
	protected void init() {
	}

	/**
	 * A full URL, or a path relative to the appServer of Constants.SERVER_URLS.
	 */
	protected abstract String getApiMethodName();

	protected abstract T praseJson(JSONObject json) throws Throwable;

	public void start() {
		if (needLast) {
			HuuhooTask<?> last;
			synchronized (lastTasks) {
				last = lastTasks.put(getClass(), this);
			}
			if (last != null) {
				last.cancel();
			}
		}
		new Thread(TAG) {

			@Override
			public void run() {
				execute();
			}
		}.start();
	}

	/**
	 * The listener hears onTaskCancel, and nothing of the request's result.
	 */
	public void cancel() {
		if (canceled) {
			return;
		}
		canceled = true;
		MainHandlerUtil.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onTaskCancel();
				}
			}
		});
	}

	private void execute() {
		String url = getApiMethodName();
		if (!url.contains("://")) {
			url = Constants.SERVER_URLS.get("appServer") + url;
		}
		Map<String, String> params = getParams();
		int tries = needRestart ? 2 : 1;
		String message = null;
		int code = ERROR_NETWORK;
		for (int i = 0; i < tries && !canceled; i++) {
			StringBuilder body = new StringBuilder();
			try {
				code = HttpManger.request(url, method_type, params, body);
			} catch (Exception e) {
				Log.w(TAG, url + ": " + e);
				message = "网络连接失败";
				code = ERROR_NETWORK;
				continue;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				message = "服务器错误(" + code + ")";
				continue;
			}
			try {
				final T result = praseJson(new JSONObject(body.toString()));
				finish(new Runnable() {

					@Override
					public void run() {
						deliverResult(result);
					}
				});
				return;
			} catch (Throwable e) {
				Log.w(TAG, url + " answered what can't be read: " + e);
				message = "数据解析失败";
				code = ERROR_PARSE;
			}
		}
		final String failMessage = message;
		final int failCode = code;
		finish(new Runnable() {

			@Override
			public void run() {
				if (needToast) {
					ToastUtil.showErrorToast(failMessage);
				}
				if (listener != null) {
					listener.onTaskFailed(failMessage, failCode);
				}
			}
		});
	}

	protected void deliverResult(T result) {
		if (listener != null) {
			listener.onTaskComplete(result);
		}
	}

	/**
	 * Reports on the main thread unless the task was canceled meanwhile.
	 */
	private void finish(final Runnable report) {
		synchronized (lastTasks) {
			if (lastTasks.get(getClass()) == this) {
				lastTasks.remove(getClass());
			}
		}
		MainHandlerUtil.post(new Runnable() {

			@Override
			public void run() {
				if (!canceled) {
					report.run();
				}
			}
		});
	}

	private Map<String, String> getParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (request != null) {
			for (Field field : request.getClass().getFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(NotRequestValue.class)) {
					continue;
				}
				try {
					Object value = field.get(request);
					if (value != null) {
						params.put(field.getName(), String.valueOf(value));
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return params;
	}
}
