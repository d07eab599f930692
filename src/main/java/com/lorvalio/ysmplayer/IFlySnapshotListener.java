/*
 * Receives one camera preview frame and the clockwise degrees that make it upright.
 */
package com.lorvalio.ysmplayer;

import android.graphics.YuvImage;

public interface IFlySnapshotListener {

	void onImageArrived(YuvImage image, int rotate);
}
