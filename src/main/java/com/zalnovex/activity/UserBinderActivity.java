/*
 * Links an existing forum account to a SinaWeibo or QQ identity passed in the intent extras.
 * login() checks the entered name and password and sends a login request through UserLoginAction.
 * Only when that request finishes does bind() send a second request through UserBinderAction,
 * carrying the stored account and the third-party id and name. Both actions share mHandler and
 * mProgressDialog: the handler shows the dialog when an action reports message 1001, and the
 * listeners dismiss it on failure or on the final binding reply.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovex.action.UserBinderAction;
import com.zalnovex.action.UserLoginAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.MD5;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.widget.CustomToast;
import com.nordeto.R;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBinderActivity extends BaseActivity {

	@ViewInject(id = R.id.title)
	private TextView mTitle;

	@ViewInject(id = R.id.username)
	private EditText mNameEdt;

	@ViewInject(id = R.id.password)
	private EditText mPasswordEdt;

	@ViewInject(id = R.id.binder_btn)
	private Button mBindBtn;

	@ViewInject(id = R.id.regist)
	private TextView mRegistTextView;

	/**
	 * Filled by verifyNull() from the edit fields and read by login() straight after, so they hold
	 * the last submitted values.
	 */
	private String username;
	private String password;

	/**
	 * Only "SinaWeibo" selects the Weibo extras, title and bind URL; any other value, including
	 * null when "plat" is missing, takes the QQ branch in bind().
	 */
	private String platName;

	private UserLoginAction mAction;
	private UserBinderAction mBinderAction;
	/**
	 * Copied from the extras, these stay null when the matching keys are absent and are then sent
	 * as null in the bind request.
	 */
	private String binderId;
	private String binderName;

	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_userbinder);

		Bundle params = getIntent().getExtras();
		if (params != null && params.containsKey("plat")) {
			platName = params.getString("plat");
			String title;
			if ("SinaWeibo".equals(platName)) {
				title = getString(R.string.LABEL_BINDER_TITLE,
						"新浪微博");
				if(params.containsKey("weiboId")){
					binderId = params.getString("weiboId");
				}
				if(params.containsKey("weiboName")){
					binderName = params.getString("weiboName");
				}
			} else {
				title = getString(R.string.LABEL_BINDER_TITLE, "QQ");
				if(params.containsKey("qqId")){
					binderId = params.getString("qqId");
				}
				if(params.containsKey("qqName")){
					binderName = params.getString("qqName");
				}
			}
			mTitle.setText(title);
		}

		// The handler must exist before setupAction() because both actions are built with the
		// current mHandler reference; the dialog is also created first since the handler and
		// listeners call it.
		setupHandler();
		setupProgressDialog();
		setupAction();
		setupViewListener();
	}

	@SuppressLint("HandlerLeak")
	private void setupHandler() {
		// Only message 1001 is handled, by showing the dialog; dismissal is left to the action
		// listeners.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// request started
				case 1001:
					mProgressDialog.show();
					break;

				default:
					break;
				}
			}
		};
	}

	private ProgressDialog mProgressDialog;

	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在绑定中，请稍候……");
		mProgressDialog.setCancelable(true);
	}

	private void setupViewListener() {
		mBindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		mRegistTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the binding data on to registration; the id and name always go under the
				// weiboId and weiboName keys, and platName tells the platforms apart.
				Bundle bundle = new Bundle();
				bundle.putBoolean("isBinder", true);
				bundle.putString("weiboId", binderId);
				bundle.putString("weiboName", binderName);
				bundle.putString("platName", platName);
				Util.go2Activity(mContext, UserRegistActivity.class, bundle);
			}
		});
	}

	private void setupAction() {
		mAction = new UserLoginAction(mContext, mHandler);
		// The login reply map is not read; success chains straight into bind(), so the dialog
		// stays up until the binding reply arrives.
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				bind();
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				if (!Util.isEmptyString(errMessage)) {
					CustomToast.showText(errMessage);
				}
			}
		});

		mBinderAction = new UserBinderAction(mContext, mHandler);
		mBinderAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				// A ret of 0 means bound; every other code, including 101, 102 and -1, only shows
				// the server text.
				int ret = (Integer) map.get("ret");
				String text = (String) map.get("text");
				mProgressDialog.dismiss();
				switch (ret) {
				case 0:
					CustomToast.showText("绑定成功");
					// Any existing login screen is finished, and a new one is started with the
					// returned username and the auth value as its password. Then the account
					// management screen and this one are closed.
					Bundle bundle = new Bundle();
					bundle.putBoolean("isBinder", true);
					bundle.putString("username",
							map.get("username").toString());
					bundle.putString("password",
							map.get("auth").toString());
					AppManager.getAppManager().finishActivity(
							UserLoginActivity.class);
					Util.go2Activity(mContext, UserLoginActivity.class, bundle);
					AppManager.getAppManager().finishActivity(
							UserManagerActivity.class);
					AppManager.getAppManager().finishActivity(
							UserBinderActivity.class);
					break;
				case 101:
					CustomToast.showText(text);
					break;
				case 102:
					CustomToast.showText(text);
					break;
				case -1:
					CustomToast.showText(text);
					break;
				default:
					CustomToast.showText(text);
					break;
				}
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				if (!Util.isEmptyString(errMessage)) {
					CustomToast.showText(errMessage);
				}
			}
		});
	}

	/**
	 * Takes the account from UserTableEntity.checkLogin rather than from the login reply. Adds the
	 * xzkey and randomStr pair from Util.getXiziKeyParams and picks the URL code by platform: 4097
	 * for SinaWeibo, 4096 otherwise. Any exception is printed and the request is skipped.
	 */
	private void bind() {
		try {
			JSONObject params = new JSONObject();
			HashMap<String, String> paramsMap = Util.getXiziKeyParams();
			mLoginUserEntity = UserTableEntity.checkLogin(mContext);
			params.put("username", mLoginUserEntity.getUsername());
			params.put("uid", mLoginUserEntity.getUid());
			params.put("weiboid", binderId);
			params.put("weiboname", binderName);
			params.put("xzkey", paramsMap.get("xzkey"));
			params.put("randomStr", paramsMap.get("randomStr"));

			if ("SinaWeibo".equals(platName)) {
				mBinderAction
						.setUrl(4097);
			} else {
				mBinderAction.setUrl(4096);
			}

			mBinderAction.startRequest(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only after verifyNull() passes, and sends the password as its MD5 code. httpbrown joins
	 * model and release, e.g. model "X1" on release "9" gives "X1,Android9".
	 */
	public void login() {
		if (verifyNull()) {
			mProgressDialog.show();
			JSONObject params = new JSONObject();
			try {
				HashMap<String, String> paramsMap = Util.getXiziKeyParams();
				MD5 md5 = new MD5();
				params.put("username", username);
				params.put("password", md5.getCode(password));
				params.put("loginip", Util.getIpAddress());
				params.put("httpbrown", Build.MODEL + ",Android"
						+ Build.VERSION.RELEASE);
				params.put("type",
						1);
				params.put("xzkey", paramsMap.get("xzkey"));
				params.put("randomStr", paramsMap.get("randomStr"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mAction.startRequest(params);
		}
	}

	/**
	 * The username is checked first, so an empty name shows only its own toast even if the
	 * password is also empty. Returns true only when both values are non-empty by
	 * Util.isEmptyString.
	 */
	public boolean verifyNull() {
		boolean noNull = false;
		username = mNameEdt.getText().toString();
		password = mPasswordEdt.getText().toString();
		if (Util.isEmptyString(username)) {
			CustomToast.showText("用户名不能为空");
		} else {
			if (Util.isEmptyString(password)) {
				CustomToast.showText("密码不能为空");
			} else {
				noNull = true;
			}
		}
		return noNull;
	}

	@Override
	protected void load() {
	}
}
