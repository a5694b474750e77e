package com.zalnovex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.zalnovex.action.MessageNotifyAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.MessageActivity;
import com.zalnovex.activity.NotifyActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.nordeto.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Polls the logged-in user's unread message and reply counts. MessageNotifyAction stores them for
 * the badges; a rise is notified as the message settings allow.
 */
public class MessageNotifyService extends Service {

	/** 轮询间隔：5分钟 **/
	public static final long NOTIFY_INTERVAL = 5 * 60 * 1000;

	private static final String CHANNEL_ID = "message_notify";
	private static final String SILENT_CHANNEL_ID = "message_notify_silent";
	private static final int MESSAGE_NOTIFICATION_ID = 2;
	private static final int NOTICE_NOTIFICATION_ID = 3;

	private Handler mHandler;
	private MessageNotifyAction mAction;

	private Runnable mPollRunnable = new Runnable() {
		@Override
		public void run() {
			poll();
			mHandler.postDelayed(this, NOTIFY_INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
		mAction = new MessageNotifyAction(this, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			@Override
			public void loadFinished(Map<String, Object> map) {
				onCounts((Integer) map.get("spMessage"), (Integer) map.get("message"),
						(Integer) map.get("spNotify"), (Integer) map.get("notify"));
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
			}
		});
		mHandler.post(mPollRunnable);
	}

	private void poll() {
		UserTableEntity user = UserTableEntity.checkLogin(this);
		if (user == null) {
			return;
		}
		JSONObject params = new JSONObject();
		try {
			HashMap<String, String> paramsMap = Util.getXiziKeyParams();
			params.put("uid", user.getUid());
			params.put("username", user.getUsername());
			params.put("password", user.getPassword());
			params.put("xzkey", paramsMap.get("xzkey"));
			params.put("randomStr", paramsMap.get("randomStr"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAction.startRequest(params);
	}

	/**
	 * Only counts that went up since the last poll are notified.
	 */
	private void onCounts(int oldMessage, int message, int oldNotify, int notify) {
		SharedPreferences sp = getSharedPreferences(Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		if (!sp.getBoolean(Config.SETTING_NOTIFICATION_KEY, true)
				|| (message <= oldMessage && notify <= oldNotify)) {
			return;
		}
		boolean sound = sp.getBoolean(Config.SETTINT_MUSIC_KEY, true);
		if (message > oldMessage) {
			notify(MESSAGE_NOTIFICATION_ID, "您有" + message + "条未读私信", MessageActivity.class, sound);
		}
		if (notify > oldNotify) {
			notify(NOTICE_NOTIFICATION_ID, "您有" + notify + "条新回复", NotifyActivity.class, sound);
		}
	}

	private void notify(int id, String text, Class<?> cls, boolean sound) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = sound ? CHANNEL_ID : SILENT_CHANNEL_ID;
		if (Build.VERSION.SDK_INT >= 26) {
			// A channel's sound is fixed once it exists, so SETTINT_MUSIC_KEY picks one of two channels.
			NotificationChannel channel = new NotificationChannel(channelId, sound ? "消息通知" : "静音消息通知",
					NotificationManager.IMPORTANCE_DEFAULT);
			if (!sound) {
				channel.setSound(null, null);
			}
			manager.createNotificationChannel(channel);
		}
		Intent intent = new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setTicker(text)
				.setAutoCancel(true)
				// Before Android 8 the sound is the notification's own.
				.setDefaults(sound ? Notification.DEFAULT_SOUND : 0)
				.setContentIntent(PendingIntent.getActivity(this, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		manager.notify(id, builder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mPollRunnable);
		mAction.cancelRequest();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
