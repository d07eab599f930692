/*
 * Shows queued user images one at a time in a BlindsView, each with a user name, an entrance
 * animation, a hold and an exit animation. addImage queues an entry, and showImage shows the first
 * entry whose bitmap is already cached and starts downloads for any uncached entries ahead of it.
 * onLoadFinish and the end of each exit animation call showImage again, so the queue drains one
 * image per showing. The view's visibility acts as the busy flag: showImage does nothing while the
 * view is VISIBLE, and each effect sets it to GONE before calling showImage.
 */
package com.calsavex.mystyle.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.calsavex.mystyle.family.widget.BlindsView;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncImageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ShowImageController implements AsyncImageListener{
    
    /** 随机选择图片的动画效果 */
    private Random mPicRandom = new Random(22);
    /**
     * Pending images in insertion order, accessed under this object's lock in addImage and
     * showImage.
     */
    private List<DownloadImageInfo> mDownloadImageInfo;
    private Context mContext;
    private BlindsView mBv; 
    private static final String TAG = "ShowImageController";
    /**
     * Set only by stopLoadImage and never cleared here, so once it is set showImage returns at
     * once for the life of this controller.
     */
    private boolean stop = false;

    /**
     * The alpha that effectAlpha fades in to and restores afterwards, read from the view when the
     * effect starts.
     */
    public float lastViewAlpha = 1f;
    
    public ShowImageController(Context c, BlindsView bv){

        mContext = c;
        mDownloadImageInfo = new ArrayList<DownloadImageInfo>();
        mBv = bv;
    }

    /**
     * 加入图片队列并尝试显示
     */
    public synchronized void addImage(String imgUrl, String name){
        mDownloadImageInfo.add(new DownloadImageInfo(imgUrl, name));
        showImage();
    }

    /**
     * Returns at once when stopped, busy or empty. Otherwise it walks the queue in order: each
     * uncached entry requests a download with this as listener and the walk goes on, and the first
     * cached entry is shown with a random effect, removed, and ends the call. E.g. with queue A
     * (not cached), B (cached), C: A's download starts, B is shown, and C waits for a later call.
     */
    public synchronized void showImage(){
        if(stop || mBv.getVisibility() == View.VISIBLE || mDownloadImageInfo == null || mDownloadImageInfo.size() == 0) {
            return;
        }
    	//显示队列中第一张已缓存的图片，未缓存的图片开始下载
		for(Iterator<DownloadImageInfo> ite = mDownloadImageInfo.iterator(); ite.hasNext(); ){
            final DownloadImageInfo info = ite.next();
            final Bitmap img =  AsyncImageManager.loadImageFromCacheOrSdcard(info.url, 0, 0);
            if(null != img){
            	//从缓存中有找到
            	if(!((Activity) mContext).isFinishing()){
	                // nextInt(2) gives 0 or 1, so only slide and scale are picked here and
	                // effectAlpha is never chosen by this method. The Random has a fixed seed, so
	                // each controller picks the same sequence of effects.
	                switch (mPicRandom.nextInt(2)) {
	                    case 0:
	                    	
	                    	effectTranslate(img, info.userName);
	                    	Log.e(TAG, "effect translate");
	                        break;
	                    case 1:
	                    	effectScale(img,info.userName);
	                    	Log.e(TAG, "effect scale");
	                    	break;
	                }
	                // Removed only after its effect has started, so the entry is not shown twice.
	                ite.remove();
                }else{
                	stopLoadImage();
                }
                return;
            }else{
            	AsyncImageManager.downLoadAsync(info.url, this);
            }
        } 
    }

    public void stopLoadImage(){
    	stop = true;
    }
    
	@Override
	public void onLoadBegin() {
	//download需要显示图片，暂不需要做任何操作
		
	}

	/**
	 * Called when a download finishes. showImage is posted to the UI thread, where the animations
	 * and the visibility check run.
	 */
	@Override
	public void onLoadFinish(ImageView imageView, Bitmap bitmap) {
		//图片已经缓存，如果有需要可以再次触发显示
		mBv.post(new Runnable() {
			
			@Override
			public void run() {
				showImage();				
			}
		});
		
	}
		
	/**
	 * 缩放动画效果
	 * @param bitmap
	 * @param username
	 */
	public void effectScale(Bitmap bitmap, String username){
		effectScale(bitmap, username, 4000);
	}

    /**
     * Grows the view from zero size while spinning it two full turns over 500 ms, holds it for
     * stopDelayed ms (4000 from the two-argument form), then plays the same animation in reverse.
     * At the end it hides the view, clears the bitmap and restores scale and rotation, so the next
     * effect starts from a plain view, then calls showImage for the next image.
     */
    public void effectScale(Bitmap bitmap, String username, int stopDelayed){
        mBv.setVisibility(View.VISIBLE);
        mBv.setImageBitmap(bitmap);
        mBv.setText(username);
        AnimatorSet animatorSet=new AnimatorSet();//组合动画
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(500);

        ObjectAnimator anim = ObjectAnimator.ofFloat(mBv, View.SCALE_X, 0.0f, 1.0f);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(mBv, View.SCALE_Y, 0.0f, 1.0f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(mBv, View.ROTATION, 0f, 720f);
        animatorSet.playTogether(anim, anim1, anim2);//设置动画
        animatorSet.start();//启动动画

        // after a delay of stopDelayed ms
        mBv.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimatorSet animatorSet=new AnimatorSet();//组合动画
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.setDuration(500);

                ObjectAnimator anim = ObjectAnimator.ofFloat(mBv, View.SCALE_X, 1f, 0f);
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(mBv, View.SCALE_Y, 1f, 0f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(mBv, View.ROTATION, 720f, 0f);
                animatorSet.playTogether(anim, anim1, anim2);//设置动画
                animatorSet.start();//启动动画
                // The listener is added right after start, on the same thread, and still sees the
                // end because the animation finishes on later frames.
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBv.setVisibility(View.GONE);
                        mBv.setImageBitmap(null);
                        mBv.setScaleX(1);
                        mBv.setScaleY(1);
                        mBv.setRotation(0);
                        showImage();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }, stopDelayed);
    }
	
	/**
	 * 平移动画效果
	 * @param bitmap
	 * @param username
	 */
	public void effectTranslate(Bitmap bitmap, String username){
		effectTranslate(bitmap, username,4000);
	}

    /**
     * Slides the view in from x = -width to x = 0 in its parent over 500 ms with deceleration,
     * holds it for stopDelayed ms, then slides it to x = width with acceleration. At the end the
     * translation is zeroed, which puts the view back at its layout position before it is hidden
     * and showImage runs.
     */
    public void effectTranslate(Bitmap bitmap, String username, int stopDelayed){
        mBv.setVisibility(View.VISIBLE);
        mBv.setImageBitmap(bitmap);
        mBv.setText(username);
        ObjectAnimator anim = ObjectAnimator.ofFloat(mBv, View.X, -mBv.getWidth(), 0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(500);
        anim.start();

        // after a delay of stopDelayed ms
        mBv.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator anim = ObjectAnimator.ofFloat(mBv, View.X, 0f, mBv.getWidth());
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(500);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBv.setVisibility(View.GONE);
                        mBv.setTranslationX(0);
                        mBv.setImageBitmap(null);
                        showImage();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
            }
        }, stopDelayed);
    }

    /**
     * 透明度动画效果
     * @param bitmap
     * @param username
     */
    public void effectAlpha(Bitmap bitmap, String username){
        effectAlpha(bitmap, username,4000);
    }

    /**
     * Fades the view in over 250 ms to the alpha it had when called, holds it, fades it out, then
     * restores that alpha. E.g. a view at 0.8 goes from 0 to 0.8, then from 0.8 to 0, and is reset
     * to 0.8 once hidden.
     */
    public void effectAlpha(Bitmap bitmap, String username, int stopDelayed) {
        mBv.setVisibility(View.VISIBLE);
        mBv.setImageBitmap(bitmap);
        mBv.setText(username);
        lastViewAlpha = mBv.getAlpha();
        ObjectAnimator anim = ObjectAnimator.ofFloat(mBv, View.ALPHA, 0f, lastViewAlpha);
        anim.setDuration(250);
        anim.start();

        // after a delay of stopDelayed ms
        mBv.postDelayed(new Runnable() {
            @Override
            public void run() {

                ObjectAnimator anim = ObjectAnimator.ofFloat(mBv, View.ALPHA, lastViewAlpha, 0f);
                anim.setDuration(250);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBv.setVisibility(View.GONE);
                        mBv.setImageBitmap(null);
                        mBv.setAlpha(lastViewAlpha);
                        showImage();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
            }
        }, stopDelayed);
    }
    
    /**
     * One queued entry: the URL passed to the image manager for both the cache lookup and the
     * download, and the name shown with the image.
     */
    public static class DownloadImageInfo{
    	
    	public DownloadImageInfo(String url, String userName){
    		this.url = url;
    		this.userName = userName;
    	}
    	
    	public String url;
    	public String userName;
    }
}
