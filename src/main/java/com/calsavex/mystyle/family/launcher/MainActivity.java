/*
 * Builds the main screen's controllers on views of its layout in onCreate, and tears down the
 * image, playback and live ones in onDestroy. The activity also serves as the live publisher's
 * media and snapshot callback, whose methods here only log. As the QR code listener, a successful
 * bind hides the guide, resizes the live view and restarts the live engine when it is not running.
 */
package com.calsavex.mystyle.family.launcher;

import android.graphics.YuvImage;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calsavex.mystyle.abs.HuuhooActivity;
import com.calsavex.mystyle.controller.ListHeadViewController;
import com.calsavex.mystyle.controller.LivePublisherViewController;
import com.calsavex.mystyle.controller.QRCodeScanListener;
import com.calsavex.mystyle.controller.RecordedVideoController;
import com.calsavex.mystyle.controller.ShowImageController;
import com.calsavex.mystyle.controller.SingerShowController;
import com.calsavex.mystyle.controller.UserGuideController;
import com.calsavex.mystyle.family.R;
import com.lorvalio.ysmplayer.IFlyMediaCallback2;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

/**
 * 主界面：点歌列表、直播预览、回放、照片秀、歌手秀与引导页
 */
public class MainActivity extends HuuhooActivity implements QRCodeScanListener, IFlyMediaCallback2,
		IFlySnapshotListener {

	private static final String TAG = "MainActivity";

	public ListHeadViewController listHeadViewController;
	public RecordedVideoController recordedVideoController;
	public ShowImageController showImageController;
	public SingerShowController singerShowController;
	public LivePublisherViewController livePublisherViewController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or each controller would
		// receive null views.
		setContentView(R.layout.activity_main);

		listHeadViewController = new ListHeadViewController(findViewById(R.id.ll_song_list_head),
				findViewById(R.id.tv_song_list_title));
		recordedVideoController = new RecordedVideoController(this, findViewById(R.id.fl_recorded));
		recordedVideoController.init();
		showImageController = new ShowImageController(this, findViewById(R.id.bv_show_image));
		singerShowController = new SingerShowController();
		singerShowController.init(this);
		UserGuideController.getInstance().init(this);

		livePublisherViewController = new LivePublisherViewController(this, findViewById(R.id.sv_live),
				this, this);
		// The recorder view is set up first, then the mixer, then playing starts; onGetScanResult
		// repeats the last two steps in the same order.
		livePublisherViewController.initRecorderView();
		livePublisherViewController.initAudioMixer();
		livePublisherViewController.startPlay();
	}

	@Override
	protected void onDestroy() {
		// Releases the image loading, playback and live controllers before the base class reports
		// the destroy to ActivityMgr.
		showImageController.stopLoadImage();
		recordedVideoController.destory();
		livePublisherViewController.destroy();
		super.onDestroy();
	}

	/**
	 * The place type that the last QR code bind stored; 0 before any.
	 */
	public int getPlaceType() {
		// Reads place_type from the default shared preferences on every call, so a value stored by
		// a later bind is seen at once.
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("place_type", 0);
	}

	/**
	 * A bound box closes the guide and takes the camera of its new place type.
	 */
	@Override
	public void onGetScanResult(Boolean result, boolean resetGroup) {
		// result is a Boolean, so both null and false leave the screen unchanged; resetGroup is
		// not read here.
		if (result != null && result) {
			UserGuideController.getInstance().hide();
			livePublisherViewController.refreshViewSize();
			// a rebuilt recorder comes back stopped and without its mixer
			if (!LivePublisherViewController.isEngineRunning()) {
				livePublisherViewController.initAudioMixer();
				livePublisherViewController.startPlay();
			}
		}
	}

	@Override
	public void publishStart() {
		Log.i(TAG, "publishStart");
	}

	@Override
	public void publishStop() {
		Log.i(TAG, "publishStop");
	}

	@Override
	public void publishError(int code, String message) {
		Log.e(TAG, "publishError " + code + " " + message);
	}

	@Override
	public void engineReady() {
		Log.i(TAG, "engineReady");
	}

	@Override
	public void onImageArrived(YuvImage image, int rotate) {
		Log.i(TAG, "snapshot " + image.getWidth() + "x" + image.getHeight() + " rotate " + rotate);
	}
}
