/*
 * Runs a registration screen that collects username, password (twice), phone, an SMS code and
 * gender, checks each field when focus leaves it or its text changes, and posts the form through
 * mAction. Username and phone are also checked on the server while the user types, and those
 * results, together with a 180-second CountDownTimer, move the identify button between three modes
 * held in IdentifyBtnMode. Pressing register runs verifyNull, which fills the shared string
 * fields, and then onDealParams, which builds an AES-encrypted, MD5-signed payload from them.
 * After a successful registration, a screen opened with isBinder sends a second request through
 * mBinderAction before doAfterSuccess opens UserLoginActivity with the new credentials and closes
 * this screen.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovex.action.IdentifyCodeAction;
import com.zalnovex.action.UserBinderAction;
import com.zalnovex.action.UserCheckPhoneAction;
import com.zalnovex.action.UserCheckUsernameAction;
import com.zalnovex.action.UserRegistAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.AesUtil;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.MD5;
import com.zalnovex.common.Util;
import com.zalnovex.widget.CustomDialog;
import com.zalnovex.widget.CustomDialogOneBtn;
import com.zalnovex.widget.CustomToast;
import com.nordeto.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistActivity extends BaseActivity {
	
	/**
	 * Sends the registration request; its listener chooses what happens next from the integer
	 * statusCode in the result map.
	 */
	private UserRegistAction mAction;
	/**
	 * Used only after a successful registration when isBinder is true, to link the external
	 * account given in the extras.
	 */
	private UserBinderAction mBinderAction;
	/**
	 * Limits how often a code can be requested; started by setIdentityBtnDisableAndTimer and
	 * cancelled in onDestroy.
	 */
	private CountDownTimer mCountDownTimer;
	private UserCheckPhoneAction mUserCheckPhoneAction;
	private UserCheckUsernameAction mUsernameAction;
	private IdentifyCodeAction mIdentifyCodeAction;
	private ProgressDialog mProgressDialog;
	private AesUtil mAesUtil;
	private Animation mShakeAnim;
	
	@ViewInject(id = R.id.scrollview)
	ScrollView mScrollView;
	@ViewInject(id = R.id.usernamelayout)
	private RelativeLayout mUsernameLayout;
	@ViewInject(id = R.id.passwordlayout)
	private RelativeLayout mPasswordLayout;
	@ViewInject(id = R.id.confirm_passwordlayout)
	private RelativeLayout mConfirmPwdLayout;
	@ViewInject(id = R.id.edt_tellayout)
	private RelativeLayout mPhoneLayout;
	@ViewInject(id = R.id.identifylayout)
	private RelativeLayout mIdentifyLayout;
	@ViewInject(id = R.id.wraninglayout)
	private RelativeLayout mErrorLayout;
	@ViewInject(id = R.id.btn_identify)
	private Button mIdentifyBtn;
	@ViewInject(id = R.id.regist_btn)
	private Button mRegistBtn;
	@ViewInject(id = R.id.edt_username)
	private EditText mUsernameEdt;
	@ViewInject(id = R.id.edt_password)
	private EditText mPasswordEdt;
	@ViewInject(id = R.id.edt_confirm_password)
	private EditText mConfirmPasswordEdt;
	@ViewInject(id = R.id.edt_tel)
	private EditText mPhoneEdt;
	@ViewInject(id = R.id.edt_identify)
	private EditText mIdentifyEdt;
	@ViewInject(id = R.id.username_progress)
	private ProgressBar mUsernameProgressBar;
	@ViewInject(id = R.id.checkphone_progress)
	private ProgressBar mPhoneProgressBar;
	@ViewInject(id = R.id.identify_ic)
	private ImageView mIdentifyEdtView;
	@ViewInject(id = R.id.error_msg)
	private TextView mErrorText;
	@ViewInject(id = R.id.radiogroup_gender)
	private RadioGroup mGenderRg;
	
	/**
	 * These three fields are read from the extras only when an isBinder key is present, and they
	 * are sent only by the binding request.
	 */
	private String weiboId;
	private String weiboName;
	private String platName;
	/**
	 * username, phone and password are refreshed from the inputs by the listeners and by
	 * verifyNull, and onDealParams and doAfterSuccess read them from here.
	 */
	private String username;
	private String phone;
	private String identifyCode;
	private String password;
	private String confirmPassword;
	private boolean isBinder;

	/**
	 * DISABLE means there is no usable phone number, CLICKABLE means the phone check passed, and
	 * COUNTDOWN means the timer is running. setIdentityBtnAble and setIdentifyBtnDisable change
	 * the button only when the mode already matches, so callers must set the mode first.
	 */
	private final int IDENTIFYBTN_MODE_DISABLE = 0X3E8; 
	private final int IDENTIFYBTN_MODE_CLICKABLE = 0X3E9; //按钮可点
	private final int IDENTIFYBTN_MODE_COUNTDOWN = 0X3EA; 
	private int IdentifyBtnMode = IDENTIFYBTN_MODE_DISABLE; 
	
	/**
	 * Takes randomCode only after the server confirms the SMS was sent. While it is empty, no code
	 * has been confirmed and both verifyNull and the code watcher treat the code as missing.
	 */
	private String mRandomIdentifyCode = "";
	/**
	 * The newest generated code, replaced on every identify click before the server answers.
	 */
	private String randomCode = "";
	/**
	 * Set to 1 for the male radio button and 2 for the female one; it defaults to 1 when the user
	 * makes no choice.
	 */
	private int gender = 1;

	@Override
	protected void setup(Bundle savedInstanceState) {

		setContentView(R.layout.activity_userregist);

		// Extras are optional. With none, isBinder stays false and the screen does a plain
		// registration.
		Bundle params = getIntent().getExtras();
		if(params != null){
			if(params.containsKey("isBinder")){
				isBinder = params.getBoolean("isBinder");
				if(params.containsKey("weiboId")){		
					weiboId = params.getString("weiboId");
				}
				if(params.containsKey("weiboName")){
					weiboName = params.getString("weiboName");
				}
				if(params.containsKey("platName")){
					platName = params.getString("platName");
				}
			}
		}

		setupProgressDialog();
		setupViewListener();
		setupCountTimer();
		setupAesUtil();
		setupAction();
		setupHandler();
		setupAnimation();
	}

	private void setupAnimation(){
		mShakeAnim = AnimationUtils.loadAnimation(mContext, R.anim.shake_x);
	}

	@SuppressLint("HandlerLeak")
	private void setupHandler(){
		// The countdown text comes through this handler because onTick posts message 4096 with the
		// remaining seconds. For example, 179 is shown as "(179)重新发送".
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 4096://倒计时，obj为剩余秒数
					mIdentifyBtn.setText("("+msg.obj+")" + "重新发送");
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void setupProgressDialog(){
		// The dialog can be cancelled by the user. Every listener outcome other than a successful
		// binding registration dismisses it.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在上传资料至服务器，请稍候……");
		mProgressDialog.setCancelable(true);
	}

	private void setupAction(){
		
		mAction = new UserRegistAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> dataMap) {
				
				int statusCode = (Integer) dataMap.get("statusCode");
				String text = (String) dataMap.get("text");
				switch (statusCode) {
				case -1://注册失败
					mProgressDialog.dismiss();
					CustomToast.showText(text);
					break;
				
				case 0://注册成功
					// For a binding registration the return skips doAfterSuccess and the progress
					// dialog stays up. It is closed only when the binder listener gets ret 0 and
					// calls doAfterSuccess.
					if(isBinder){
						try {
							// The binding request is signed with the xzkey and randomStr from
							// Util.getXiziKeyParams rather than with onDealParams, and uid is
							// always sent as 0.
							HashMap<String, String> paramsMap = Util.getXiziKeyParams();
							JSONObject params = new JSONObject();
							params.put("username", username);
							params.put("uid", 0);
							params.put("weiboid", weiboId);
							params.put("weiboname", weiboName);
							params.put("xzkey", paramsMap.get("xzkey"));
							params.put("randomStr", paramsMap.get("randomStr"));
							// The URL code depends only on platName: 4097 for "SinaWeibo" and 4096
							// for any other value, including null.
							if("SinaWeibo".equals(platName)){
								mBinderAction.setUrl(4097);
							}else{
								mBinderAction.setUrl(4096);
							}
							mBinderAction.startRequest(params);
						} catch (JSONException e) {
							e.printStackTrace();
						}catch (Exception e){
							e.printStackTrace();
						}
						return;
					}
					
					doAfterSuccess(text);
					break;

				// Codes 101 and 102, and any code not listed, all show the server's text in a
				// one-button dialog instead of a toast.
				case 101:
					
					mProgressDialog.dismiss();
					createWarnDialog(text);
					break;
					
				case 102:
					
					mProgressDialog.dismiss();
					createWarnDialog(text);
					break;
					
				default:
					mProgressDialog.dismiss();
					createWarnDialog(text);
					break;
				}
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				// An empty error message shows nothing, but the progress dialog is still
				// dismissed.
				if(!Util.isEmptyString(errMessage)){
					CustomToast.showText(errMessage);
				}		
			}
		});
		
		
		mIdentifyCodeAction = new IdentifyCodeAction(mContext, mHandler);
		mIdentifyCodeAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> dataMap) {
				// This action reports statusCode as a String. Only "1" promotes randomCode, so a
				// code whose SMS failed never matches in verifyNull.
				String statusCode = (String) dataMap.get("statusCode");
				if("1".equals(statusCode)){
					CustomToast.showText("验证码发送成功");
					mRandomIdentifyCode = randomCode;
				}else{
					CustomToast.showText(statusCode);
				}
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				if(!Util.isEmptyString(errMessage)){
					CustomToast.showText(errMessage);
				}
			}
		});

		mBinderAction = new UserBinderAction(mContext, mHandler);
		mBinderAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> dataMap) {
				int ret = (Integer) dataMap.get("ret");
				String text = (String) dataMap.get("text");
				switch (ret) {
				// Only ret 0 completes the flow. Ret 101 does nothing, and every other value shows
				// the server text while the screen stays open.
				case 0:
					CustomToast.showText("绑定成功");
					doAfterSuccess(text);
					break;
					
				case 101:
					break;
					
				case 102:
					CustomToast.showText(text);
					break;
					
				default:
					CustomToast.showText(text);
					break;
				}
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				if(!Util.isEmptyString(errMessage)){
					CustomToast.showText(errMessage);
				}
			}
		});
		
		mUserCheckPhoneAction = new UserCheckPhoneAction(mContext, mHandler);
		mUserCheckPhoneAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> dataMap) {
				mPhoneProgressBar.setVisibility(View.GONE);
				String status = (String) dataMap.get("status");
				// Status "1" means the number is free. The button is enabled only from DISABLE, so
				// a confirmation that arrives during a countdown does not cut the countdown short.
				if("1".equals(status)){
					if(IdentifyBtnMode == IDENTIFYBTN_MODE_DISABLE){
						IdentifyBtnMode = IDENTIFYBTN_MODE_CLICKABLE;
						setIdentityBtnAble();
					}
					mErrorLayout.setVisibility(View.GONE);
				}else{
					CustomToast.showText("该手机已被绑定过");
					setError(mPhoneLayout, "该手机已被绑定过");
				}
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				if(!Util.isEmptyString(errMessage)){
					CustomToast.showText(errMessage);
				}
			}
		});
		
		
		mUsernameAction = new UserCheckUsernameAction(mContext, mHandler);
		mUsernameAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> dataMap) {
				mUsernameProgressBar.setVisibility(View.GONE);
				String status = (String) dataMap.get("status");
				if("1".equals(status)){
					mErrorLayout.setVisibility(View.GONE);
				}else{
					CustomToast.showText(status);
					// The trimmed text drops the first and last characters of status. For example,
					// "[taken]" becomes "taken".
					setError(mUsernameLayout, status.substring(1,status.length()-1));
				}
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				if(!Util.isEmptyString(errMessage)){
					CustomToast.showText(errMessage);
				}
			}
		});
	}

	/**
	 * Posted by setError so that errors in the username or password rows scroll the form back to
	 * the top, where the error row is in view.
	 */
	private Runnable topRunnable = new Runnable() {
		
		@Override
		public void run() {
			mScrollView.scrollTo(0,0); 
		}
	};
	
	/**
	 * A username is rejected if it contains any of these strings. The check uses contains, so
	 * repeated entries only cost extra passes.
	 */
	private final String[] rgBannameArray = new String[]{"^", "&", "(", ")", "#", "@", "!", "+", "-", "/", "|", "\\", "&", " ", "'", "\"", "/", "*", ",", "<", ">", "\r", "\t", "\n", "#", "%", "?"};
	private void setupViewListener(){

		mUsernameEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try{
					if (hasFocus) {
						mErrorLayout.setVisibility(View.GONE);
					}else{
						username = mUsernameEdt.getText().toString();
						// Length is counted in GBK bytes, so the 4–10 limit counts each CJK
						// character as two. For example, "abcd" has 4 bytes and passes, while six
						// CJK characters have 12 bytes and fail.
						int usernameLength = username.getBytes("gbk").length;
						if (Util.isEmptyString(username)) {
							mErrorLayout.setVisibility(View.GONE);
						}else if(usernameLength < 4 || usernameLength > 10){
							// The edit field is passed here, not its layout, so setError shakes
							// the field and never schedules the scroll to top.
							setError(mUsernameEdt, "你输入的账户名格式不正确");
						}else{
							for(int i=0; i<rgBannameArray.length; i++){
								if(username.contains(rgBannameArray[i])){
									setError(mUsernameEdt, "你输入的账户名格式不正确");
									return;
								}
							}
							// The spinner is hidden only by loadFinished. A failed request leaves
							// it visible.
							mUsernameProgressBar.setVisibility(View.VISIBLE);
							JSONObject params = new JSONObject();
							params.put("username", username);
							mUsernameAction.startRequest(params);
						}
					}
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
		
		mPasswordEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				password = mPasswordEdt.getText().toString();
				if (!hasFocus) {
					if (Util.isEmptyString(password)) {
						mErrorLayout.setVisibility(View.GONE);
					} else if (password.length() < 6 || password.length() > 16) {
						setError(mPasswordLayout, "您输入的密码格式不正确");
					} else {
						mErrorLayout.setVisibility(View.GONE);
					}
				}
			}
		});
		
		mConfirmPasswordEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Both fields are re-read so the comparison uses the password as it is now, even
				// if it changed after its own focus loss.
				password = mPasswordEdt.getText().toString();
				confirmPassword = mConfirmPasswordEdt.getText().toString();
				if (!hasFocus) {
					if(Util.isEmptyString(confirmPassword)){
						mErrorLayout.setVisibility(View.GONE);
					}else if (!confirmPassword.equals(password)) {
							CustomToast.showText("您输入的两次密码不相同");
							setError(mConfirmPwdLayout, "您输入的两次密码不相同");
					} else {
						mErrorLayout.setVisibility(View.GONE);
					}
				}
			}
		});

		mIdentifyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phone = mPhoneEdt.getText().toString();
				// An invalid number puts the button back in DISABLE and sends nothing.
				if(Util.isMobileNO(phone)){
					IdentifyBtnMode = IDENTIFYBTN_MODE_COUNTDOWN;
					setIdentityBtnDisableAndTimer(); 
					
					// The six-digit code is made on the device and sent inside the SMS text. It
					// counts as valid only after the send result promotes it into
					// mRandomIdentifyCode.
					randomCode = Util.randomString("0123456789", 6);
					JSONObject params = new JSONObject();
					try {
						params.put("phone", phone);
						params.put("smsContent", "激活码:"+randomCode+"，欢迎注册西子湖畔社区账号。（非本人操作请忽略）");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mIdentifyCodeAction.startRequest(params);
				}else{
					IdentifyBtnMode = IDENTIFYBTN_MODE_DISABLE;
					setIdentifyBtnDisable();
				}
			}
		});

		mPhoneEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				phone = mPhoneEdt.getText().toString();
				// Each keystroke that leaves a valid number starts another check request. An
				// invalid number disables the button only from CLICKABLE, so a running countdown
				// keeps going.
				if(Util.isMobileNO(phone)){
					try{
						mPhoneProgressBar.setVisibility(View.VISIBLE);
						JSONObject params = new JSONObject();
						params.put("phone", phone);
						mUserCheckPhoneAction.startRequest(params);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}else{
					if(IdentifyBtnMode == IDENTIFYBTN_MODE_CLICKABLE){
						IdentifyBtnMode = IDENTIFYBTN_MODE_DISABLE;
						setIdentifyBtnDisable();
					}
					mErrorLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		mIdentifyEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				identifyCode = mIdentifyEdt.getText().toString();
				// The icon appears only after a code has been confirmed sent. It changes only when
				// exactly six characters are typed, so other lengths keep the last icon.
				if(!Util.isEmptyString(mRandomIdentifyCode)){
					mIdentifyEdtView.setVisibility(View.VISIBLE);
					if(identifyCode.length() == 6){
						if(mRandomIdentifyCode.equals(identifyCode)){
							mIdentifyEdtView.setImageResource(R.drawable.ic_edt_right);					
						}else{
							mIdentifyEdtView.setImageResource(R.drawable.ic_edt_error);
						}
					}
				}else{
					mIdentifyEdtView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		mGenderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.male:
					gender = 1;
					break;
					
				case R.id.female:
					gender = 2;
					break;

				default:
					break;
				}
			}
		});
		
		mRegistBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The if covers only the try statement below, so nothing is sent unless verifyNull
				// returns true.
				if(verifyNull())
				try{
					JSONObject params = onDealParams();
					
					mProgressDialog.show();
					mAction.startRequest(params);
					
				}catch(JSONException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Any open UserLoginActivity is finished before a new one is started with isRegist, username
	 * and password. The manager and binder screens and this one are then closed, and the toast
	 * uses the server text.
	 */
	private void doAfterSuccess(String text){
		mProgressDialog.dismiss();
		Bundle params = new Bundle();
		params.putBoolean("isRegist", true);
		params.putString("username", username);
		params.putString("password", password);
		AppManager.getAppManager().finishActivity(UserLoginActivity.class);
		Util.go2Activity(mContext, UserLoginActivity.class, params);
		AppManager.getAppManager().finishActivity(UserManagerActivity.class);
		AppManager.getAppManager().finishActivity(UserBinderActivity.class);
		finish();
		CustomToast.showText(text);
	}
	
	private void setupAesUtil(){
		try {
			// The key and IV are taken from string literals with getBytes. If construction throws,
			// mAesUtil stays null, onDealParams then throws, and the register click listener
			// catches that.
			mAesUtil = new AesUtil("YOUR_AES_KEY".getBytes(),"YOUR_AES_IV".getBytes(), Cipher.ENCRYPT_MODE);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	private void setupCountTimer(){
		
		// The timer runs 180000 ms and ticks every 1000 ms, so the label counts down from about
		// 179 to 0 once per second.
		mCountDownTimer = new CountDownTimer(180000L, 1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				mHandler.obtainMessage(4096, millisUntilFinished / 1000).sendToTarget();
			}

			@Override
			public void onFinish() {
				phone = mPhoneEdt.getText().toString();
				// The button becomes clickable again only if it is still in COUNTDOWN and the
				// field holds a valid number. Otherwise it ends in DISABLE.
				if(IdentifyBtnMode == IDENTIFYBTN_MODE_COUNTDOWN && Util.isMobileNO(phone)){
					IdentifyBtnMode = IDENTIFYBTN_MODE_CLICKABLE;
					setIdentityBtnAble();
				}else{
					IdentifyBtnMode = IDENTIFYBTN_MODE_DISABLE;
					setIdentifyBtnDisable();
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops ticks and onFinish from changing views after the screen is
		// destroyed.
		mCountDownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Reads the fields that verifyNull fills, so it must run after verifyNull. The password is
	 * AES-encrypted and a fresh random string is drawn each time.
	 */
	private JSONObject onDealParams() throws Exception{
		JSONObject params = new JSONObject();
		String aesPassword = mAesUtil.aesEncrypt(password);
		
		// The length is nextInt(10)+10, from 10 to 19 characters drawn from 62 letters and digits.
		String randomStr = Util.randomString("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", new Random().nextInt(10)+10);
		String aesRandomStr = mAesUtil.aesEncrypt(randomStr);
		// The signature is the MD5 of the constant prefix joined with the plain random string,
		// while randomStr is sent encrypted.
		String xzkey = "YOUR_SIGN_KEY" + randomStr;
		MD5 md5 = new MD5();
		String md5Xzkey = md5.getCode(xzkey);
		params.put("username", username);
		params.put("password", aesPassword);
		params.put("phone", phone);
		params.put("gender", gender);
		params.put("xzkey", md5Xzkey);
		params.put("randomStr", aesRandomStr);
		
		return params;
	}

	/**
	 * Sets the enabled background and the default label. Without the text reset, the last
	 * countdown label would stay.
	 */
	private void setIdentityBtnAble(){
		if(IdentifyBtnMode == IDENTIFYBTN_MODE_CLICKABLE){
			mIdentifyBtn.setBackgroundResource(R.drawable.btn_regist_identify_off);
			mIdentifyBtn.setText(getResources().getString(R.string.BUTTON_GET_IDENTIFY));
			mIdentifyBtn.setClickable(true);
		}
	}
	
	private void setIdentityBtnDisableAndTimer(){
		
		// Changes the button without checking the mode because the caller has just set COUNTDOWN.
		// The label then comes from the handler's tick messages.
		mIdentifyBtn.setClickable(false);
		mIdentifyBtn.setBackgroundResource(R.drawable.btn_regist_identify_disable);
		mCountDownTimer.start();
	}
	
	private void setIdentifyBtnDisable(){
		if(IdentifyBtnMode == IDENTIFYBTN_MODE_DISABLE){
			mIdentifyBtn.setClickable(false);
			mIdentifyBtn.setText(getResources().getString(R.string.BUTTON_GET_IDENTIFY));
			mIdentifyBtn.setBackgroundResource(R.drawable.btn_regist_identify_disable);
		}
	}
	
	@Override
	protected void load() {
		
	}

	/**
	 * Re-reads every input and tests the fields in order. The first failure shows both a toast and
	 * an inline error and returns false, so only the earliest problem is reported.
	 */
	private boolean verifyNull(){
		phone = mPhoneEdt.getText().toString();
		identifyCode = mIdentifyEdt.getText().toString();
		username = mUsernameEdt.getText().toString();
		password = mPasswordEdt.getText().toString();
		confirmPassword = mConfirmPasswordEdt.getText().toString();
		if(Util.isEmptyString(username)) {
			CustomToast.showText("请输入您的用户名");
			setError(mUsernameLayout, "请输入您的用户名");
		}else if(Util.isEmptyString(password)){
			CustomToast.showText("请输入您的密码");
			setError(mPasswordLayout, "请输入您的密码");
		}else if(password.length() < 6){
			CustomToast.showText("您输入的密码小于6位");
			setError(mPasswordLayout, "您输入的密码小于6位");
		}else if(password.length() > 16){
			CustomToast.showText("您输入的密码大于16位");
			setError(mPasswordLayout, "您输入的密码大于16位");
		}else  if(Util.isEmptyString(confirmPassword)){
			CustomToast.showText("请再输入一次密码");
			setError(mConfirmPwdLayout, "请再输入一次密码");
		}else if(!confirmPassword.equals(password)){
			CustomToast.showText("您输入的两次密码不相同");
			setError(mConfirmPwdLayout, "您输入的两次密码不相同");
		}else if(Util.isEmptyString(phone)){
			CustomToast.showText("请输入您的手机号码");
			setError(mPhoneLayout, "请输入您的手机号码");
		}else if(Util.isEmptyString(identifyCode)){
			CustomToast.showText("请输入您的手机接收到的验证码");
			setError(mIdentifyLayout, "请输入您的手机接收到的验证码");
		}else if(Util.isEmptyString(mRandomIdentifyCode) || !randomCode.equals(mRandomIdentifyCode)){
			CustomToast.showText("您没有获取验证码或者验证码已失效");
			setError(mIdentifyLayout, "您没有获取验证码或者验证码已失效");
		}
		else if(!Util.isEmptyString(mRandomIdentifyCode) && !mRandomIdentifyCode.equals(identifyCode)){			
			CustomToast.showText("您输入的验证码不正确");
			setError(mIdentifyLayout, "您输入的验证码不正确");
		}
		else {
			return true;
		}
		return false;
	}
	
	private void setError(View view,String errMessage){
		// The match is on view ids, so only the username and password layouts trigger the scroll.
		// The fields themselves and the other rows never do.
		if(view.getId() == R.id.usernamelayout
				|| view.getId() == R.id.passwordlayout){
			// The 100 ms delay posts the scroll to run after this call has finished, rather than
			// running it immediately.
			mHandler.postDelayed(topRunnable, 100);
		}
		mErrorLayout.setVisibility(View.VISIBLE);
		view.startAnimation(mShakeAnim);
		mErrorText.setText(errMessage);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never closes the screen directly. It always asks for confirmation first.
		if(keyCode == KeyEvent.KEYCODE_BACK){  
			createQuitDialog();
			return true;  
		} else{  
			return super.onKeyDown(keyCode, event);  
		}  
	}  
	

	private void createQuitDialog(){
		final CustomDialog dialog = new CustomDialog(mContext, R.style.CustomDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.showInfo("确认放弃编辑?", "确定", "取消");
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this activity through AppManager, not with a plain finish call.
				AppManager.getAppManager().finishActivity(UserRegistActivity.this);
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

	private void createWarnDialog(String content){
		final CustomDialogOneBtn dialog = new CustomDialogOneBtn(mContext, R.style.CustomDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		// The dialog offers a single acknowledge button and is closed with no other action.
		dialog.showInfo(content, "我知道了");
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void finish(View v) {
		createQuitDialog();
	}
}
