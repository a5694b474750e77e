/*
 * Signs a user in, either with a typed username and password or through QQ (QZone) and Sina Weibo
 * authorization. Password logins build a JSON body in login and send it through mAction; on
 * success the activity returns RESULT_OK and finishes. Third-party logins start in the button
 * handlers and arrive in the PlatformActionListener callbacks. Those callbacks post to mHandler,
 * and handleMessage passes the user id and name to onDealWeibo or onDealQQ, which send them
 * through mBinderAction. The binder result either logs in with returned credentials via login(0)
 * or opens UserBinderActivity, using the platform id and name that the onDeal methods kept in
 * fields.
 */
package com.zalnovex.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.zalnovex.action.UserBinderAction;
import com.zalnovex.action.UserLoginAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.MD5;
import com.zalnovex.common.Util;
import com.zalnovex.widget.CustomToast;
import com.nordeto.R;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements Handler.Callback, PlatformActionListener{
	/**
	 * Message codes for mHandler; the platform callbacks send AUTH_COMPLETE, AUTH_ERROR and
	 * AUTH_CANCEL, and handleMessage treats USERID_FOUND the same way as AUTH_COMPLETE.
	 */
	private static final int MSG_USERID_FOUND = 1;
    private static final int MSG_AUTH_CANCEL = 2;
    private static final int MSG_AUTH_ERROR= 3;
    private static final int MSG_AUTH_COMPLETE = 4;
    
    
	@ViewInject(id = R.id.username)
	private EditText mUsernameEdt;
	@ViewInject(id = R.id.password)
	private EditText mPasswordEdt;
	@ViewInject(id = R.id.regist)
	private TextView mRegistTextView;
	@ViewInject(id = R.id.forget_password)
	private TextView mForgetTextView;
	/**
	 * mProgressDialog covers password and binder-triggered logins and is closed by mAction's
	 * listener; the QQ and Weibo dialogs cover authorization and are closed only through
	 * dismissProgressDialog.
	 */
	private ProgressDialog mProgressDialog;
	private ProgressDialog mQQProgressDialog;
	private ProgressDialog mWeiboProgressDialog;
	
	private UserLoginAction mAction;
	private UserBinderAction mBinderAction;
	
	private QZone mQZone;
	private SinaWeibo mSinaWeibo;
	/**
	 * Set by onDealWeibo and onDealQQ from the authorization result, then read by the binder
	 * listener when code 102 forwards them to UserBinderActivity; currentPlatName selects which
	 * pair is sent.
	 */
	private String weiboId;
	private String weiboName;
	private String qqId;
	private String qqName;
	private String currentPlatName;
	
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_userlogin);
		// The handler is created before setupAction because both actions are constructed with it,
		// and before setupNewRegister, which may start a request at once.
		mHandler = new Handler(this);
		setupProgressDialog();
		setupAction();
		setupViewListener();
		setupNewRegister();
	}
	
	/**
	 * Called from onResume, so the SDK and both platform objects are rebuilt on every resume; the
	 * QQ and Weibo buttons rely on these fields being set by then.
	 */
	private void setupShareSDK(){
        ShareSDK.initSDK(this);
        /*QQ手机*/
        mQZone = new QZone(mContext);
        /*新浪微博手机*/
        mSinaWeibo = new SinaWeibo(mContext);
    }
	
	/**
	 * When started after registration or binding, fills the fields from the extras and logs in
	 * straight away. "isRegist" uses type 1, so the plain password is hashed; "isBinder" uses type
	 * 0, so the password extra is sent unchanged. If both keys are present, two login requests are
	 * started.
	 */
	private void setupNewRegister(){
		Bundle params = getIntent().getExtras();
		if(params != null){
			/*新用户注册*/
			if(params.containsKey("isRegist")){
				if(params.containsKey("username")){
					mUsernameEdt.setText(params.getString("username"));
				}
				if(params.containsKey("password")){
					mPasswordEdt.setText(params.getString("password"));
				}
				login(1);
			}
			/*绑定用户注册*/
			if(params.containsKey("isBinder")){
				if(params.containsKey("username")){
					mUsernameEdt.setText(params.getString("username"));
				}
				if(params.containsKey("password")){
					mPasswordEdt.setText(params.getString("password"));
				}
				login(0);
			}
		}
	}
	
	private void setupProgressDialog(){
		mProgressDialog = new ProgressDialog(mContext);
		mQQProgressDialog = new ProgressDialog(mContext);
		mWeiboProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在登录中，请稍候……");
		mQQProgressDialog.setMessage("正在请求QQ服务器……");
		mWeiboProgressDialog.setMessage("正在请求SinaWeibo服务器……");
		// Only the password-login dialog is non-cancelable; the QQ and Weibo dialogs keep the
		// default and can be closed by the user.
		mProgressDialog.setCancelable(false);
	}
	
	private void setupAction() {
		mAction = new UserLoginAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> data) {
				/*关闭正在等待框*/
				mProgressDialog.dismiss();
				/*成功直接返回，不需要提示信息*/
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void loadFailed(String errorMessage, HttpResponse response) {
				/*关闭正在等待框*/
				mProgressDialog.dismiss();
				if (!Util.isEmptyString(errorMessage)) {
					CustomToast.showText(errorMessage);
				}
			}
		});
		
		mBinderAction = new UserBinderAction(mContext, mHandler);
		// The binder listener reads "ret" and "text" from the result. Codes -1, 101 and unknown
		// codes only show the text. Code 0 fills the fields with the returned username and auth
		// value and logs in with type 0. Code 102 opens UserBinderActivity with the platform id
		// and name.
		mBinderAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> data) {
				/*关闭正在等待框*/
				dismissProgressDialog();
				// ret is unboxed from the map, so the result must hold an Integer under "ret".
				int ret = (Integer) data.get("ret");
				String text = (String) data.get("text");
				switch(ret){
					case -1 :
						CustomToast.showText(text);
						break;
					case 0 :
						/*注册用户用来登录的*/
						CustomToast.showText(text);
						mUsernameEdt.setText(data.get("username").toString());
						// The auth value stands in as the password and is sent unhashed by
						// login(0).
						mPasswordEdt.setText(data.get("auth").toString());
						login(0);
						/*继续执行下一分支，再次显示提示信息*/
					case 101 :
						CustomToast.showText(text);
						break;
					case 102 : 
						Bundle params = new Bundle();
						// Any platform name other than "SinaWeibo" is treated as QQ, so the QQ id
						// and name are forwarded.
						if("SinaWeibo".equals(currentPlatName)){
							params.putString("weiboName", weiboName);
							params.putString("weiboId", weiboId);
						}else{
							params.putString("qqId", qqId);
							params.putString("qqName", qqName);
						}
						params.putString("plat", currentPlatName);
						Util.go2Activity(mContext, UserBinderActivity.class, params);
						CustomToast.showText(text);
						break;
					default :
						CustomToast.showText(text);
						break;
				}
				
			}

			@Override
			public void loadFailed(String errorMessage, HttpResponse response) {
				if (!Util.isEmptyString(errorMessage)) {
					CustomToast.showText(errorMessage);
				}
			}
		});
	}
	
	private void setupViewListener(){
		mRegistTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.go2Activity(mContext, UserRegistActivity.class, null);
			}
		});
		
		mForgetTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.go2ActivityForResult(mContext, UserForgetActivity.class, null, 100);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setupShareSDK();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}

	@Override
	protected void load() {

	}
	
	/**登录按钮单击事件*/
	public void loginBtnClick(View view){
		login(1);
	}
	
	/**QQ、新浪微博登录按钮单击事件：授权并取用户信息，结果经onComplete交给handleMessage*/
	public void qqLoginBtnClick(View view){
		mQQProgressDialog.show();
		mQZone.setPlatformActionListener(this);
		mQZone.showUser(null);
	}

	/**
	 * Same flow as the QQ button, with the Weibo dialog and platform; the result reaches
	 * onDealWeibo because handleMessage checks the "plat" name.
	 */
	public void weiboLoginBtnClick(View view){
		mWeiboProgressDialog.show();
		mSinaWeibo.setPlatformActionListener(this);
		mSinaWeibo.showUser(null);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		res.put("plat", platform.getName());
		res.put("id", platform.getDb().getUserId()); // QZone的用户信息不含id
		mHandler.obtainMessage(MSG_AUTH_COMPLETE, res).sendToTarget();
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		mHandler.sendEmptyMessage(MSG_AUTH_ERROR);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		mHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
	}

	/**登录方法*/
	public void login(int loginType){
		String userName = mUsernameEdt.getText().toString();
		String password = mPasswordEdt.getText().toString();
		if(Util.isEmptyString(userName) || Util.isEmptyString(password)){
			CustomToast.showText("用户名或密码不能为空");
		}else{
			mProgressDialog.show();
			JSONObject params = new JSONObject();
			try {
				// xzkey and randomStr come from Util.getXiziKeyParams and go with every request in
				// this activity.
				Map<String, String> map = Util.getXiziKeyParams();
				MD5 md5 = new MD5();
				params.put("username", userName);
				/*如果是注册用户，则需要加密，否则则直接传递加密值*/
				if(loginType == 1){
					params.put("password", md5.getCode(password));
				}else{
					params.put("password", password);
				}
				
				params.put("loginip", Util.getIpAddress());
				// No space is inserted, so model M on release 9 gives "M,Android9".
				params.put("httpbrown", Build.MODEL + ",Android" + Build.VERSION.RELEASE);
				params.put("type", loginType);
				params.put("xzkey", map.get("xzkey"));
				params.put("randomStr", map.get("randomStr"));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				/*对MD5 的异常捕获*/
				e.printStackTrace();
			}
			mAction.startRequest(params);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, so a tap outside the focused EditText hides the keyboard;
		// the event is always passed on to super, so views still receive it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isShouldHideInput(view, ev)) {
                hideSoftInput(view.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case MSG_AUTH_COMPLETE: {
				// dismissProgressDialog closes only the QQ and Weibo dialogs, leaving
				// mProgressDialog to the binder-triggered login.
				dismissProgressDialog();
				CustomToast.showText("授权成功，请稍候……");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String plat = (String) result.get("plat");
				if("SinaWeibo".equals(plat)){
					onDealWeibo(result);
				}else{
					onDealQQ(result);
				}
				
			}break;
			case MSG_AUTH_ERROR: {
				dismissProgressDialog();
				// Removing both accounts drops any stored authorization, so the next button press
				// authorizes again instead of reusing it.
				mSinaWeibo.removeAccount();
				mQZone.removeAccount();
                CustomToast.showText("授权操作遇到错误");
            }break;
			case MSG_AUTH_CANCEL: {
				dismissProgressDialog();
				mSinaWeibo.removeAccount();
				mQZone.removeAccount();
				CustomToast.showText("授权操作已取消");
			}break;
			case MSG_USERID_FOUND: {
				dismissProgressDialog();
				CustomToast.showText("正在跳转登录操作…");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String plat = (String) result.get("plat");
				if("SinaWeibo".equals(plat)){
					onDealWeibo(result);
				}else{
					onDealQQ(result);
				}
				
			}break;
		}
		// Returning false lets the Handler run its own handleMessage as well, per the
		// Handler.Callback contract.
		return false;
	}
	
	/**
	 * Checks isShowing first, so each dialog is dismissed only if it is up; mProgressDialog is
	 * never touched here.
	 */
	public void dismissProgressDialog(){
		if(mWeiboProgressDialog.isShowing()){
			mWeiboProgressDialog.dismiss();
		}
		
		if(mQQProgressDialog.isShowing()){
			mQQProgressDialog.dismiss();
		}
	}
	
	private void onDealWeibo(HashMap<String, Object> result){
		try {
			// String.valueOf turns a missing id into the text "null", whereas onDealQQ casts and
			// would keep null.
			weiboId = String.valueOf(result.get("id")); 
			weiboName = (String) result.get("name");
			currentPlatName = (String) result.get("plat");
			Map<String, String> map = Util.getXiziKeyParams();
			/*登录前准备*/
			JSONObject params = new JSONObject();
			// The binder request sends an empty username and uid 0 with the platform id and name.
			// Weibo and QQ share the "weiboid" and "weiboname" keys and differ only in the URL
			// code set below.
			params.put("username", "");
			params.put("uid", 0);
			params.put("weiboid", weiboId);
			params.put("weiboname", weiboName);
			params.put("xzkey", map.get("xzkey"));
			params.put("randomStr", map.get("randomStr"));
			mBinderAction.setUrl(4097);
			mBinderAction.startRequest(params);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onDealQQ(HashMap<String, Object> map){
		try {
			// The QQ id is the one added in onComplete from the platform database, and the display
			// name comes from "nickname" rather than "name".
			qqId = (String) map.get("id"); 
			qqName = (String) map.get("nickname");
			currentPlatName = (String) map.get("plat");
			
			Map<String, String> paramsMap = Util.getXiziKeyParams();
			/*登录前准备*/
			JSONObject params = new JSONObject();
			params.put("username", "");
			params.put("uid", 0);
			params.put("weiboid", qqId);
			params.put("weiboname", qqName);
			params.put("xzkey", paramsMap.get("xzkey"));
			params.put("randomStr", paramsMap.get("randomStr"));
			mBinderAction.setUrl(4096);
			mBinderAction.startRequest(params);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the focused view is an EditText and the touch lies strictly outside
	 * its on-screen rectangle. Example: an EditText at (20, 100) sized 200 by 50 spans x 20 to 220
	 * and y 100 to 150. A touch at (300, 120) is outside, so the keyboard is hidden. A touch at
	 * (20, 120), on the edge, also counts as outside.
	 */
	private  boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }
	
	private  void hideSoftInput(IBinder token) {
        // A null token, which getWindowToken gives when the view is not attached to a window, is
        // skipped.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
