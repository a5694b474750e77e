/*
 * Registers empty Robolectric shadows for TabHost and its TabSpec; because they override no
 * methods, every call reaches the framework's own TabHost code.
 */
package com.zalnovex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and starts no tab content. The app's
 * tab screens need the real TabHost, which starts each tab's activity, so these shadows call
 * through to the real code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * Also declares no methods, so TabSpec calls reach the real class too.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
