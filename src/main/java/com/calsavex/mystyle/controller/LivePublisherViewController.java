/*
 * Configures and drives an RTMP publisher and a multi-file audio mixer for a camera surface. Both
 * objects live in static fields, so every instance and every static helper act on the same
 * recorder and mixer. Settings come from preferences. initRecorderView rebuilds the recorder,
 * startPlay starts preview and the push engine, refreshViewSize reloads camera and resolution and
 * rebuilds on change, and destroy releases both objects. Because destroy also drops the mixer,
 * initAudioMixer has to run after initRecorderView for the mixer to survive.
 */
package com.calsavex.mystyle.controller;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.family.R;
import com.calsavex.mystyle.family.launcher.MainActivity;
import com.calsavex.mystyle.fragment.BoxSettingFragment;
import com.calsavex.mystyle.utils.Utils;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;
import com.lorvalio.ysmplayer.FlyRtmpRecorder2;
import com.lorvalio.ysmplayer.IFlyMediaCallback;
import com.lorvalio.ysmplayer.IFlyMediaCallback2;
import com.lorvalio.ysmplayer.IFlySnapshotListener;
import com.lorvalio.ysmplayer.MultiFileAudioMixer;

public final class LivePublisherViewController {
  public static final String TAG = "LivePublisherViewController";

  private Activity mainActivity = null;
  private SurfaceView sView;

  /**
   * Null before initRecorderView and after destroy; each static helper checks for that.
   */
  private static FlyRtmpRecorder2 rtmpRecorder = null;
  private static MultiFileAudioMixer audioMixer = null;
  /**
   * Read from preferences only when the mixer initializes; otherwise it keeps its previous value.
   */
  private static boolean needMix;
  private IFlyMediaCallback2 iFlyMediaCallback = null;
  private IFlySnapshotListener iFlySnapshotListener = null;

  private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

  public int width = 640, height = 480;
  private int bandWidth, fps;
  private int placeType;
  
  /**
   * Publish sizes keep the capture aspect ratio. With 640 by 480 and a screen height of 1920, full
   * screen is 2560 by 1920 and normal is 1280 by 960. Each constructor or refreshViewSize call
   * overwrites them for all users.
   */
  public static int publishFullScreenHeight = 0;
  public static int publishFullScreenWidth = 0;
  public static int publishNormalHeight = 0;
  public static int publishNormalWidth = 0;

  /**
   * 构造函数，传入UI界面和回调接口
   *
   * @param activity    调用此方法的Activity
   * @param surfaceView  用来显示画面的SurfaceView
   * @param iFlyMediaCallback  用来接收录制状态回调的接口
   * @param iFlySnapshotlistener  用来接收快照处理的接口
   */
  public LivePublisherViewController(Activity activity, SurfaceView surfaceView,
      IFlyMediaCallback2 iFlyMediaCallback, IFlySnapshotListener iFlySnapshotlistener) {
    mainActivity = activity;
    sView = surfaceView;
    this.iFlyMediaCallback = iFlyMediaCallback;
    this.iFlySnapshotListener = iFlySnapshotlistener;
    
    publishFullScreenHeight = Utils.getRealSize(activity).y;
    publishFullScreenWidth = (int)(width * 1.0 / height * publishFullScreenHeight);
    publishNormalHeight = publishFullScreenHeight / 2;
    publishNormalWidth = (int)(width * 1.0 / height * publishNormalHeight);
  }

  /**
   * 初始化推流器
   */
  public boolean initRecorderView() {
    // Holds the lock on LivePlayerViewController's class while the old recorder is torn down and
    // the new one is built. The destroy call here also releases the audio mixer.
    synchronized(LivePlayerViewController.class) {
      destroy();
      rtmpRecorder = new FlyRtmpRecorder2(sView, mainActivity);

      // 是否强制使用硬编码模式
      String codeType = PreferencesUtil.readString(mainActivity.getString(R.string.live_code_type),
          mainActivity.getString(R.string.live_code_type_default));
      rtmpRecorder.setHardwareEncode(codeType.equals("hardware_encode"));

      // 码率、帧率
      String[] band_and_fps = PreferencesUtil.readString(mainActivity.getString(R.string.live_bandwidth_and_fps),
          mainActivity.getString(R.string.live_bandwidth_and_fps_default)).split(",");
      // The preference stores bandwidth and fps as one comma-separated pair. A non-numeric part
      // throws NumberFormatException, and a missing second part throws
      // ArrayIndexOutOfBoundsException.
      bandWidth = Integer.parseInt(band_and_fps[0]);
      fps = Integer.parseInt(band_and_fps[1]);
      rtmpRecorder.setCustomPreviewResolution(width, height, bandWidth, fps);
      rtmpRecorder.setWildScreenPortraitMode(true); // 设置宽屏是否为竖屏拍摄
      rtmpRecorder.setDoNotMirrorFrontCamera(Constants.isLegelDevice());
      rtmpRecorder.setAudioRecorderSampleRate(44100); // 设置音频采样率
      rtmpRecorder.setAutoReconnect(true); // 设置异常断开时，是否自动重连

      rtmpRecorder.muteVideo(true); //静音
      rtmpRecorder.muteAudio(true); //没有声音

      String sound_bit_rate = PreferencesUtil.readString(MApplication.getInstance().getString(R.string.sound_bit_rate),
          MApplication.getInstance().getString(R.string.sound_bit_rate_default));
      // Only "1" and "2" set an audio bitrate; any other value leaves the recorder's own setting.
      switch (sound_bit_rate) {
        case "1": {
          rtmpRecorder.setAudioBitrate(64000);
          break;
        }
        case "2": {
          rtmpRecorder.setAudioBitrate(128000);
          break;
        }
      }

      // 摄像头ID
      cameraId = Integer.parseInt(PreferencesUtil.readString(mainActivity.getString(R.string.camera_id),
          mainActivity.getString(R.string.camera_id_default)));

      // 摄像头不支持任何预览尺寸时只推音频
      String[] arrImageSize = BoxSettingFragment.getSupportPreSize(cameraId);
      // Audio-only mode applies when the chosen camera reports no preview size, which also lets
      // startPlay skip the preview.
      boolean isAudioOnly = arrImageSize == null || arrImageSize.length == 0;
      rtmpRecorder.setAudioOnly(isAudioOnly);

      // 获取状态
      rtmpRecorder.setStatusCallback(iFlyMediaCallback);
      // 设置截图监听
      rtmpRecorder.setSnapshotListener(iFlySnapshotListener);
      // The recorder stays assigned even when this init result is false.
      return rtmpRecorder.initRecorder(0);
    }
  }

