/*
 * Bridges a Java-side media pipeline to a native RTMP publisher. The publisher is identified by an
 * integer handle from n_CreatePublisher, and every other native call receives that handle. Callers
 * create the handle with initPublisher, may push codec settings with setCodecInfo, start the
 * codecs with initAudioCodec (which sets isStart) and initVideoCodec, then connect with
 * startPublish; uninitCodecs, stopPublish and destroyPublisher unwind these steps. Raw, RGBA and
 * compressed frames that arrive through the receiver interface are forwarded to native code only
 * while isStart is set. Native code reports connection events back through publisherEventCallback,
 * which updates isConnected and posts status messages to the Handler given at construction.
 */
package com.lorvalio.ysmplayer.recorder;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

public class FlyRtmpPublisher2 implements IFlyMediaCompressedDataReceiver
{
	static {
		// If the library fails to load, the error is only logged and the class still loads; each
		// native method then throws UnsatisfiedLinkError when it is first called.
		try
		{
			System.loadLibrary("audiomixer");
		}
		catch(UnsatisfiedLinkError e)
		{
			Log.i("FlyRtmpPublisher", "loadLibrary failed: " + e.getMessage());
		}
	}
	
	/**
	 * Event codes that publisherEventCallback receives from native code as evt.
	 */
	private final static int PUBLISHER_DISCONNECT = 0;
	private final static int PUBLISHER_CONNECT = 1;
	private final static int PUBLISHER_START = 2;
	private final static int PUBLISHER_STOP = 3;
	private final static int PUBLISHER_ERROR = 4;
	
	
	/**
	 * Handle for the native publisher; it is -1 before initPublisher and after destroyPublisher,
	 * and is left negative when n_CreatePublisher fails.
	 */
	private int publisherId = -1;
	
	/**
	 * Codec settings sent to native code by setCodecInfo; videoWidth and videoHeight also decide
	 * whether incoming frames need scaling.
	 */
	private int sampleRate = 11025;
	private int numChannels = 1;
	private int videoWidth = 320;
	private int videoHeight = 240;
	private int frameRate = 15;
	private int keyFrameInterval = 30;
	
	// Invoked from native code to report publisher events
	private void publisherEventCallback(int evt, int param)
	{
		Log.i(toString(), "Got me: " + evt + " " + param);
		
		// Only connect, disconnect and error reach the Handler; start and stop are just logged,
		// and param is used only for errors.
		switch (evt) {
		case PUBLISHER_DISCONNECT:{
			onDisconnect();
			break;
		}
		case PUBLISHER_CONNECT: {
			onConnect();
			break;
		}
		case PUBLISHER_START: {
			Log.i(toString(), "Event: PUBLISHER_START");
			break;
		}
		case PUBLISHER_STOP: {
			Log.i(toString(), "Event: PUBLISHER_STOP");
			break;
		}
		case PUBLISHER_ERROR: {
			onError(param);
			break;
		}
		default:
			Log.w(toString(), "Unhandled Publisher event: " + evt);
			break;
		}
	}
	
	private boolean isConnected = false;
	/**
	 * Set by initAudioCodec and cleared by uninitCodecs; it gates raw, RGBA and compressed video
	 * as well as configuration data.
	 */
	private boolean isStart = false;
	private Handler messageHandler = null;
	
	public FlyRtmpPublisher2(Handler _msgHandler)
	{
		messageHandler = _msgHandler;
	}
	
	public boolean initPublisher(int defaultSampleRate)
	{
		// Destroys any earlier native publisher before creating a new one, so repeated calls
		// replace the handle.
		if(publisherId >= 0)
			n_DestroyPublisher(publisherId);
		
		publisherId = n_CreatePublisher();
		if(publisherId < 0)
		{
			Log.i(toString(), "n_CreatePublisher return: " + publisherId);
			return false;
		}
		
		// The sample rate is stored only on success, and it reaches native code only when
		// setCodecInfo is called later.
		sampleRate = defaultSampleRate;
		return true;
	}
	
