package com.calsavex.mystyle.abs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calsavex.mystyle.application.ActivityMgr;
import com.obtazo.library.interfaces.ActivityInterface;

/**
 * Base activity: reports its life to ActivityMgr, so the manager always knows what is open.
 */
public abstract class HuuhooActivity extends Activity implements ActivityInterface {

	private boolean hasFinishAnimation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityMgr.getInstance().onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityMgr.getInstance().onResume(this);
	}

	@Override
	protected void onDestroy() {
		ActivityMgr.getInstance().onDestroy(this);
		super.onDestroy();
	}

	@Override
	public View getDecorView() {
		return getWindow().getDecorView();
	}

	@Override
	public void setHasFinishAnimation(boolean hasFinishAnimation) {
		this.hasFinishAnimation = hasFinishAnimation;
	}

	/**
	 * Closes with a fade when the finish animation is on, and with none otherwise.
	 */
	@Override
	public void finish() {
		super.finish();
		if (hasFinishAnimation) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			overridePendingTransition(0, 0);
		}
	}
}