  /**
   * 初始化混声器
   */
  public void initAudioMixer() {
    audioMixer = new MultiFileAudioMixer();
    // On failure only a log entry is written; the encoder choice and needMix are left unset.
    if (!audioMixer.initMixer()) {
      Log.e("AudioMixerViewController", "audioMixer init failed!");
    }else {

      String codeType = PreferencesUtil.readString(mainActivity.getString(R.string.live_code_type),
              mainActivity.getString(R.string.live_code_type_default));
      // Software audio encoding is forced unless the code type preference is exactly
      // hardware_encode.
      audioMixer.setForceUsingSoftwareAudioEncoder(!codeType.equals("hardware_encode"));
      needMix = PreferencesUtil.readBoolean(mainActivity.getString(R.string.audio_need_mix),
              mainActivity.getResources().getBoolean(R.bool.audio_need_mix_value_default));
    }
  }

  public static boolean isNeedMix() {
    return needMix;
  }

  /**
   * Does nothing until initAudioMixer has created a mixer.
   */
  public static void startAudioMix(String srcPathA, String srcPathB, String dstPath) {
    if (audioMixer != null) {
      audioMixer.saveToFile(srcPathA, srcPathB, dstPath);
    }
  }

  public static void setAudioMixerCallBack(IFlyMediaCallback callBack) {
    if (audioMixer != null) {
      audioMixer.setStatusChangeListener(callBack);
    }
  }

  public static boolean isAudioOnlyMode() {
    boolean audioOnly = false;
    if (rtmpRecorder != null) {
      audioOnly = rtmpRecorder.isAudioOnlyMode();
    } else {
      Log.i(TAG, "rtmpRecorder is null");
    }
    return audioOnly;
  }

  public void takeSnapshot() {
    if(rtmpRecorder != null)
      rtmpRecorder.takeSnapshot();
  }

  /**
   * The saving check makes a second start while already saving a no-op; stopSaveToFile mirrors it.
   */
  public static void startSaveToFile(String path) {
    if (rtmpRecorder != null && !rtmpRecorder.isSavingToFile()) {
      rtmpRecorder.startSaveToFile(path);
    }
  }

  public static void stopSaveToFile() {
    if (rtmpRecorder != null && rtmpRecorder.isSavingToFile()) {
      rtmpRecorder.stopSaveToFile();
    }
  }

  public static boolean isSavingToFile() {
    if (rtmpRecorder != null && rtmpRecorder.isSavingToFile()) {
      return true;
    }
    return false;
  }

  public static boolean isSaveToFilePaused() {
    return (rtmpRecorder != null && rtmpRecorder.isSaveToFilePaused());
  }

  /**
   * Both return false without a recorder, otherwise the recorder's own result.
   */
  public static boolean pauseSaveToFile() {
    return (rtmpRecorder != null && rtmpRecorder.pauseSaveToFile());
  }

  public static boolean resumeSaveToFile() {
    return (rtmpRecorder != null && rtmpRecorder.resumeSaveToFile());
  }


  /**
   * 将屏幕方向传递给SDK
   *
   * @param rotation 屏幕方向
   */
  public void setSimulatedScreenRotation(int rotation) {
    // Rotation 0 turns simulation off, and any other value turns it on with that angle. A recorder
    // must exist, since getRtmpRecorder returns null otherwise.
    getRtmpRecorder().setSimulatedScreenRotation(rotation != 0, rotation);
  }

