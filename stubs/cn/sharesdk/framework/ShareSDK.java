/* Stand-in for the share and sign-in service's entry point: it holds no keys and opens no connection. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Empty here, while ShareSDK's initSDK reads the app's key and platform settings.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
