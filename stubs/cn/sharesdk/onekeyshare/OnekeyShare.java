/*
 * Stand-in for the share service's platform picker. It sends nothing: the chosen platform's
 * ShareParams, filled by the app's callback, are kept in lastSharedPlatform and lastShared.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {

	public static String lastSharedPlatform;
	public static Platform.ShareParams lastShared;

	private ShareContentCustomizeCallback customizeCallback;

	/** The stand-in posts no notification. */
	public void setNotification(int icon, String title) {
	}

	/** The stand-in has no edit page, so every share is silent. */
	public void setSilent(boolean silent) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void show(Context context) {
		// Only these three platforms are offered and nothing is sent after the pick, while
		// OnekeyShare lists the app's configured platforms and shares to the one chosen.
		final Platform[] platforms = { new SinaWeibo(context), new Wechat(context), new WechatMoments(context) };
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Platform.ShareParams params = new Platform.ShareParams();
				customizeCallback.onShare(platforms[which], params);
				lastSharedPlatform = platforms[which].getName();
				lastShared = params;
			}
		}).show();
	}
}