  public SurfaceView getSurfaceView() {
    return sView;
  }

  public FlyRtmpRecorder2 getRtmpRecorder() {
    return rtmpRecorder;
  }

  /**
   * 切换前后摄像头
   */
  public void switchCamera() {
    if (rtmpRecorder != null) {
      rtmpRecorder.stopPreview();
      // Toggles between front and back; any other id is kept and its preview restarted. The new id
      // is not saved to preferences.
      if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
      } else if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
        cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
      }
      rtmpRecorder.startPreview(cameraId);
    }
  }

  /**
   * Start preview/capture with the current camera ID
   *
   * @return true or false
   */
  public boolean startPreview() {
    return rtmpRecorder != null && rtmpRecorder.startPreview(cameraId);
  }

  /**
   * Stop preview/capture
   */
  public void stopPreview() {
    if (rtmpRecorder != null) {
      rtmpRecorder.stopPreview();
    }
  }

  /**
   * 开始推流
   */
  public boolean startPlay() {
    boolean ret = false;
    if (rtmpRecorder == null)
      return ret;
    try {
      // In audio-only mode the engine starts without a preview; otherwise it starts only if the
      // preview did. Any exception yields false.
      if (isAudioOnlyMode() || startPreview()) {
        ret = rtmpRecorder.startEngine();
      }
      return ret;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  /*
  * 更新分辨路和摄像头ID
  * */
  public void refreshViewSize() {
    int tempCameraID = -1;
    // Assumes the activity is MainActivity. Only place types 2 and 3 reload the camera id; the
    // others leave tempCameraID at -1, so no camera change is detected.
    placeType = ((MainActivity) mainActivity).getPlaceType();
    if (placeType == 2 || placeType == 3) {
      tempCameraID = cameraId;
      cameraId = Integer.parseInt(PreferencesUtil.readString(mainActivity.getString(R.string.camera_id),
              mainActivity.getString(R.string.camera_id_default)));
    }

    // 切换摄像头需要对应设置支持的分辨路
    if(tempCameraID != -1 && tempCameraID != cameraId){
      // On a camera change, the best supported size is saved as the new resolution. If the camera
      // has none, a toast is shown and the method returns with the new cameraId kept but the size
      // and publish dimensions unchanged.
      String[] arrImageSize = BoxSettingFragment.getSupportPreSize(cameraId);
      if(arrImageSize == null || arrImageSize.length == 0){
        ToastUtil.showErrorToast(mainActivity.getString(R.string.camera_support_pre_size_not_found));
        return;
      }
      PreferencesUtil.writeString(mainActivity.getString(R.string.live_camera_resolution),
              BoxSettingFragment.getBestPreviewSize(arrImageSize));
    }

    // The resolution is stored as width*height, and the asterisk is escaped because split takes a
    // regex, so "1280*720" gives 1280 and 720.
    String[] sizes = PreferencesUtil.readString(mainActivity.getString(R.string.live_camera_resolution),
            mainActivity.getString(R.string.live_camera_resolution_default)).split("\\*");
    int _width = Integer.parseInt(sizes[0]);
    int _height = Integer.parseInt(sizes[1]);

    //设置宽高后要重新初始化
    boolean refreshDevice = false;
    // && binds before ||, so a rebuild happens when the camera changed or when either dimension
    // differs.
    if(tempCameraID != -1 && tempCameraID != cameraId || width != _width || height != _height) {
      refreshDevice = true;
    }
    width = _width;
    height = _height;
    // initRecorderView passes width and height to the recorder, so they are assigned before it
    // runs.
    if(refreshDevice) {
      initRecorderView();
    }
    publishFullScreenHeight = Utils.getRealSize(mainActivity).y;
    publishFullScreenWidth = (int)(width * 1.0 / height * publishFullScreenHeight);
    publishNormalHeight = publishFullScreenHeight / 2;
    publishNormalWidth = (int)(width * 1.0 / height * publishNormalHeight);

    Log.i(TAG, cameraId + "摄像头分辨率设置中为:" + width + "*" + height);
  }

  /**
   * 结束流推送, 销毁Recorder实例
   */
  public void destroy() {
    if (rtmpRecorder != null) {
      // Saving stops before the engine, and the recorder is destroyed last. The fields are nulled
      // so the static helpers see no instance.
      rtmpRecorder.stopSaveToFile();
      rtmpRecorder.stopEngine();
      rtmpRecorder.destroy();
      rtmpRecorder = null;
    }

    if (audioMixer != null) {
      audioMixer.stop();
      audioMixer.destroyMixer();
      audioMixer = null;
    }
  }

  public static boolean isEngineRunning() {
    if (rtmpRecorder != null) {
      return rtmpRecorder.isEngineRunning();
    }
    return false;
  }

  public int getVideoFps() {
    return rtmpRecorder != null ? rtmpRecorder.getVideoFps() : 0;
  }

  public double getBW() {
    return rtmpRecorder != null ? rtmpRecorder.getBW() : 0d;
  }

  public int getCameraId() {
    return cameraId;
  }
}