	public boolean destroyPublisher(){
		n_DestroyPublisher(publisherId);
		publisherId = -1;
		
		return true;
	}
	
	public int getVideoFps(){
		return n_GetFps(publisherId);
	}
	
	public double getBW(){
		return n_GetBandwidth(publisherId);
	}
	
	public void setVideoQuality(int quality){
		n_SetVideoQuality(publisherId, quality);
	}
	
	public void setAudioBitrate(int bitrate){
		n_SetAudioBitrate(publisherId, bitrate);
	}
	
	public void setCodecInfo(int sampleRate,
							int numChannels,
							int videoWidth,
							int videoHeight,
							int videoFrameRate,
							int keyFrameInterval)
	{
		// Non-positive arguments keep the stored value, but all six values are always sent; for
		// example, after the defaults, setCodecInfo(0, 2, 0, 0, 0, 0) sends 11025, 2, 320, 240,
		// 15, 30.
		if(sampleRate>0)
			this.sampleRate = sampleRate;
		
		if(numChannels>0)
			this.numChannels = numChannels;
		
		if(videoHeight>0)
			this.videoHeight = videoHeight;
		
		if(videoWidth>0)
			this.videoWidth = videoWidth;
		
		if(videoFrameRate>0)
			this.frameRate = videoFrameRate;
		
		if(keyFrameInterval>0)
			this.keyFrameInterval = keyFrameInterval;
		
		n_SetCodecInfo(publisherId,
				this.sampleRate, this.numChannels, this.videoWidth, this.videoHeight,
				this.frameRate, this.keyFrameInterval);
	}
	
	
	public void setHardwareEncoding(boolean isEnable){
		n_SetHardwareEncoding(publisherId, isEnable);
	}	
	
	public void muteAudio(boolean isMute){
		n_MuteAudio(publisherId, isMute);
	}
	
	public void muteVideo(boolean isMute){
		n_MuteVideo(publisherId, isMute);
	}
	
	public void setAudioOnlyMode(boolean audioOnly){
		n_SetAudioOnly(publisherId, audioOnly);
	}
	
	public int initAudioCodec(){
		// isStart is set before the native call and stays set whatever that call returns, so
		// frames are forwarded from this point on.
		isStart = true;
		return n_InitAudioCodec(publisherId);
	}
	
	public int initVideoCodec(){
		return n_InitVideoCodec(publisherId);
	}
	
	public void uninitCodecs(){
		isStart = false;
		n_UninitCodecs(publisherId);
	}
	
	
	public boolean startPublish(String rtmpUrl)
	{
		if(rtmpUrl==null){
			return false;
		}
		
        // The URL is split on "/". For a URL whose parts after the scheme are h:1936, a, b and s,
        // the split yields "rtmp:", "", "h:1936", "a", "b", "s", which gives host "h", port 1936,
        // app "a/b" and stream "s". String.split drops trailing empty parts, so a trailing "/"
        // does not change the result.
        String[] splittedStr = rtmpUrl.split("/");
        String strHost = null;
        String strApp = null;
        String strStream = null;
        
        // At least five parts are needed: the scheme, the empty part between the two slashes, the
        // host, the app and the stream.
        if (splittedStr.length >= 5) {
            String str = splittedStr[2];
            strHost = str;
            strStream = splittedStr[splittedStr.length - 1];
            strApp = splittedStr[3];
            for (int i = 4; i < splittedStr.length - 1; i++)
                strApp += "/" + splittedStr[i];

            splittedStr = str.split(":");
            // 1935 is used when the host part has no colon, or when the text after the colon is
            // not a number.
            int hostPort = 1935;
            if (splittedStr.length > 1) {
                strHost = splittedStr[0];
                try{
                	hostPort = Integer.parseInt(splittedStr[1]);
                }catch(NumberFormatException e){
                	
                }
            }
            
            Log.i(toString(), "RTMP URL: " + rtmpUrl);
            
            // Any non-zero native result counts as failure; a zero result does not set
            // isConnected, which is set later by onConnect.
            int bRet = n_ConnectToServer(publisherId, strHost, hostPort, strApp, strStream);
            if(bRet != 0){
            	Log.e(toString(), "ConnectToServer failed: " + bRet);
            	return false;
            }
        }else{
        	Log.e(toString(), "RTMP URL not correct: " + rtmpUrl);
        	return false;
        }
		
		return true;
	}
	
