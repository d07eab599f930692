package com.obtazo.library.interfaces;

import android.content.Context;

import com.obtazo.library.listener.OnTaskCompleteListener;

/**
 * A list that loads in pages: the first page arrives through onTaskComplete, later pages through
 * onTaskLoadMoreComplete.
 */
public interface LoadMoreRefreshable<T> extends OnTaskCompleteListener<T> {

	Context getContext();
}
