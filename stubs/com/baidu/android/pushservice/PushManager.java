/* Stand-in for the push service's manager: it connects nowhere and only records the start. */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	/** The api key of the last startWork call, or null before one. */
	public static String startedApiKey;

	public static void startWork(Context context, int loginType, String apiKey) {
		startedApiKey = apiKey;
	}
}