	private void notifyStatusChange(int statusCode, int flyErrCode)
    {
        // Without a Handler the status is dropped; otherwise it is posted and handled on the
        // Handler's own thread.
        if (messageHandler != null) {
            // 3: publisher status message
            FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(3);
            stMessage.setMessageType(statusCode);
            stMessage.setIntValue(flyErrCode);
            Message msg = messageHandler.obtainMessage();
            msg.obj = stMessage;
            messageHandler.sendMessage(msg);
        }
    }

	public void stopPublish(){
		// isConnected is cleared at once rather than waiting for the disconnect event.
		isConnected = false;
        n_DisConnectFromServer(publisherId);
	}
	
    public boolean startSaveToFile(String filename)
    {
        return n_StartSaveToFile(publisherId,filename);
    }

    public void stopSaveToFile()
    {
        n_StopSaveToFile(publisherId);
    }

    public boolean isSavingToFile()
    {
        return n_IsSavingToFile(publisherId);
    }
    
    
    public boolean pause(){
    	return n_PauseSavingToFile(publisherId);
    }
    
    public boolean resume(){
    	return n_ResumeSavingToFile(publisherId);
    }
	
	private void onConnect(){
		Log.i(toString(), "Event: onConnect");
		isConnected = true;
		// 1: connected
		notifyStatusChange(1, 0);
	}
	
	private void onDisconnect(){
		Log.i(toString(), "Event: onDisconnect");
		isConnected = false;
		// 2: disconnected
		notifyStatusChange(2, 0);
	}
	
	private void onError(int errorCode){
		Log.i(toString(), "Event: onError "+errorCode);
		// 3: error
		notifyStatusChange(3, errorCode);
	}
	
	@Override
	public boolean canReceiveVideoData()
	{
		return isStart;
	}
	
	@Override
	public void onRecvVideoData(
			byte[] pY,
			byte[] pCb,
			byte[] pCr,
			int width, int height) 
	{
		if(isStart){
			// Frames of exactly the configured size go straight to native code; any other size is
			// passed with the configured size as the target. For example, a 640x480 frame with the
			// default 320x240 settings is scaled down.
			if(videoWidth == width && videoHeight == height)
				n_SendVideoData(publisherId, pY, pCb, pCr, width, height);
			else
				n_SendVideoDataWithScale(publisherId, pY, pCb, pCr,
										width, height,
										videoWidth,videoHeight);
		}
	}
	
	@Override
	public void onRecvVideoDataNV21(byte[] nv12, int width, int height,boolean isFrontCamera ,int rotation)
	{
		Log.e(toString(), "onRecvVideoDataNV21 not implemented!");
	}
	
	@Override
	public void onRecvVideoDataRGBA(byte[] framePixels, int frameWidth,
			int frameHeight,boolean isFrontCamera ,int rotation) 
	{
		if(isStart){
			// Only the pixel counts are compared, so a 240x320 frame passes with a 320x240 setting
			// and is sent unscaled along with its rotation; a frame of any other area is dropped
			// after logging.
			if((videoWidth * videoHeight) != (frameWidth * frameHeight)){
				//need scale
				Log.e(toString(), "onRecvVideoDataRGBA: scale not implemented!");
			}else{
				n_SendVideoDataRGBA(publisherId,
						            framePixels,
						            frameWidth,
						            frameHeight,rotation,isFrontCamera);
			}
		}
	}

