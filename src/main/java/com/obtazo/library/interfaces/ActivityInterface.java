package com.obtazo.library.interfaces;

import android.view.View;

/**
 * What the activity manager needs of a tracked activity.
 */
public interface ActivityInterface {

	View getDecorView();

	void setHasFinishAnimation(boolean hasFinishAnimation);

	void finish();
}
