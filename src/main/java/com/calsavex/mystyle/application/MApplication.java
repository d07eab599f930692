/*
 * Runs app-wide startup, crash handling and reset handling. onCreate records the process name
 * first, because the main-process check depends on it. In the main process it installs itself as
 * the default crash handler, runs storage and expression setup, starts the HTTP service and
 * registers the reset receiver. The stretch-model preference is corrected in every process. The
 * personal folder set up in onInitFilePath backs getPersonal and getPersonalPath.
 */
package com.calsavex.mystyle.application;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.huuhoo.lib.chat.message.TVBoxMessage;
import com.huuhoo.lib.chat.message.TVBoxMessageType;
import com.huuhoo.lib.chat.storage.ChatMessageEntityItem;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.dbhelper.RecordDbHelper;
import com.calsavex.mystyle.dbhelper.SongDbHelper;
import com.calsavex.mystyle.family.R;
import com.calsavex.mystyle.manager.ExpressionManager;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;
import com.calsavex.mystyle.service.HttpService;
import com.calsavex.mystyle.service.XmppService;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public final class MApplication extends AbsApplication implements Thread.UncaughtExceptionHandler {

	public static final String DB_NAME = "mystyle.db";

	private static final String TAG = "MApplication";

	/**
	 * This is the divisor that turns free bytes into megabytes in isSdcardEnough.
	 */
	private static int MB = 1024 * 1024;

	/**
	 * @Fields: 个人目录
	 */
	private File PERSIONAL;

	/**
	 * @Fields: 金币字符串暂存
	 */
	public static String goldStr = "";

	/**
	 * @Fields: 显示动画的状态值
	 */
	public static boolean showAnimation = false;

	private static String deviceId;

	/**
	 * The ANDROID_ID is read once and cached. A null or empty result is read again on the next
	 * call.
	 */
	public static String getDeviceId_2() {
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = Settings.Secure.getString(getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// This must come before isOnMainProcess, which the rest of onCreate and uncaughtException
		// rely on.
		PROCESS_NAME = getCurProcessName(this);// 得到软件进程名称

		MobclickAgent.setCatchUncaughtExceptions(false); // 关闭友盟对于应用的检测
		// 腾讯Bugly
		CrashReport.initCrashReport(this, "BUGLY_APP_ID", false);
		if (isOnMainProcess()) {
			Thread.setDefaultUncaughtExceptionHandler(this);
			initApplication();
			Log.e("MApplication","start service");
			startService(new Intent(this, HttpService.class));
			// Android 13 and later require an export flag when registering at runtime, so this
			// receiver is registered as not exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(applicationReceiver,
						BoxBroadcastAction.getApplicationFilter(),
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(applicationReceiver,
						BoxBroadcastAction.getApplicationFilter());
			}
		}
		settingUpdate();
	}

	private void settingUpdate() {
		// If the stored stretch model is anything other than "480*160", it is rewritten with the
		// resource default. For example, a stored "640*360" is replaced, and a missing key
		// compares the default itself.
		if (!PreferencesUtil.readString(
				getString(R.string.input_surface_view_stretch_model),
				getString(R.string.input_surface_view_stretch_model_default))
				.equals("480*160")) {
			PreferencesUtil.writeString(
					getString(R.string.input_surface_view_stretch_model),
					getString(R.string.input_surface_view_stretch_model_default));
		}
	}

	@Override
	public void onTerminate() {
		if (isOnMainProcess()) {
			try {
				// Unregistering a receiver that was never registered throws, so errors are ignored
				// here.
				unregisterReceiver(applicationReceiver);
			} catch (Exception e) {
			}
		}
		super.onTerminate();
	}

	@Override
	protected void onInitFilePath() {
		PERSIONAL = new File(getFileDirPath(), "personal");
		PERSIONAL.mkdirs();
	}

	/**
	 * @Title getInstance
	 * @Description: 得到单例对象
	 * @returns MApplication
	 */
	public static MApplication getInstance() {
		return (MApplication) instance;
	}

	@Override
	protected void initDB() {
		super.initDB();
		// Songs and recordings each get their own helper class, registered after the base
		// databases are set up.
		AbsDbHelper.registerDB(SongsEntity.class, SongDbHelper.class);
		AbsDbHelper.registerDB(Record.class, RecordDbHelper.class);
	}

	@Override
	public String getDB_NAME() {
		return DB_NAME;
	}

	/*
	 * 检测进程名，返回当前进程的名称
	 */
	private String getCurProcessName(Context context) {

		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// This returns "" when no running process has our pid, for example when the list does not
		// include it.
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {

				return appProcess.processName;
			}
		}
		return "";
	}

	/**
	 * @Title isSdcardEnough
	 * @Description: 判断剩余空间是否足够
	 * @returns boolean
	 */
	public static boolean isSdcardEnough() {

		// Returns true only when external storage is present and has at least 100 MB free.
		// Otherwise it shows an error toast. Example: 20,000 free blocks of 4,096 bytes is
		// 81,920,000 bytes, and dividing by 1,048,576 gives 78.125 MB, which is under 100, so it
		// returns false.
		boolean fullsize = false;
		if (hasSdCard()) {
			StatFs sf = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			double sdFreeMB = 0;
			// The long-returning StatFs calls exist from API 18. Older versions use the int
			// variants.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				sdFreeMB = ((double) sf.getAvailableBlocksLong() * (double) sf
						.getBlockSizeLong()) / MB;
			} else {
				sdFreeMB = ((double) sf.getAvailableBlocks() * (double) sf
						.getBlockSize()) / MB;
			}

			if (sdFreeMB < 100) {
				ToastUtil.showErrorToast("sdcard至少需要100M空闲空间进行录音");
			} else {
				fullsize = true;
			}
		} else {
			ToastUtil.showErrorToast("未检测到sdcard");
		}
		return fullsize;
	}

	/**
	 * @Title initApplication
	 * @Description: 应用初始化
	 * @returns void
	 */
	private void initApplication() {

		// Only the warning toast matters at startup. The boolean result is not used.
		isSdcardEnough();

		// 表情初始化
		ExpressionManager.init();

		initFamilyData();
	}

	/**
	 * @Title initFamilyData
	 * @Description: 兼容版专属初始化
	 * @returns void
	 */
	private void initFamilyData() {

		// 非合法设备时写入默认摄像头id
		if (!Constants.isLegelDevice()) {
			// On a device that fails the legality check, the family-edition default camera id is
			// written every startup.
			PreferencesUtil.writeString(getString(R.string.camera_id),
					getString(R.string.camera_id_default_family));
		}
	}

	/**
	 * @Description: 清除文件夹下所有文件 返回删除文件的个数
	 * @param dir
	 * @return int
	 */
	private static int clearCacheFolder(File dir) {
		// Deletes depth-first, so a subdirectory is emptied before its own delete is tried. Both
		// files and directories count toward the total. Any exception stops the walk and returns
		// the count so far.
		int deletedFiles = 0;
		try {
			if (dir != null && dir.listFiles() != null
					&& dir.listFiles().length > 0) {
				for (File child : dir.listFiles()) {
					if (child != null) {
						if (child.isDirectory()) {
							deletedFiles += clearCacheFolder(child);
						}
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return deletedFiles;
	}

	/**
	 * @Title getPersonalPath
	 * @returns 个人目录的路径
	 */
	public String getPersonalPath() {
		return PERSIONAL.getPath();
	}

	/**
	 * @Title getPersonal
	 * @returns 个人目录
	 */
	public File getPersonal() {
		return PERSIONAL;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The crash is reported before the main-process check, so every process reports it.
		ex.printStackTrace();
		CrashReport.postCatchedException(ex);
		// 只在主进程中执行以下的操作
		if (isOnMainProcess()) {
			// Recording to file is stopped first, then a toast is shown, with a 2-second sleep so
			// the toast can appear. Analytics are flushed and activities finished before the
			// process is killed.
			RecordController.stopSaveToFile();

			ToastUtil.showErrorToast("抱歉 程序出错 即将退出");
			try {
				// 等待2秒钟后退出
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MobclickAgent.onKillProcess(this);
			ActivityMgr.getInstance().finishActivities();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	/**
	 * 广播事件接收，收到重置命令时清除设置并重启应用程序
	 */
	private final BroadcastReceiver applicationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only new box messages are handled. A message whose type is not room reset is
			// ignored.
			if (intent.getAction().equals(
					BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE)) {
				ChatMessageEntityItem item = (ChatMessageEntityItem) intent
						.getSerializableExtra("message");
				if (item != null) {
					TVBoxMessage msg = (TVBoxMessage) item.getMessageEntity();
					TVBoxMessageType type = TVBoxMessageType.getTypeFromInt(msg
							.getType());
					switch (type) {
					case BOX_ROOM_RESET:
						// 无论任何时刻收到重启命令。则一定重启应用程序
						SharedPreferences setting = PreferenceManager
								.getDefaultSharedPreferences(MApplication.this);
						// All default preferences are cleared before the launch intent restarts
						// the app with CLEAR_TOP.
						setting.edit().clear().apply();
						Intent mStartActivity = getPackageManager()
								.getLaunchIntentForPackage(getPackageName())
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mStartActivity);
						break;
					default:
						break;
					}
				}
			}
		}
	};

	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches by the service's class name string, so renaming that service class breaks
			// this check.
			if ("com.calsavex.mystyle.service.KtvBoxService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @Description: 登录IM帐号
	 */
	public void imLogin() {
		XmppAccount account = Constants.getCurrentXmppAccount();
		// The XMPP service is started only when a current account exists. A null account does
		// nothing.
		if (account != null) {
			Intent intent = new Intent(this, XmppService.class);
			startService(intent);
		}
	}

}
