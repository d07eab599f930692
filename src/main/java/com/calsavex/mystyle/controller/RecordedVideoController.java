/*
 * Plays a recorded video file into a TextureView inside a frame that also holds a title. init must
 * come first: it sizes the frame, creates the MediaPlayer and registers this class as the surface
 * listener, which gives the player its Surface when the texture appears. start, pause, resume and
 * destory each work on a new thread. Those threads and stop all hold this object's lock around
 * player calls, so the calls run one at a time. isRunning and isPause are volatile so other
 * threads see the values those threads write.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calsavex.mystyle.family.R;
import com.calsavex.mystyle.utils.Utils;

public class RecordedVideoController implements TextureView.SurfaceTextureListener {
    public static final String TAG = "RecordedVideoController";
    private Activity activity;
    private String videoPath;
    private MediaPlayer mediaPlayer;
    private volatile boolean isRunning;
    private FrameLayout frameLayout;
    private TextureView textureView;
    private TextView titleView;
    private volatile boolean isPause;
    private Surface surface;

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * The passed view must be the FrameLayout itself, since it is cast. The texture and title
     * views are looked up inside it.
     */
    public RecordedVideoController(Activity activity, View view) {
        this.activity = activity;
        frameLayout = (FrameLayout) view;
        textureView = view.findViewById(R.id.vv_recorded);
        titleView = view.findViewById(R.id.tv_recorded_title_view);
    }

    /**
     * The frame takes its height from Utils.getRealSize and gets a 4:3 width, e.g. 1080 high gives
     * 1440 wide. A second call keeps the existing player.
     */
    public void init() {
        ViewGroup.LayoutParams viewGroupParams = frameLayout.getLayoutParams();
        viewGroupParams.height = Utils.getRealSize(activity).y;
        viewGroupParams.width = viewGroupParams.height * 4 / 3;

        Log.i("playerlog", "viewGroupParams:height," + viewGroupParams.height + " width," + viewGroupParams.width);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        textureView.setSurfaceTextureListener(this);
    }

    public void start(final String videoPath) {
        this.videoPath = videoPath;
        frameLayout.setVisibility(View.VISIBLE);

        // Runs on a new thread because prepare() blocks until the source is ready. Every call on
        // the player holds this controller's lock, so stop, pause and resume wait for it. A failure
        // is only logged and clears isRunning.
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    try {
                        // A player that is already playing is stopped and the player is always
                        // reset, so start can switch to a new file at any time. isRunning becomes
                        // true only after start succeeds.
                        if (isRunning()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(videoPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        isRunning = true;
                    } catch (Exception e) {
                        isRunning = false;
                        Log.i(TAG, "打开回放文件失败:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * stop() throws IllegalStateException when the player never started; it is caught as in
     * destory().
     */
    public synchronized void stop() {
        // Hides the frame before stopping. Unlike the other controls, this runs on the caller's
        // thread and can block behind a start that is still preparing under the lock.
        frameLayout.setVisibility(View.INVISIBLE);
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            Log.i(TAG, "stop -->" + e.getMessage());
        }
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Needs init first, since the player is created there.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mediaPlayer.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Runs off the caller's thread under the lock, so it waits behind a start that is still
     * preparing. isPause stays unchanged if pause throws.
     */
    public void pause() {
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    try {
                        mediaPlayer.pause();
                        isPause = true;
                    } catch (IllegalStateException e) {
                        Log.i(TAG, "pause -->" + e.getMessage());
                    }
                }
            }
        }.start();
    }

    /**
     * Same pattern as pause; on success isPause is cleared.
     */
    public void resume() {
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    try {
                        mediaPlayer.start();
                        isPause = false;
                    } catch (IllegalStateException e) {
                        Log.i(TAG, "resume -->" + e.getMessage());
                    }
                }
            }
        }.start();
    }

    public boolean isPause() {
        return isPause;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface wraps each texture the view creates, and the player draws into it. The
        // Surface is released in onSurfaceTextureDestroyed.
        this.surface = new Surface(surface);
        mediaPlayer.setSurface(this.surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means the TextureView will not release the texture, so it and the
        // player's Surface on it are released here.
        this.surface.release();
        surface.release();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Clears isRunning, stops the player if its state allows it, and releases it. The released
     * player stays in the field.
     */
    public void destory() {
        new Thread() {
            @Override
            public void run() {
                synchronized (RecordedVideoController.this) {
                    isRunning = false;
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        Log.i(TAG, "destory -->" + e.getMessage());
                    }
                    mediaPlayer.release();
                }
            }
        }.start();
    }
}
