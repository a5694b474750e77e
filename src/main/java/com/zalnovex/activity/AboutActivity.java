/*
 * Shows the static About layout as a child of an activity group; load is empty because this page
 * fetches no data.
 */
package com.zalnovex.activity;

import android.os.Bundle;

import com.zalnovex.activity.base.BaseActivity;
import com.nordeto.R;

/**
 * Show the "About" page
 *
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void load() {
	}
}
