package com.zalnovex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnovex.widget.CustomToast;
import com.nordeto.R;

/**
 * Receives connectivity changes (registered by BaseActivity) and tells the user when the network
 * is gone.
 */
public class NetWorkStateService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every registration replays the sticky broadcast; only real changes are reported.
		if (isInitialStickyBroadcast()) {
			return;
		}
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			CustomToast.showText(context.getString(R.string.BBS_NET_ERROR));
		}
	}
}
