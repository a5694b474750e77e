/*
 * Hosts the app's five main screens as tabs of a TabHost that is driven by a RadioGroup, plus one
 * extra button kept in step with the user-center item. setup builds the tabs, registers a receiver
 * for "theme_broadcast" that tints the shadow overlay for day or night, and starts
 * MessageNotifyService. It also runs a version check at most once per calendar day and starts a
 * Timer that polls today's post count. The version check result is stored in mSharedPreferences,
 * and onResume reads unread counts from the same preferences file to show a badge. onDestroy
 * undoes the receiver, service and timer set up here.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalnovex.action.TodayPostNumAction;
import com.zalnovex.action.VersionCheckAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseTabActivity;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.VersionEntity;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.service.MessageNotifyService;
import com.zalnovex.widget.CustomDialog;
import com.nordeto.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class RootTabActivity extends BaseTabActivity {
	/**
	 * Overlay image whose drawable ThemeChangeReceiver swaps to darken the screen in the night
	 * theme.
	 */
	@ViewInject(id = R.id.shadow)
	private ImageView shadow;
	private TabHost mTabHost;
	private RadioGroup mGroup;
	private Intent mMessageNotifyIntent;
	private SharedPreferences mSharedPreferences;
	private Timer mTimer;
	private TimerTask mTask;
	private TodayPostNumAction mAction;
	private ThemeChangeReceiver receiver;
	private int theme;
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_root);
		// The receiver must be registered before initShadow sends its "theme_broadcast", or the
		// first tint would never be applied.
		initReceiver();
		initShadow();
		startMessageNotifyService();
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(getLocalActivityManager());
		mGroup = (RadioGroup) findViewById(R.id.radiogroup);
		mTabHost.addTab(mTabHost.newTabSpec("Home")
				.setIndicator("Home")
				.setContent(new Intent(this, HomeActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("Forum")
				.setIndicator("Forum")
                .setContent(new Intent(this, ForumActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("Act")
				.setIndicator("Act")
				.setContent(new Intent(this, ActActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("Usercenter")
				.setIndicator("Usercenter")
				.setContent(new Intent(this, UserCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("More")
				.setIndicator("More")
                .setContent(new Intent(this, MoreActivity.class)));
		// tabitem5 acts as a second control for the user-center tab; the two listeners below keep
		// its checked state equal to tabitem3's.
		final RadioButton tabItem5 = (RadioButton) findViewById(R.id.tabitem5);
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Unchecking tabitem5 for every other item makes the two controls behave as one:
				// tapping Home checks tabitem0, and tabitem5 turns off.
				if (checkedId != R.id.tabitem3) {
					tabItem5.setChecked(false);
				}
				else{
					tabItem5.setChecked(true);
				}
				switch (checkedId) {
				case R.id.tabitem0:
					mTabHost.setCurrentTabByTag("Home");
					break;
				case R.id.tabitem1:
					mTabHost.setCurrentTabByTag("Forum");
					break;
				case R.id.tabitem2:
					mTabHost.setCurrentTabByTag("Act");
					break;
				case R.id.tabitem3:
					mTabHost.setCurrentTabByTag("Usercenter");
					break;
				case R.id.tabitem4:
					mTabHost.setCurrentTabByTag("More");
					break;
				}
			}
		});

		tabItem5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only a check is forwarded. Example: tapping tabitem5 checks tabitem3, the group
				// listener re-checks tabitem5 and shows "Usercenter". Unchecks caused by the group
				// listener are ignored, so the two listeners do not loop.
				if (isChecked) {
					mGroup.check(R.id.tabitem3);
				}
			}
		});
		checkVersion();
		setupTodayPostNumAction();
	}

	private void initShadow() {
		shadow = (ImageView) findViewById(R.id.shadow);
		// The broadcast goes to the receiver registered in initReceiver, so the shadow is tinted
		// for the saved skin at startup.
		mContext.sendBroadcast(new Intent("theme_broadcast"));
	}

	private void initReceiver() {
		receiver = new ThemeChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("theme_broadcast");
		registerReceiver(receiver, filter);
	}

	private void startMessageNotifyService() {
		mMessageNotifyIntent = new Intent(RootTabActivity.this,
				MessageNotifyService.class);
		mContext.startService(mMessageNotifyIntent);
	}

	private void quitDialog(){
		final CustomDialog quitDialog = new CustomDialog(mContext,
				R.style.CustomDialogTheme);
		quitDialog.showInfo("是否确认退出", "确定", "取消");
		quitDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppManager appManager = AppManager.getAppManager();
				appManager.AppExit(mContext);
				quitDialog.dismiss();
			}
		});
		quitDialog.getCancelButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						quitDialog.dismiss();
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initReceiver; the receiver must be unregistered before
		// the activity goes away.
		unregisterReceiver(receiver);
		if (mMessageNotifyIntent != null) {
			mContext.stopService(mMessageNotifyIntent);
		}
		// Cancelling stops the TimerTask, so no more messages are posted to mHandler after
		// destroy.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The badge is refreshed only for a logged-in user; otherwise the count view keeps
		// whatever visibility it had.
		if (UserTableEntity.checkLogin(mContext) != null) {
			TextView countTextView = (TextView) findViewById(R.id.count);
			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences(Config.SHAREDPREFERENCE_NAME,
							Context.MODE_PRIVATE);
			// The badge total is the sum of the stored message and notify counts, each 0 when
			// missing; for example, 2 messages plus 3 notices shows "5".
			int count = sharedPreferences.getInt(
					Config.USER_MESSAGE_COUNT_KEY, 0)
					+ sharedPreferences.getInt(Config.USER_NOTIFY_COUNT_KEY, 0);
			if (count > 0) {
				countTextView.setVisibility(View.VISIBLE);
				countTextView.setText(String.valueOf(count));
			} else {
				countTextView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing this root activity,
			// so the tabs keep their state; leaving the app goes through the menu's quit dialog.
			moveTaskToBack(false);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, Menu.FIRST, 1, "退出").setIcon(R.drawable.ic_menu_exit);
		return true;
    }
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Menu.FIRST is the single item added in onCreateOptionsMenu.
		case Menu.FIRST:
			quitDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void checkVersion() {
		mSharedPreferences = mContext.getSharedPreferences(
				Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		long lastTime = mSharedPreferences.getLong(
				Config.VERSION_CHECK_TIME_KEY, 0);
		long currentTime = System.currentTimeMillis();
		// A stored time of 0 means no check has ever run.
		if (lastTime == 0) {
			// The time is saved before the request starts, so a failed or slow check still counts
			// for the day and is not retried until another day.
			editor.putLong(Config.VERSION_CHECK_TIME_KEY, currentTime);
			editor.commit();
			check();
		} else {
			// If lastTime and currentTime fall on the same day according to Util.isTheSameDay,
			// nothing happens until a later launch.
			if (!Util.isTheSameDay(lastTime, currentTime)) {
				editor.putLong(Config.VERSION_CHECK_TIME_KEY, currentTime);
				editor.commit();
				check();
			}
		}

	}

	private void check() {
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					mContext.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			// The installed versionCode is sent so the server can decide whether a newer build
			// exists.
			int versioncode = packageInfo.versionCode;
			JSONObject params = new JSONObject();
			params.put("versioncode", versioncode);
			VersionCheckAction versionCheckAction = new VersionCheckAction(mContext,
					mHandler);
			versionCheckAction.startRequest(params);
			versionCheckAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
				@Override
				public void loadFinished(Map<String, Object> map) {
					// A missing "pushdata" entry means no update is available; the
					// VERSION_HASNEW_KEY flag records the result for other screens to read.
					VersionEntity mVersionEntity = (VersionEntity) map.get("pushdata");
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					if (mVersionEntity == null) {
						editor.putBoolean(Config.VERSION_HASNEW_KEY, false);
						editor.commit();
					} else {
						editor.putBoolean(Config.VERSION_HASNEW_KEY, true);
						editor.commit();
						String versionname = mVersionEntity.getVersionname();
						String url = mVersionEntity.getUrl();
						String content = mVersionEntity.getContent();
						createDialog(content, url, versionname);
					}
				}

				@Override
				public void loadFailed(String errMessage, HttpResponse rep) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createDialog(String content, final String url, String versionname) {
		final CustomDialog dialog = new CustomDialog(mContext, R.style.CustomDialogTheme);
		dialog.showInfo("检测到新版本V" + versionname, content, "前往下载", "以后再说");
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW on the download URL lets the system pick an app, such as a browser,
				// to open it.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				dialog.dismiss();
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private void setupTodayPostNumAction(){
		// The action is built with the mHandler value held at this moment, before the field is
		// replaced two lines below.
		mAction = new TodayPostNumAction(mContext, mHandler);
		mTimer = new Timer();
		// TimerTask.run executes on the Timer's own thread; posting a message moves the request
		// onto the thread that created this Handler, which is the UI thread during setup.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
                if (msg.what == 1) {
                	mAction.startRequest(null);
                }
			}
		};
		mTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
                message.what = 1;
                // With a start delay of 0 in the schedule call, the first request goes out right
                // away, and later ones follow at the fixed period.
                mHandler.sendMessage(message);
			}
		};
		// refresh today's post count every 30 minutes
		mTimer.schedule(mTask, 0, 1800000);
	}

		
	/**
	 * Reacts to the "theme_broadcast" sent by initShadow and by any other sender, re-reading the
	 * saved skin each time.
	 */
	class ThemeChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("theme_broadcast".equals(action)) {
				theme = mSkinSettingManager.getSkinFromPref();
				if (R.style.DayTheme == theme) {
					// Day theme gets a fully transparent drawable (alpha 0), so the overlay shows
					// nothing.
					shadow.setImageDrawable(new ColorDrawable(0x00ffffff));
				} else if (R.style.NightTheme == theme) {
					// Night theme gets a partly transparent black drawable that dims everything
					// under the shadow view. Any other theme value leaves the current drawable
					// unchanged.
					shadow.setImageDrawable(new ColorDrawable(0x71000000));
				}
			}
		}
	}
}
