/*
 * Two static helpers for the camera setting: one lists a camera's preview sizes as "w*h" strings,
 * the other picks from such a list the size whose pixel count is nearest 640*480.
 */
package com.calsavex.mystyle.fragment;

import android.app.Fragment;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * 包厢设置
 */
public class BoxSettingFragment extends Fragment {

	private static final String TAG = "BoxSettingFragment";

	/**
	 * The camera's preview sizes as "w*h"; empty when the camera can't be opened or offers none.
	 */
	public static String[] getSupportPreSize(int cameraId) {
		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
			List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
			if (sizes == null) {
				return new String[0];
			}
			String[] result = new String[sizes.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = sizes.get(i).width + "*" + sizes.get(i).height;
			}
			return result;
		} catch (RuntimeException e) {
			Log.w(TAG, "camera " + cameraId + ": " + e);
			// Opening or querying a camera that is missing or busy throws a RuntimeException; it
			// ends up here as an empty list.
			return new String[0];
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}

	/**
	 * The size nearest 640*480 by its pixel count.
	 */
	public static String getBestPreviewSize(String[] sizes) {
		String best = null;
		long bestDistance = Long.MAX_VALUE;
		for (String size : sizes) {
			String[] wh = size.split("\\*");
			// Products are taken as longs; for 800*600 the distance is 480000 - 307200 = 172800.
			// With a strict less-than, the first of equally near sizes wins, and an empty array
			// returns null.
			long distance = Math.abs(Long.parseLong(wh[0]) * Long.parseLong(wh[1]) - 640L * 480L);
			if (distance < bestDistance) {
				best = size;
				bestDistance = distance;
			}
		}
		return best;
	}
}
