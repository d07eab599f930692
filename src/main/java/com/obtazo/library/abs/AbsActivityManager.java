package com.obtazo.library.abs;

import com.obtazo.library.interfaces.ActivityInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks the live activities by class name; the most recently resumed one is the current one.
 */
public abstract class AbsActivityManager {

	protected static AbsActivityManager instance;

	protected Map<String, ActivityInterface> mActivities = new LinkedHashMap<String, ActivityInterface>();

	private ActivityInterface mCurrentActivity;

	public void onCreate(ActivityInterface activity) {
		mActivities.put(activity.getClass().getName(), activity);
	}

	public void onResume(ActivityInterface activity) {
		mCurrentActivity = activity;
	}

	/**
	 * Drops the entry only while it still holds this instance, since a newer instance of the
	 * same class may have replaced it.
	 */
	public void onDestroy(ActivityInterface activity) {
		String key = activity.getClass().getName();
		if (mActivities.get(key) == activity) {
			mActivities.remove(key);
		}
		if (mCurrentActivity == activity) {
			mCurrentActivity = null;
		}
	}

	public ActivityInterface getCurrentActivity() {
		return mCurrentActivity;
	}

	public ActivityInterface getAcitivity(String className) {
		return mActivities.get(className);
	}

	public void finishActivities() {
		for (ActivityInterface activity : mActivities.values()) {
			activity.finish();
		}
		mActivities.clear();
		mCurrentActivity = null;
	}
}