	@Override
	public boolean canReceiveData() {
		return isStart;
	}

	@Override
	public void onRecvAudioData(byte[] audioData, int length) {
		n_SendAudioData(publisherId, audioData, length);
	}

	@Override
	public long getVideoStartTime() {
		// The native value is divided by 1000 with truncation; for example, 2500 gives 2.
		return n_GetVideoStartTime(publisherId)/1000L;
	}

	@Override
	public void onRecvCompressedVideoData(byte[] data, int size, long timeOfData, boolean isKeyFrame) {
		if(isStart)
			n_SendCompressedVideoData(publisherId, data, size, timeOfData, isKeyFrame);
	}
	
	@Override
	public void onRecvCompressedAudioData(byte[] data, int size, long timeOfData) {
		Log.e(toString(), "onRecvCompressedAudioData not implemented!");
	}
	
	@Override
	public void onRecvConfigurationData(byte[] sps, int sps_length, byte[] pps, int pps_length) {
		if(isStart){
			// The SPS and PPS pass to native code only while started; when not started they are
			// dropped and no status is posted.
			n_SendH264VideoHead(publisherId, sps, sps_length,pps, pps_length);
			// 7: configuration data sent
		    notifyStatusChange(7, 0);
		}
	}
	
	/**
	 * Every call except n_CreatePublisher takes the handle that n_CreatePublisher returned as
	 * publisherId.
	 */
	private native int n_CreatePublisher();
	private native int n_DestroyPublisher(int publisherId);
	private native int n_ConnectToServer(int publisherId, String host, int port, String app, String stream);
	private native void n_DisConnectFromServer(int publisherId);

	private native int n_InitAudioCodec(int publisherId);
	private native int n_InitVideoCodec(int publisherId);
	private native void n_UninitCodecs(int publisherId);
	
	private native void n_SendVideoData(int publisherId, byte[] pY, byte[] pCb, byte[] pCr, int width, int height);
	private native void n_SendVideoDataWithScale(int publisherId,  byte[] pY, byte[] pCb, byte[] pCr, int width, int height, int dstWidth, int dstHeight);
	private native void n_SendVideoDataRGBA(int publisherId,  byte[] pRGB, int width, int height, int rotation, boolean mirror);
	
	private native void n_SendAudioData(int publisherId, byte[] audioData, int length);
	private native void n_SendCompressedVideoData(int publisherId, byte[] data, int size, long timeOfData, boolean isKeyFrame);
	private native void n_SendH264VideoHead(int publisherId, byte[] sps, int sps_length,byte[] pps, int pps_length);
	
	private native boolean n_StartSaveToFile(int publisherId, String filename);
    private native int n_StopSaveToFile(int publisherId);
    private native boolean n_IsSavingToFile(int publisherId);
    private native boolean n_PauseSavingToFile(int publisherId);
    private native boolean n_ResumeSavingToFile(int publisherId);
	
	private native void n_MuteAudio(int publisherId, boolean isMute);
	private native void n_MuteVideo(int publisherId, boolean isMute);
	private native void n_SetAudioOnly(int publisherId, boolean audioOnly);
	private native void n_SetHardwareEncoding(int publisherId, boolean isEnable);
	private native void n_SetCodecInfo(int publisherId,
					                    int sampleRate,
					                    int numChannels,
					                    int videoWidth,
					                    int videoHeight,
					                    int videoFrameRate,
					                    int keyFrameInterval);
	private native void n_SetVideoQuality(int publisherId, int quality);
	private native void n_SetAudioBitrate(int publisherId, int bitrate);
	
	private native int n_GetFps(int publisherId);
	private native double n_GetBandwidth(int publisherId);
	private native long n_GetVideoStartTime(int publisherId);
	
}
