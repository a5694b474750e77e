/*
 * Stores one cookie for each site kind in the shared settings file, as three keys under a prefix,
 * and mirrors it into the WebView CookieManager. Saving only writes preferences. syncBBSCookie
 * then copies the stored forum cookie into the cookie store for a URL, and the remove methods
 * expire the cookie there before clearing the keys.
 */
package com.zalnovex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/**
 * 保存登录返回的论坛(BBS)与my站cookie，并同步到WebView的CookieManager
 */
public class CookieUtil {

	private static final String BBS = "bbs_cookie_";
	private static final String MY = "my_cookie_";

	private final SharedPreferences mSharedPreferences;

	public CookieUtil(Context context) {
		mSharedPreferences = context.getSharedPreferences(
				Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public void saveBBSCookie(String name, String value, String domain) {
		save(BBS, name, value, domain);
	}

	public void saveMyCookie(String name, String value, String domain) {
		save(MY, name, value, domain);
	}

	/** 将保存的BBS cookie写入CookieManager，供WebView加载url时带上 */
	public void syncBBSCookie(String url) {
		String name = mSharedPreferences.getString(BBS + "name", null);
		// A stored name marks that a cookie exists; without one the cookie store is left
		// untouched.
		if (name != null) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// The header is built by hand, e.g. name n, value v and domain .d give n=v; domain=.d;
			// path=/.
			cookieManager.setCookie(url, name + "=" + mSharedPreferences.getString(BBS + "value", "")
					+ "; domain=" + mSharedPreferences.getString(BBS + "domain", "") + "; path=/");
			cookieManager.flush();
		}
	}

	public void removeBBSCookie() {
		remove(BBS);
	}

	public void removeMyCookie() {
		remove(MY);
	}

	private void save(String prefix, String name, String value, String domain) {
		mSharedPreferences.edit().putString(prefix + "name", name)
				.putString(prefix + "value", value)
				.putString(prefix + "domain", domain).commit();
	}

	/** 删除保存的cookie，并让CookieManager中的同名cookie过期 */
	private void remove(String prefix) {
		String name = mSharedPreferences.getString(prefix + "name", null);
		if (name != null) {
			String domain = mSharedPreferences.getString(prefix + "domain", "");
			CookieManager cookieManager = CookieManager.getInstance();
			// A leading dot is dropped to form a host URL, and an empty value with a past expiry
			// makes the store discard the cookie.
			cookieManager.setCookie("http://" + (domain.startsWith(".") ? domain.substring(1) : domain),
					name + "=; domain=" + domain + "; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT");
			cookieManager.flush();
		}
		mSharedPreferences.edit().remove(prefix + "name").remove(prefix + "value")
				.remove(prefix + "domain").commit();
	}
}
