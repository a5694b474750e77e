/*
 * Keeps a process-wide stack of live activities in a lazily created singleton. Activities add
 * themselves on create and remove themselves on destroy. Callers use it to test whether a screen
 * class is open, or to finish one class or all of them.
 */
package com.zalnovex.common;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用中打开的Activity栈
 */
public class AppManager {

	private static AppManager instance;

	private final Stack<Activity> mActivityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mActivityStack.add(activity);
	}

	public void removeActivityFromStack(Activity activity) {
		mActivityStack.remove(activity);
	}

	public void finishActivity(Activity activity) {
		mActivityStack.remove(activity);
		activity.finish();
	}

	/** 结束栈中该类的所有Activity */
	public void finishActivity(Class<?> cls) {
		// Iterates over a copy because finishActivity removes from the stack during the loop; the
		// class match is exact, so subclasses are left open.
		for (Activity activity : new ArrayList<Activity>(mActivityStack)) {
			if (activity.getClass() == cls) {
				finishActivity(activity);
			}
		}
	}

	public boolean contains(Class<?> cls) {
		for (Activity activity : mActivityStack) {
			if (activity.getClass() == cls) {
				return true;
			}
		}
		return false;
	}

	/** 退出应用：结束所有Activity */
	public void AppExit(Context context) {
		for (Activity activity : new ArrayList<Activity>(mActivityStack)) {
			activity.finish();
		}
		mActivityStack.clear();
	}
}
