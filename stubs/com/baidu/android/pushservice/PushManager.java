/* Stand-in for the push service's manager: it connects nowhere. */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	/**
	 * Does nothing here, whereas the push SDK's startWork binds the device and answers through the
	 * app's receiver.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
