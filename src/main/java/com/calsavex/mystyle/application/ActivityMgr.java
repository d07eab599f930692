/*
 * Tracks the app's live activities in the inherited map keyed by class name, so each class keeps
 * one entry and a newer instance replaces an older one. A single manager is shared through the
 * inherited static instance. If an activity other than the loading screen is created while nothing
 * is registered, the loading screen is started again. Callers can also finish everything except
 * the main screen.
 */
package com.calsavex.mystyle.application;

import android.content.Intent;
import android.util.Log;

import com.calsavex.mystyle.abs.HuuhooActivity;
import com.calsavex.mystyle.family.LoadingActivity;
import com.calsavex.mystyle.family.launcher.MainActivity;
import com.obtazo.library.abs.AbsActivityManager;
import com.obtazo.library.interfaces.ActivityInterface;

public final class ActivityMgr extends AbsActivityManager {

	private ActivityMgr() {
	}

	public static ActivityMgr getInstance() {

		// The inherited instance may hold a different manager subclass, so it is replaced unless
		// it is already an ActivityMgr.
		if (instance == null || !(instance instanceof ActivityMgr)) {
			instance = new ActivityMgr();
		}
		return (ActivityMgr) instance;
	}

	@Override
	public void onCreate(final ActivityInterface activity) {

		// 当首页没有加载，所有的activity被回收，则重启加载界面
		if (mActivities.isEmpty() && !(activity instanceof LoadingActivity)) {

			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					MApplication.getInstance().startActivity(
							new Intent(MApplication.getInstance(), LoadingActivity.class).addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			};

			// Posting to the decor view runs the start after the current creation pass, not inside
			// it.
			activity.getDecorView().post(runnable);
		}

		// Registration happens after the empty check, so the first activity is not counted when
		// the check runs.
		mActivities.put(activity.getClass().getName(), activity);
	}

	/**
	 * @Title finishActivitiesToMain
	 * @returns 返回主界面activity对象
	 */
	public MainActivity finishActivitiesToMain() {

		MainActivity home = null;
		for (ActivityInterface activity : mActivities.values()) {

			// If several MainActivity objects were present, the last one iterated wins, though
			// class-name keys allow only one.
			if (activity instanceof MainActivity) {
				home = (MainActivity) activity;
			} else {
				Log.i("nero", "finish:" + activity.getClass().getSimpleName());
				activity.setHasFinishAnimation(true);
				activity.finish();
			}
		}
		// The map is cleared and the home screen put back, so the map ends with only the main
		// screen, or empty and null is returned when none was registered.
		mActivities.clear();
		// 保留主界面
		if (home != null) {
			mActivities.put(home.getClass().getName(), home);
		}
		return home;
	}

	@Override
	public HuuhooActivity getCurrentActivity() {
		return (HuuhooActivity) super.getCurrentActivity();
	}

	/**
	 * @Description: 按类得到运行中的activity
	 * @param clz
	 * @return HuuhooActivity
	 */
	public HuuhooActivity getAcitivity(Class<? extends HuuhooActivity> clz) {
		return (HuuhooActivity) super.getAcitivity(clz.getName());
	}
}
