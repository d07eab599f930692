package com.calsavex.mystyle.abs;

import com.obtazo.library.interfaces.LoadMoreRefreshable;

import java.util.ArrayList;

/**
 * Loads one page into a LoadMoreRefreshable: the first page (start 0) replaces the list through
 * onTaskComplete, a later one is added through onTaskLoadMoreComplete.
 */
public abstract class LoadMoreRefreshTask<T> extends HuuhooTask<ArrayList<T>> {

	private final LoadMoreRefreshable<ArrayList<T>> refreshable;
	private final LoadMoreRequest loadMoreRequest;

	@SuppressWarnings("unchecked")
	public LoadMoreRefreshTask(LoadMoreRefreshable refreshable, LoadMoreRequest request) {
		super(refreshable.getContext(), request, refreshable);
		this.refreshable = refreshable;
		this.loadMoreRequest = request;
	}

	@Override
	protected void deliverResult(ArrayList<T> result) {
		if (loadMoreRequest.start > 0) {
			refreshable.onTaskLoadMoreComplete(result);
		} else {
			refreshable.onTaskComplete(result);
		}
	}
}
