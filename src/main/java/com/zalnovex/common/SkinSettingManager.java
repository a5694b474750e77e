/*
 * Persists the theme choice as one boolean in the shared settings file and maps it back to a theme
 * resource; reads default to the day theme.
 */
package com.zalnovex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordeto.R;

/**
 * 日间/夜间皮肤设置，每次都从SharedPreferences读取
 */
public class SkinSettingManager {

	private static final String NIGHT_KEY = "skin_night";

	private final SharedPreferences mSharedPreferences;

	public SkinSettingManager(Context context) {
		mSharedPreferences = context.getSharedPreferences(
				Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** @return R.style.DayTheme 或 R.style.NightTheme */
	public int getSkinFromPref() {
		return mSharedPreferences.getBoolean(NIGHT_KEY, false) ? R.style.NightTheme
				: R.style.DayTheme;
	}

	public void setSkinToPref(int skin) {
		// Any value other than the night theme, including an unrelated id, is stored as day.
		mSharedPreferences.edit().putBoolean(NIGHT_KEY, skin == R.style.NightTheme)
				.commit();
	}
}
