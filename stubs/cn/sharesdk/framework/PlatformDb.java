/* Stand-in for the share and sign-in service's stored account of a platform, kept in the app's preferences. */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {

	private final SharedPreferences prefs;

	PlatformDb(Context context, String platformName) {
		prefs = context.getSharedPreferences("platform_" + platformName, Context.MODE_PRIVATE);
	}

	/**
	 * Only the user id is kept here, unlike ShareSDK's PlatformDb, which also keeps tokens.
	 */
	public String getUserId() {
		return prefs.getString("userId", null);
	}

	void setUserId(String userId) {
		prefs.edit().putString("userId", userId).commit();
	}
}
