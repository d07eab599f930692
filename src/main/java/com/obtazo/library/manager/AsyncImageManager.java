/*
 * Loads bitmaps for ImageViews by trying the memory cache, then external storage, then
 * ImageLoaderManager, and shows them on the main thread. Two view tags carry the shared state:
 * image_download_tag_id holds the URL last requested for a view, and image_download_tag_finish
 * records whether that request has been shown. Most view overloads funnel into the needZoom
 * variant, which waits for layout when sizing by the view. That variant calls the core
 * downloadAsync, whose prepare step checks the cache on the caller's thread and queues the storage
 * and network steps on the image pool. doFinishLoad drops any result whose URL no longer matches
 * the view's tag, so a recycled view never shows an earlier image.
 */
package com.obtazo.library.manager;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.util.MainHandlerUtil;

public final class AsyncImageManager {

	/**
	 * 异步加载图片
	 * 
	 * @param imageUrl
	 * @param listener
	 */
	public static void downLoadAsync(final String imageUrl, final AsyncImageListener listener) {

		downLoadAsync(imageUrl, 0, 0, listener);
	}

	/**
	 * 异步加载图片
	 * 
	 * @param imageUrl
	 * @param width
	 * @param height
	 * @param listener
	 */
	public static void downLoadAsync(final String imageUrl, final int width, final int height,
			final AsyncImageListener listener) {

		// Nothing touches a view here, so no tag checks apply; the whole cache, storage, network
		// chain runs on the pool thread.
		ThreadPoolManager.imageExecute(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = CacheImageManager.getImageFromCache(imageUrl, width, height);
				if (bitmap == null) {
					bitmap = CacheImageManager.getImageFromExternalStorage(imageUrl, width, height);
					if (bitmap == null) {
						bitmap = ImageLoaderManager.getImage(imageUrl, width, height);
					}
				}
				// The listener is called on the pool thread, not posted to the main thread, with a
				// null view and a bitmap that is null when all three sources fail.
				if (listener != null) {
					listener.onLoadFinish(null, bitmap);
				}
			}
		});
	}

	public static void loadImage(final String imageUrl, final int width, final int height,
			final ImageView imageView, final AsyncImageListener listener) {

		// Goes straight to the network loader; callers have already missed the cache and storage.
		// On a null bitmap nothing is called, so the placeholder stays and the listener never gets
		// onLoadFinish.
		Bitmap bitmap = ImageLoaderManager.getImage(imageUrl, width, height);
		if (bitmap != null) {
			finishLoad(imageUrl, imageView, listener, bitmap, true);
		}
	}

	/**
	 * 从缓存或者本地文件中获取图片
	 * 
	 * @param imageUrl
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap loadImageFromCacheOrSdcard(final String imageUrl, final int width, final int height) {
		// Synchronous and never reaches the network; returns null when neither the cache nor
		// storage holds the image.
		Bitmap bitmap = CacheImageManager.getImageFromCache(imageUrl, width, height);
		if (bitmap == null) {
			bitmap = CacheImageManager.getImageFromExternalStorage(imageUrl, width, height);
		}
		return bitmap;
	}

	/**
	 * 下载图片（异步方式）
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param needZoom
	 *            ：图片是否需要根据imageView的大小进行压缩
	 */
	public static void downloadAsync(ImageView imageView, String imageUrl, boolean needZoom) {
		downloadAsync(imageView, imageUrl, 0, null, needZoom);
	}

	public static void downloadAsync(ImageView imageView, String imagUrl) {
		downloadAsync(imageView, imagUrl, 0, null, true);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, int defaultResId) {
		downloadAsync(imageView, imageUrl, defaultResId, null, true);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, int defaultResId, boolean needZoom) {
		downloadAsync(imageView, imageUrl, defaultResId, null, needZoom);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, int defaultResId, AsyncImageListener listener) {
		downloadAsync(imageView, imageUrl, defaultResId, listener, true);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, final int width, final int height) {
		downloadAsync(imageView, imageUrl, width, height, 0, null);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, final int width, final int height,
			int defaultResId) {
		downloadAsync(imageView, imageUrl, width, height, defaultResId, null);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, final int width, final int height,
			AsyncImageListener listener) {
		downloadAsync(imageView, imageUrl, width, height, 0, listener);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, AsyncImageListener listener) {
		downloadAsync(imageView, imageUrl, 0, listener, true);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, AsyncImageListener listener,
			boolean needZoom) {
		downloadAsync(imageView, imageUrl, 0, listener, needZoom);
	}

	public static void downloadAsync(ImageView imageView, String imageUrl, int defaultResId, AsyncImageListener listener,
			boolean needZoom) {
		// A null view is ignored without calling the listener.
		if (imageView != null) {
			// An unmeasured view would yield a size of 0, so the load waits for a pre-draw pass
			// with a real width; the listener removes itself once it fires and returns true so
			// that drawing goes ahead. With needZoom false the width does not matter and the load
			// starts at once.
			if (imageView.getWidth() == 0 && needZoom) {
				imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						if (imageView.getWidth() > 0) {
							imageView.getViewTreeObserver().removeOnPreDrawListener(this);
							download(imageView, imageUrl, defaultResId, listener, needZoom);
						}
						return true;
					}
				});
			} else {
				download(imageView, imageUrl, defaultResId, listener, needZoom);
			}
		}
	}

	private static void download(ImageView imageView, String imageUrl, int defaultResId, AsyncImageListener listener,
			boolean needZoom) {
		// For example, a view measured at 300 by 200 requests a 300 by 200 bitmap, while needZoom
		// false passes 0 and 0, the same values the size-less downLoadAsync overload uses.
		downloadAsync(imageView, imageUrl, needZoom ? imageView.getWidth() : 0, needZoom ? imageView.getHeight() : 0,
				defaultResId, listener);
	}

	/**
	 * 核心：处理图片下载事件（异步方式）
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param width
	 * @param height
	 * @param defaultResId
	 * @param listener
	 */
	public final static void downloadAsync(final ImageView imageView, final String imageUrl, final int width,
			final int height, int defaultResId, final AsyncImageListener listener) {

		// prepare returns true only for a non-blank URL that missed the memory cache; only then is
		// pool work queued, trying storage before the network.
		if (prepare(imageView, imageUrl, width, height, defaultResId, listener)) {
			ThreadPoolManager.imageExecute(new Runnable() {

				@Override
				public void run() {
					if (!loadFromSdcard(imageUrl, width, height, imageView, listener)) {
						loadImage(imageUrl, width, height, imageView, listener);
					}
				}
			});
		}
	}

	/**
	 * If setting the resource throws anything, the view is cleared instead, so a bad resource id
	 * never ends the request.
	 */
	protected static void setDefaultImage(ImageView imageView, int defaultResId) {
		if (defaultResId > 0) {
			try {
				imageView.setImageResource(defaultResId);
			} catch (Throwable e) {
				imageView.setImageDrawable(null);
			}
		} else {
			imageView.setImageDrawable(null);
		}
	}

	protected static boolean prepare(final ImageView imageView, final String imageUrl, int width, int height,
			int defaultResId, final AsyncImageListener listener) {

		// 获取ImageView上的唯一标识
		final Object imageDownloadTag = imageView.getTag(R.id.image_download_tag_id);
		// The request is skipped when the view already carries this URL and has a drawable. With a
		// default resource, the drawable might be only the placeholder, so the finish flag must
		// also be true. prepare writes that flag just before the id tag, so the Boolean unboxing
		// finds a value.
		if (imageDownloadTag != null && imageDownloadTag.equals(imageUrl) && imageView.getDrawable() != null
				&& (defaultResId <= 0 || (Boolean) imageView.getTag(R.id.image_download_tag_finish))) {
			return false;
		}

		// Claiming the view for this URL before any loading means a late result for an earlier URL
		// fails the tag check in doFinishLoad.
		imageView.setTag(R.id.image_download_tag_finish, false);
		imageView.setTag(R.id.image_download_tag_id, imageUrl);

		if (listener != null) {
			listener.onLoadBegin();
		}

		// A blank URL shows the default image and stops; onLoadBegin has already fired, but
		// onLoadFinish never will.
		if (imageUrl == null || imageUrl.trim().isEmpty()) {
			setDefaultImage(imageView, defaultResId);
			return false;
		}

		// A cache hit is shown at once, without animation, and no background work is queued.
		if (loadCache(imageUrl, width, height, imageView, listener)) {
			return false;
		}

		// The placeholder stays visible while the pool task runs.
		setDefaultImage(imageView, defaultResId);
		return true;
	}

	/**
	 * 从内存缓存中加载图片
	 * 
	 * @param imageUrl
	 * @param width
	 * @param height
	 * @param imageView
	 * @param listener
	 * @return
	 */
	public static boolean loadCache(final String imageUrl, final int width, final int height,
			final ImageView imageView, final AsyncImageListener listener) {
		// Cached bitmaps are passed with needAnimation false; storage and network results fade in.
		Bitmap bitmap = CacheImageManager.getImageFromCache(imageUrl, width, height);
		if (bitmap != null) {
			finishLoad(imageUrl, imageView, listener, bitmap, false);
			return true;
		}
		return false;
	}

	/**
	 * 从外部存储中加载图片
	 * 
	 * @param imageUrl
	 * @param width
	 * @param height
	 * @param imageView
	 * @param listener
	 * @return
	 */
	public static boolean loadFromSdcard(final String imageUrl, final int width, final int height,
			final ImageView imageView, final AsyncImageListener listener) {
		Bitmap bitmap = CacheImageManager.getImageFromExternalStorage(imageUrl, width, height);
		if (bitmap != null) {
			finishLoad(imageUrl, imageView, listener, bitmap, true);
			return true;
		}
		return false;
	}

	/**
	 * 从外部存储中加载图片
	 * 
	 * @param imagePath
	 * @return
	 */
	public static Bitmap loadFromSdcard(String imagePath) {
		return loadFromSdcard(imagePath, 0, 0);
	}

	public static Bitmap loadFromSdcard(String imagePath, int width, int height) {
		return CacheImageManager.getImageFromExternalStorage(imagePath, width, height);
	}

	public static void loadFromSdcard(ImageView imageView, String imagePath) {
		// As in the needZoom overload, an unmeasured view defers the work to pre-draw. The decode
		// then runs on the UI thread, and no tags are set, so there is no guard against a recycled
		// view. A null result clears the image.
		if (imageView.getWidth() == 0) {
			imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					if (imageView.getWidth() > 0) {
						imageView.getViewTreeObserver().removeOnPreDrawListener(this);
						Bitmap image = loadFromSdcard(imagePath, imageView.getWidth(), imageView.getHeight());
						imageView.setImageBitmap(image);
					}
					return true;
				}
			});
		} else {
			Bitmap image = loadFromSdcard(imagePath, imageView.getWidth(), imageView.getHeight());
			imageView.setImageBitmap(image);
		}
	}

	public static void loadFromSdcard(final ImageView imageView, final String filePath, final int width,
			final int height) {
		// Unlike the ImageView overload above, a null bitmap leaves the current image unchanged.
		Bitmap bitmap = CacheImageManager.getImageFromExternalStorage(filePath, width, height);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static void finishLoad(final String imageUrl, final ImageView imageView,
			final AsyncImageListener listener, final Bitmap bitmap, final boolean needAnimation) {

		// Results can come from pool threads, so anything off the main looper is posted through
		// MainHandlerUtil before any view is touched.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			doFinishLoad(imageUrl, imageView, listener, bitmap, needAnimation);
		} else {
			MainHandlerUtil.post(new Runnable() {

				@Override
				public void run() {
					doFinishLoad(imageUrl, imageView, listener, bitmap, needAnimation);
				}
			});
		}
	}

	private static void doFinishLoad(final String imageUrl, final ImageView imageView,
			final AsyncImageListener listener, final Bitmap bitmap, final boolean needAnimation) {

		// 获取ImageView上的唯一标识
		Object imageDownloadTag = imageView.getTag(R.id.image_download_tag_id);
		// The result is dropped if this request was already shown, or if the view has since been
		// tagged with another URL, as happens when a list row is reused.
		if ((Boolean) imageView.getTag(R.id.image_download_tag_finish) || imageDownloadTag == null
				|| !imageDownloadTag.equals(imageUrl)) {
			return;
		}

		// Setting the flag makes later deliveries for the same request no-ops and lets prepare
		// skip a repeat request.
		imageView.setTag(R.id.image_download_tag_finish, true);

		// With a listener, the listener decides how to show the bitmap; the view itself is left
		// unchanged.
		if (listener != null) {
			listener.onLoadFinish(imageView, bitmap);
		} else {
			if (imageView.getVisibility() != View.VISIBLE) {
				imageView.setVisibility(View.VISIBLE);
			}
			// A view that is mid-fade (alpha below 1) gets the bitmap directly instead of starting
			// another fade.
			if (needAnimation && imageView.getAlpha() == 1) {
				final ViewPropertyAnimator animate = imageView.animate();
				// When the view already shows content, it fades out for 200 ms, the bitmap is
				// swapped in, and it fades back in for 200 ms. An empty view is set at once and
				// faded in from 0 over 400 ms, so both paths take 400 ms.
				if (imageView.getDrawable() != null || imageView.getBackground() != null) {
					animate.alpha(0.0f);
					animate.setDuration(200);
					animate.setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {}

						@Override
						public void onAnimationRepeat(Animator animation) {}

						@Override
						public void onAnimationEnd(Animator animation) {
							Object imageDownloadTag = imageView.getTag(R.id.image_download_tag_id);
							// The tag is checked again because the view may have been given
							// another URL during the 200 ms fade-out; the fade-in still runs so
							// the view does not stay transparent.
							if (imageDownloadTag != null && imageDownloadTag.equals(imageUrl)) {
								imageView.setImageBitmap(bitmap);
							}
							ViewPropertyAnimator animate = imageView.animate();
							animate.alpha(1);
							animate.setDuration(200);
							// animate() returns the same animator for a view, so the listener is
							// cleared to stop the fade-in from calling this onAnimationEnd again.
							animate.setListener(null);
							animate.start();
						}

						@Override
						public void onAnimationCancel(Animator animation) {}
					});
				} else {
					imageView.setImageBitmap(bitmap);
					imageView.setAlpha(0);
					animate.alpha(1);
					animate.setListener(null);
					animate.setDuration(400);
				}
				animate.start();
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

}
