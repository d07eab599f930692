package com.lorvalio.ysmplayer.recorder;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceView;

// PLACEHOLDER [F]
public class GpuImageVideoRecorderHardware extends FlyVideoRecorderHardware {

	public GpuImageVideoRecorderHardware(Handler handler, Activity activity, IFlyMediaCompressedDataReceiver receiver, SurfaceView surfaceView) {
		super(handler, receiver, surfaceView);
	}
}
