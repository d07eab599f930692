/*
 * Fetches the server parameters as soon as the screen is created. On success it merges them into
 * Constants.SERVER_URLS, starts the chat login and replaces itself with the main screen.
 * Constants.getCurrentXmppAccount reads the chat server's host, port and domain from SERVER_URLS,
 * so those keys exist only after this merge.
 */
package com.calsavex.mystyle.family;

import android.content.Intent;
import android.os.Bundle;

import com.calsavex.mystyle.abs.HuuhooActivity;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.family.launcher.MainActivity;
import com.calsavex.mystyle.family.task.GetServerUrlsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;

import java.util.HashMap;

/**
 * 启动页：取得业务服务器地址后进入主界面
 */
public class LoadingActivity extends HuuhooActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GetServerUrlsTask(this, new OnTaskCompleteListener<BaseBoxModel<HashMap<String, String>>>() {

			@Override
			public void onTaskComplete(BaseBoxModel<HashMap<String, String>> result) {
				Constants.SERVER_URLS.putAll(result.getItems());
				// the chat server is known now
				MApplication.getInstance().imLogin();
				startActivity(new Intent(LoadingActivity.this, MainActivity.class));
				finish();
			}

			@Override
			public void onTaskLoadMoreComplete(BaseBoxModel<HashMap<String, String>> result) {
			}

			@Override
			public void onTaskFailed(String message, int errorCode) {
				// A failure only shows the message in a toast and the loading screen stays open;
				// no new fetch is started here, since the task is created only in onCreate.
				ToastUtil.showErrorToast(getString(R.string.loading_failed, message));
			}

			@Override
			public void onTaskCancel() {
			}
		}).start();
	}
}
