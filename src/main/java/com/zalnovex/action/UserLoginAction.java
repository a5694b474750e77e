/*
 * Logs a user in and saves the returned cookies. It marks the account as the only logged-in row in
 * the local user table, runs the returned sync script in a hidden WebView, and then fetches the
 * user's profile after a delay. The chain is startRequest, then onSuccess, then mRunnable (posted
 * on mHandler after 5000 ms), then UserInfoAction.startRequest. That action's listener reports
 * this action's final loadFinished or loadFailed. mUid and mText carry the login result from the
 * HTTP callback to the delayed runnable.
 */
package com.zalnovex.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.CookieUtil;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.widget.CustomToast;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginAction extends BaseAction {

	private String mUsername = null;

	private String mPassword = null;

	private String mLoginip = null;

	private String mHttpbrown = null;

	private int type = 0;

	private UserInfoAction mUserInfoAction = null;

	private WebView mWebView;

	private String xzkey;

	private String randomStr;

	private String mText;
	
	private long mUid;

	public UserLoginAction(Context context, Handler handler) {
		super(context, handler);
		this.mUrl = "https://my.community.example/index.php?r=apiauth/login";
		// Constructing a WebView requires the UI thread, so this action must be created on it.
		setupUserInfoAction();
		setupWebview(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebview(Context context) {
		mWebView = new WebView(context);
		// JavaScript is enabled so the sync script sent back by the server can execute when
		// loaded.
		mWebView.getSettings().setJavaScriptEnabled(true);
	}

	private void setupUserInfoAction() {
		mUserInfoAction = new UserInfoAction(mContext, mHandler);
		mUserInfoAction
				.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
					@Override
					public void loadFinished(Map<String, Object> data) {
						// Profile success is reported with a null map, so login listeners get only
						// the signal, no data. Profile failure becomes a fixed retry message.
						UserLoginAction.this.loadFinished(null);
					}
					
					@Override
					public void loadFailed(String errString, HttpResponse rep) {
						UserLoginAction.this.loadFailed("发生了异常，请重试", null);
					}
				});
	}

	@Override
	public void startRequest(JSONObject params) {
		// A missing key stops the copy at that key, and later fields keep their old values, which
		// are still posted; a null params throws NullPointerException.
		try {
			mUsername = params.getString("username");
			mPassword = params.getString("password");
			mLoginip = params.getString("loginip");
			mHttpbrown = params.getString("httpbrown");
			type = params.getInt("type");
			xzkey = params.getString("xzkey");
			randomStr = params.getString("randomStr");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AjaxParams param = new AjaxParams();
		param.put("username", mUsername);
		param.put("password", mPassword);
		param.put("loginip", mLoginip);
		param.put("httpbrown", mHttpbrown);
		param.put("type", String.valueOf(type));
		param.put("xzkey", xzkey);
		param.put("random", randomStr);

		mHttpRequest = new FinalHttp();
		// Requests give up after 30000 ms and then arrive in onFailure.
		mHttpRequest.configTimeout(30000);
		mHttpRequest.post(mUrl, param, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject object = new JSONObject(t);
					int ret = object.getInt("ret");
					mText = object.getString("text");

					if (ret == 0) {
						JSONObject object_data = object.getJSONObject("data");
						mUid = object_data.getLong("uid");
						String username = object_data.getString("username");
						String password = object_data.getString("password");
						String bbscookiename = object_data
								.getString("bbscookiename");
						String bbscookievalue = object_data
								.getString("bbscookievalue");
						String bbscookiedomain = object_data
								.getString("bbscookiedomain");
						String mycookiename = object_data
								.getString("mycookiename");
						String mycookievalue = object_data
								.getString("mycookievalue");
						String mycookiedomain = object_data
								.getString("mycookiedomain");

						String syncScript = object_data.getString("synScript");

						CookieUtil cookieUtil = new CookieUtil(mContext);
						cookieUtil.saveBBSCookie(bbscookiename, bbscookievalue,
								bbscookiedomain);
						cookieUtil.saveMyCookie(mycookiename, mycookievalue,
								mycookiedomain);

						FinalDb fd = DataBaseUtil.getFinalDB(mContext);

						List<UserTableEntity> find = fd.findAllByWhere(
								UserTableEntity.class, "isLogin=1");

						// Every row flagged isLogin is cleared first, so after this branch exactly
						// one row, the one saved below, is marked logged in.
						for (int i = 0; i < find.size(); i++) {
							UserTableEntity userTableEntity = find.get(i);
							userTableEntity.setLogin(false);

							fd.update(userTableEntity, "uid="
									+ userTableEntity.getUid());
						}

						// quotes in the username are doubled so the SQL literal stays intact
						String usernameWhere = "username = \"" + username.replace("\"", "\"\"") + "\"";
						
						// An existing row for this username is updated in place with the new uid
						// and password; otherwise a new row is saved. The update matches by
						// username, so every row with that name is changed.
						List<UserTableEntity> isExitUserEntityList = fd
								.findAllByWhere(UserTableEntity.class, usernameWhere);

						if (isExitUserEntityList.size() > 0) {
							UserTableEntity isExitUserEntity = isExitUserEntityList
									.get(0);
							isExitUserEntity.setUid(mUid);
							isExitUserEntity.setUsername(username);
							isExitUserEntity.setPassword(password);
							isExitUserEntity.setLogin(true);

							fd.update(isExitUserEntity, "username='" + username.replace("'", "''") + "'");

						} else {
							UserTableEntity newUserTableEntity = new UserTableEntity();
							newUserTableEntity.setUid(mUid);
							newUserTableEntity.setUsername(username);
							newUserTableEntity.setPassword(password);
							newUserTableEntity.setLogin(true);

							fd.save(newUserTableEntity);
						}
						
						// The script is loaded as HTML with a null base URL and runs inside the
						// hidden WebView created in the constructor.
						mWebView.loadDataWithBaseURL(null,
								syncScript, "text/html", "utf-8",
								null);

						// The profile request starts only after 5000 ms on mHandler, so this
						// action's loadFinished arrives at least that long after the login reply.
						mHandler.postDelayed(mRunnable, 5000);
					} else {
						// A non-zero ret reports the server's text field as the failure message.
						if (object.has("text")) {
							String text = (String) object.get("text");
							loadFailed(text, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(null, null);
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				loadFailed(null, null);
			}
		});
	}

	/**
	 * Reads mUid and mText set by onSuccess, starts the profile request for that uid and shows the
	 * login text as a toast.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				JSONObject params = new JSONObject();
				params.put("uid", mUid);
				mUserInfoAction.startRequest(params);
				CustomToast.showText(mText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

}
