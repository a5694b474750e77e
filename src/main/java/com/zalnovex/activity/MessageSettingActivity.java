/*
 * Edits two boolean settings in the Config SharedPreferences file: notifications and sound. Both
 * default to true. setup first writes the defaults, then shows the stored values on the two
 * toggles. Each toggle listener writes and commits its key at once through one shared editor.
 * Turning notifications off also hides mRelativeLayout.
 */
package com.zalnovex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Config;
import com.zalnovex.widget.BaseSlidingToggleButton;
import com.zalnovex.widget.SlidingToggleButton;
import com.nordeto.R;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置消息通知
 * */
public class MessageSettingActivity extends BaseActivity {
	@ViewInject(id = R.id.relative)
	private RelativeLayout mRelativeLayout;

	@ViewInject(id = R.id.slidingToggleButton1)
	private SlidingToggleButton mSlidingToggleButton1;
	@ViewInject(id = R.id.slidingToggleButton2)
	private SlidingToggleButton mSlidingToggleButton2;

	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_messagesetting);
		mSharedPreferences = mContext.getSharedPreferences(
				Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		// For an absent key, getBoolean returns the default true, so true is written. A key
		// already stored as false is left alone, because the write only happens when the value
		// reads true.
		if (mSharedPreferences.getBoolean(Config.SETTING_NOTIFICATION_KEY,
				true)) {
			mEditor.putBoolean(Config.SETTING_NOTIFICATION_KEY, true);
		}
		if (mSharedPreferences.getBoolean(Config.SETTINT_MUSIC_KEY, true)) {
			mEditor.putBoolean(Config.SETTINT_MUSIC_KEY, true);
		}
		mEditor.commit();

		mSlidingToggleButton1.setChecked(mSharedPreferences.getBoolean(
				Config.SETTING_NOTIFICATION_KEY, true));
		// The default false here makes no difference, because the commit above guarantees the key
		// exists.
		if (!mSharedPreferences.getBoolean(Config.SETTING_NOTIFICATION_KEY,
				false)) {
			mRelativeLayout.setVisibility(View.GONE);
		}
		mSlidingToggleButton2.setChecked(mSharedPreferences.getBoolean(
				Config.SETTINT_MUSIC_KEY, true));

		mSlidingToggleButton1
				.setOnCheckedChanageListener(new BaseSlidingToggleButton.OnCheckedChanageListener() {

					@Override
					public void onCheckedChanage(
							BaseSlidingToggleButton slidingToggleButton,
							boolean checkState) {
						mEditor.putBoolean(Config.SETTING_NOTIFICATION_KEY,
								checkState);
						// commit writes synchronously, so the choice is saved even if the screen
						// closes right after the toggle.
						mEditor.commit();
						if (checkState) {
							mRelativeLayout.setVisibility(View.VISIBLE);
						} else {
							mRelativeLayout.setVisibility(View.GONE);
						}
					}
				});
		mSlidingToggleButton2
				.setOnCheckedChanageListener(new BaseSlidingToggleButton.OnCheckedChanageListener() {

					@Override
					public void onCheckedChanage(
							BaseSlidingToggleButton slidingToggleButton,
							boolean checkState) {
						mEditor.putBoolean(Config.SETTINT_MUSIC_KEY, checkState);
						mEditor.commit();
					}
				});
	}

	@Override
	protected void load() {
	}

}
