/*
 * Shows one forum's threads in three tabs: all threads, hot threads and the forum-manager screen,
 * chosen through a RadioGroup. setup applies the saved skin theme, reads "fid" and "title" from
 * the launch extras and passes the fid to all three tab activities. Selecting a radio item
 * switches the tab and recolors the old and new labels for the current theme. createPost forwards
 * the same fid and title to CreatePostActivity.
 */
package com.zalnovex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalnovex.activity.base.BaseTabActivity;
import com.zalnovex.common.Util;
import com.nordeto.R;

public class ThreadTabActivity extends BaseTabActivity {
	
	private RadioGroup mRadioGroup;
	private TabHost mTabHost;
	/**
	 * Stays 0 when the launch extras have no "fid".
	 */
	private int mFid;
	private int theme;
	/**
	 * Id of the item last highlighted; setTabOn resets this one to the normal color before
	 * highlighting the new one.
	 */
	private int mSelectedItemId = R.id.tabitem0;
	private TextView mTitleTextView;
	private String mTitle;
	
	@Override
	protected void setup(Bundle savedInstanceState) {
		theme = mSkinSettingManager.getSkinFromPref();
		// The theme must be set before setContentView so the inflated views pick up its styles.
		setTheme(theme);
		setContentView(R.layout.activity_thread);
		Bundle params = getIntent().getExtras();
		if (params.containsKey("fid")) {
			mFid = params.getInt("fid");
		}
		if (params.containsKey("title")) {
			mTitle = params.getString("title");
			mTitleTextView = (TextView) findViewById(R.id.title);
			mTitleTextView.setText(mTitle);
		}
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(getLocalActivityManager());
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		// One Bundle holding only the fid is shared by all three tab intents.
		Bundle param = new Bundle();
		param.putInt("fid", mFid);
		Intent allThreadActivityIntent = new Intent(this, AllThreadActivity.class);
		allThreadActivityIntent.putExtras(param);
		mTabHost.addTab(mTabHost.newTabSpec("AllThread")
				.setIndicator("AllThread")
				.setContent(allThreadActivityIntent));
		Intent hotThreadActivityIntent = new Intent(this, HotThreadActivity.class);
		hotThreadActivityIntent.putExtras(param);
		mTabHost.addTab(mTabHost.newTabSpec("HotThread")
				.setIndicator("HotThread")
				.setContent(hotThreadActivityIntent));
		Intent forumManagerActivityIntent = new Intent(this, ForumManagerActivity.class);
		forumManagerActivityIntent.putExtras(param);
		mTabHost.addTab(mTabHost.newTabSpec("ForumManger")
				.setIndicator("ForumManger")
                .setContent(forumManagerActivityIntent));
		// setTabOn runs before the tab switch, so the label colors change on every selection.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setTabOn(checkedId);
				switch (checkedId) {
				case R.id.tabitem0:
					mTabHost.setCurrentTabByTag("AllThread");
					break;
				case R.id.tabitem1:
					mTabHost.setCurrentTabByTag("HotThread");
					break;
				case R.id.tabitem2:
					mTabHost.setCurrentTabByTag("ForumManger");
					break;
				}
			}
		});
		// Checking the first item runs the listener, which selects the "AllThread" tab and colors
		// its label.
		mRadioGroup.check(R.id.tabitem0);
	}
	
	private void setTabOn(int checkedId) {
		// For the first call, mSelectedItemId and checkedId are both tabitem0, so the second
		// setTextColor wins and tabitem0 ends with the selected color.
		if (theme == R.style.DayTheme) {
			((RadioButton) mRadioGroup.findViewById(mSelectedItemId)).setTextColor(0xff333333);
			((RadioButton) mRadioGroup.findViewById(checkedId)).setTextColor(0xff999999);
		}
		else if (theme == R.style.NightTheme) {
			((RadioButton) mRadioGroup.findViewById(mSelectedItemId)).setTextColor(0xffdbdbc8);
			((RadioButton) mRadioGroup.findViewById(checkedId)).setTextColor(0xff6c6c6c);
		}
		// Updated even when the theme is neither day nor night, so a later themed call still
		// resets the right item.
		mSelectedItemId = checkedId;
	}
	
	public void createPost(View view){
		Bundle params = new Bundle();
		params.putInt("fid", mFid);
		// mTitle is null when the launch extras had no "title".
		params.putString("title", mTitle);
		Util.go2Activity(mContext, CreatePostActivity.class, params);
	}
}
