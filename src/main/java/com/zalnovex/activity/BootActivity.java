/*
 * Shows a full-screen splash layout, refreshes the forum list when needed, starts the push
 * service, and then opens RootTabActivity after about 1.5 seconds before closing itself. The forum
 * request runs only when the cached forum file is missing or the stored check time falls on
 * another day than now. The check time is written before the request starts, so a request that
 * fails still counts for that day.
 */
package com.zalnovex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.Utils;
import com.zalnovex.action.ForumAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.nordeto.R;

import java.io.File;

public class BootActivity extends BaseActivity {

	private ForumAction mAction;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_boot);

		// 设置全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		loadForums();

		bingBaiduPush();
		// The delay runs on a plain background thread, so both the navigation call and finish are
		// made from that thread; an interrupted sleep only cuts the wait short.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// 转向真正的工作主页面
				Util.go2Activity(mContext, RootTabActivity.class, null);
				BootActivity.this.finish();
			}
		}.start();
	}

	/**
	 * 加载所有版块信息
	 */
	private void loadForums() {
		// The path is built by hand from Config.DATA_PATH, the package name and
		// Config.FORUMDS_NAME, so it must match wherever the forum data gets written.
		File file = new File(Config.DATA_PATH + "/data/"
				+ mContext.getPackageName() + "/files/" + Config.FORUMDS_NAME);
		SharedPreferences settings = mContext.getSharedPreferences(
				Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Defaults to 0 when no check has ever been stored.
		long time = settings.getLong(Config.FORUMS_CHECK_TIME_KEY, 0);
		long currentTime = System.currentTimeMillis();
		// The missing-file branch skips the day test, so a deleted cache is fetched again even if
		// a check already ran today.
		if (!file.exists()) {
			editor.putLong(Config.FORUMS_CHECK_TIME_KEY, currentTime);
			editor.commit();
			setupAction();
		} else if (!Util.isTheSameDay(time, currentTime)) {
			editor.putLong(Config.FORUMS_CHECK_TIME_KEY, currentTime);
			editor.commit();
			setupAction();
		}
	}

	/**
	 * 建立跟数据获取任务
	 */
	private void setupAction() {
		// Results go to mHandler, which comes from BaseActivity.
		mAction = new ForumAction(mContext, mHandler);
		mAction.startRequest(null);
	}

	@Override
	protected void load() {

	}

	/**
	 * 绑定百度推送
	 */
	private void bingBaiduPush() {
		// The key is read as the value named api_key through Utils.getMetaValue.
		PushManager.startWork(mContext, 0,
				Utils.getMetaValue(mContext, "api_key"));
	}
}
