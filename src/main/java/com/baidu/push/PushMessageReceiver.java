/*
 * Opens the right screen when a push notification is tapped. The MESSAGE and RECEIVE actions are
 * accepted but do nothing. A notification click carrying custom JSON content is routed by its
 * "type" string: 1 opens PostActivity with a numeric tid and a subject, and 2 opens
 * BrowserActivity with a url. Any other type is ignored.
 */
package com.baidu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnovex.activity.BrowserActivity;
import com.zalnovex.activity.PostActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	
	/**
	 * These are compared against the parsed "type" value. Because of auto-unboxing, a type of "1"
	 * selects the post branch and "2" the URL branch.
	 */
	private static int TYPE_POST = 1;
	private static int TYPE_URL = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")
				&& intent.hasExtra("extra_extra_custom_content")) {
			JSONObject data;
			try {
				data = new JSONObject(intent.getStringExtra("extra_extra_custom_content"));
				// The cast requires "type" to be stored as a JSON string, such as "1", not as a
				// bare number.
				String type = (String)data.get("type");
				if (Integer.valueOf(type) == TYPE_POST) {
					String tid = data.getString("id");
					String subject = data.getString("subject");
					Intent aIntent = new Intent();          
					// The receiver's context is not an Activity, so the activity must be started
					// in a new task.
					aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					aIntent.setClass(context, PostActivity.class);       
					// The id arrives as a decimal string; for example "1024" becomes 1024L for the
					// "tid" extra.
					aIntent.putExtra("tid", Long.valueOf(tid));
					aIntent.putExtra("subject", subject);
					context.startActivity(aIntent);
				} else if (Integer.valueOf(type) == TYPE_URL) {
					String url = data.getString("url");
					Intent aIntent = new Intent();          
					aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					aIntent.setClass(context, BrowserActivity.class);       
					aIntent.putExtra("toBrowserUrl", url);
					context.startActivity(aIntent);
				}
			} catch (JSONException e) {
				// A malformed payload is only logged, and no activity is started.
				e.printStackTrace();
			}
		}
	}
}
