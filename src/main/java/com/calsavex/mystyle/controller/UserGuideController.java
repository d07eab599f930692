/*
 * Singleton that shows and hides a guide overlay, steps through its pages in a ViewFlipper, and
 * puts one QR code image into two image views. init must run with an Activity before any other
 * method except isShowing.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.calsavex.mystyle.family.R;

/**
 * 引导页控制器
 */
public class UserGuideController {
    private static UserGuideController ourInstance = new UserGuideController();
    private ViewFlipper vfUserGuide;
    private RelativeLayout rlUserGuide;
    private ImageView ivQrCodeDownload;
    private ImageView ivQrCodeIncludeGroup;

    public static UserGuideController getInstance() {
        return ourInstance;
    }

    private UserGuideController() {
    }

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException. A second
     * call rebinds the views.
     */
    public void init(Context context) {
        vfUserGuide = ((Activity) context).findViewById(R.id.vf_user_guide);
        rlUserGuide = ((Activity) context).findViewById(R.id.rl_user_guide);
        ivQrCodeDownload = ((Activity) context).findViewById(R.id.iv_qr_code_download);
        ivQrCodeIncludeGroup = ((Activity) context).findViewById(R.id.iv_qr_code_include_group);
    }

    public void show() {
        rlUserGuide.setVisibility(View.VISIBLE);
    }

    public void setDisplayedChild(int whichChild) {
        vfUserGuide.setDisplayedChild(whichChild);
    }

    public int getDisplayedChild() {
        return vfUserGuide.getDisplayedChild();
    }

    /**
     * The null check lets callers query this before init, and it returns false then.
     */
    public boolean isShowing() {
        return rlUserGuide != null && rlUserGuide.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        rlUserGuide.setVisibility(View.GONE);
    }

    /**
     * The same drawable is set on both views.
     */
    public void setQrCode(Drawable qrCode) {
        ivQrCodeDownload.setImageDrawable(qrCode);
        ivQrCodeIncludeGroup.setImageDrawable(qrCode);
    }

    public void showNext() {
        vfUserGuide.showNext();
    }
}
