package com.obtazo.library.listener;

/**
 * Results of a task, always delivered on the main thread.
 */
public interface OnTaskCompleteListener<T> {

	void onTaskComplete(T result);

	void onTaskLoadMoreComplete(T result);

	void onTaskFailed(String message, int errorCode);

	void onTaskCancel();
}
