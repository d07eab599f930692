/*
 * Asks the business server for the carousel pictures of one type and reads the whole answer with
 * Gson into a BaseBoxModel of CarouselEntity; the type is the request's only parameter.
 */
package com.calsavex.mystyle.family.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.HuuhooRequest;
import com.calsavex.mystyle.abs.HuuhooTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.CarouselEntity;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 描述：获取轮播图片
 */
public final class GetCarouselPicsTask extends HuuhooTask<BaseBoxModel<CarouselEntity>> {

	@Override
	protected String getApiMethodName() {
		// Built on REQUEST_URL; HuuhooTask prefixes appServer only when the string lacks "://".
		return Constants.REQUEST_URL + "/box/getCarouselPics";
	}

	public GetCarouselPicsTask(Context context, GetCarouselPicsRequest request,
			OnTaskCompleteListener<BaseBoxModel<CarouselEntity>> onTaskCompleteListener) {
		super(context, request, onTaskCompleteListener);
	}

	@Override
	protected BaseBoxModel<CarouselEntity> praseJson(JSONObject jsonObject) throws Throwable {
		// The anonymous TypeToken keeps the generic type, so Gson fills items as a CarouselEntity;
		// a mismatch throws, and the base task then reports ERROR_PARSE.
		return new Gson().fromJson(jsonObject.toString(), new TypeToken<BaseBoxModel<CarouselEntity>>(){}.getType());
	}

	public static final class GetCarouselPicsRequest extends HuuhooRequest {
		/** 1: 歌手秀默认照片 */
		public int type;

		public GetCarouselPicsRequest(int type) {
			this.type = type;
		}
	}
}
