package com.lorvalio.ysmplayer.recorder;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceView;

/**
 * The FlyVideoRecorder for the GPU filter mode, which would run a filter in the activity's GL
 * context; no filter is ever chosen, so frames pass through unfiltered.
 */
public class GpuImageVideoRecorder extends FlyVideoRecorder {

	public GpuImageVideoRecorder(Handler handler, Activity activity, IFlyMediaCompressedDataReceiver receiver, SurfaceView surfaceView) {
		super(handler, receiver, surfaceView);
	}
}
