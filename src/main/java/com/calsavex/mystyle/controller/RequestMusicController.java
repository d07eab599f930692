package com.calsavex.mystyle.controller;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.family.R;

/**
 * The song list at the screen's right side.
 */
public final class RequestMusicController {

	private RequestMusicController() {
	}

	/**
	 * The song list's width in pixels.
	 */
	public static int getSongListWidth() {
		return MApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.song_list_width);
	}
}
