/*
 * Adds pausing and position filtering to AsyncImageManager for list rows. lock stops queued pool
 * tasks before they load; unlock sets the range of positions to load and wakes them. When a task
 * resumes, it checks its row position against the latest range and skips loading if the row is
 * outside it.
 */
package com.obtazo.library.manager;

import android.widget.ImageView;

import com.obtazo.library.listener.AsyncImageListener;

public final class AsyncListImageManager {

	private boolean mAllowImageLoad = true;
	/**
	 * The defaults, -1 up to Integer.MAX_VALUE, admit every non-negative position until unlock
	 * narrows the range.
	 */
	private int mStartLoadLimit = -1;
	private int mStopLoadLimit = Integer.MAX_VALUE;

	/**
	 * 暂停加载图片的线程
	 */
	public void lock() {
		mAllowImageLoad = false;
	}

	/**
	 * 开始要加载的线程
	 * 
	 * @param startLoadLimit
	 * @param stopLoadLimit
	 */
	public void unlock(int startLoadLimit, int stopLoadLimit) {
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;
		mAllowImageLoad = true;
		// notifyAll needs the monitor held, which is why it sits in this block; the range is
		// written before the wake-up so that woken tasks read the new bounds.
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * 为当前图片异步加载准备条件
	 * 
	 * @param currPosition
	 * @param imageUrl
	 * @param imageView
	 * @param defaultResId
	 * @param listener
	 */
	public void prepareLoadImageThread(final int currPosition, final String imageUrl, final ImageView imageView,
			int defaultResId, final AsyncImageListener listener) {
		prepareLoadImageThread(currPosition, imageUrl, imageView.getWidth(), imageView.getHeight(), imageView,
				defaultResId, false, listener);
	}

	public void prepareLoadImageThread(final int currPosition, final String imageUrl, final int width, final int height,
			final ImageView imageView, int defaultResId, boolean forPreview, final AsyncImageListener listener) {
		// With no size given and an unmeasured view, the request goes to AsyncImageManager to wait
		// for layout, skipping the lock and the range check.
		if (width == 0 && height == 0 && imageView.getWidth() == 0) {
			AsyncImageManager.downloadAsync(imageView, imageUrl, defaultResId, listener);
		} else if (forPreview) {
			AsyncImageManager.downloadAsync(imageView, imageUrl, width, height, defaultResId, listener);
		} else {
			// Here prepare has already shown any cache hit or the placeholder; only a miss queues
			// a task that is subject to the lock.
			if (AsyncImageManager.prepare(imageView, imageUrl, width, height, defaultResId, listener)) {
				ThreadPoolManager.imageExecute(new Runnable() {

					@Override
					public void run() {
						// 如果不允许线程运行的话，线程等待
						synchronized (AsyncListImageManager.this) {
							// A while loop, not an if, so a task that wakes while the manager is
							// locked again goes back to waiting.
							while (!mAllowImageLoad) {
								try {
									AsyncListImageManager.this.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// The range from the last unlock applies at this point: after unlock(10,
						// 20), a task for position 5 returns without loading, so its row keeps the
						// placeholder.
						if (currPosition <= mStopLoadLimit && currPosition >= mStartLoadLimit) {
							if (AsyncImageManager.loadCache(imageUrl, width, height, imageView, listener)) {
								return;
							}
							if (AsyncImageManager.loadFromSdcard(imageUrl, width, height, imageView, listener)) {
								return;
							}
							AsyncImageManager.loadImage(imageUrl, width, height, imageView, listener);
						}
					}
				});
			}
		}
	}

}
