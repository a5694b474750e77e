/*
 * Shows the logged-in user's profile summary and unread badges, or a logged-out prompt, each time
 * the screen resumes. onResume reads the stored user through UserTableEntity.checkLogin. If the
 * face URL, handle, weiwan or flower is empty, it asks the server through UserInfoAction; that
 * listener reads the stored user again and redraws. Otherwise the screen is redrawn from storage
 * at once. mLoginUserEntity, refreshed on each resume, also gates the navigation handlers, which
 * do nothing while logged out.
 */
package com.zalnovex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.action.UserInfoAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity {

	@ViewInject(id = R.id.usercontent)
	private LinearLayout mUserContent;
	
	@ViewInject(id = R.id.unloginlabel1)
	private TextView mUnlogin1TextView;
	
	@ViewInject(id = R.id.unloginlabel2)
	private TextView mUnlogin2TextView;

	@ViewInject(id = R.id.faceview)
	private AsyImageView mFaceImageView;
	
	@ViewInject(id = R.id.info)
	private RelativeLayout mInfoLayout;

	@ViewInject(id = R.id.username)
	private TextView mUsernameTextView;

	@ViewInject(id = R.id.level)
	private TextView mLevelTextView;
	
	@ViewInject(id = R.id.label1)
	private TextView mLabel1TextView;
	
	@ViewInject(id = R.id.weiwan)
	private TextView mWeiwanTextView;
	
	@ViewInject(id = R.id.label2)
	private TextView mLabel2TextView;
	
	@ViewInject(id = R.id.flower)
	private TextView mFlowerTextView;
	
	@ViewInject(id = R.id.messageCount)
	private TextView mMessageTextView;
	
	@ViewInject(id = R.id.notifyCount)
	private TextView mNotifyTextView;

	private UserInfoAction mAction;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_usercenter);
		setupAction();
	}

	private void setupAction() {
		mAction = new UserInfoAction(mContext, mHandler);
		// The reply map is ignored and the view is rebuilt from UserTableEntity.checkLogin; a
		// failed request leaves the screen unchanged.
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> map) {
				mLoginUserEntity = UserTableEntity.checkLogin(mContext);
				if(mLoginUserEntity != null){
					resetInfoView(true);
				}else{
					resetInfoView(false);
				}
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
			}
		});
	}

	/**
	 * Switches the logged-in labels and content against the two logged-out labels. The face view
	 * and info row stay visible in both states; only their image and click target change.
	 */
	private void resetInfoView(boolean isLogin) {
		int loginVisibility = isLogin ? View.VISIBLE : View.GONE;
		int unLoginVisibility = isLogin ? View.GONE : View.VISIBLE;
		
		mUsernameTextView.setVisibility(loginVisibility);
		mLevelTextView.setVisibility(loginVisibility);
		mLabel1TextView.setVisibility(loginVisibility);
		mWeiwanTextView.setVisibility(loginVisibility);
		mLabel2TextView.setVisibility(loginVisibility);
		mFlowerTextView.setVisibility(loginVisibility);
		mUserContent.setVisibility(loginVisibility);
		
		mUnlogin1TextView.setVisibility(unLoginVisibility);
		mUnlogin2TextView.setVisibility(unLoginVisibility);
		
		if(isLogin){
			// The default face is decoded as the placeholder shown while the face URL loads
			// asynchronously.
			Bitmap loadingBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.img_face_default);
			mFaceImageView.setAsyImageUrl(mLoginUserEntity.getFaceUrl(),
					loadingBitmap);
			mUsernameTextView.setText(mLoginUserEntity.getUsername());
			mUsernameTextView.setTextColor(Util.getSexColor(mLoginUserEntity.getSex()));
			mLevelTextView.setText(mLoginUserEntity.getHandle());
			mWeiwanTextView.setText(mLoginUserEntity.getWeiwan());
			mFlowerTextView.setText(mLoginUserEntity.getFlower());
			// The click listener is replaced on every redraw, so it matches the current login
			// state and opens the profile for the stored uid.
			mInfoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle params = new Bundle();
					params.putLong("uid", mLoginUserEntity.getUid());
					Util.go2Activity(mContext, UserInfoActivity.class, params);
				}
			});
		}else{
			mFaceImageView.setImageResource(R.drawable.img_face_default);
			mInfoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.go2Activity(mContext, UserLoginActivity.class, null);
				}
			});
		}
	}

	@Override
	protected void load() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLoginUserEntity = UserTableEntity.checkLogin(mContext);
		if(mLoginUserEntity != null){
			// Any single missing field triggers a server refresh instead of drawing partial data;
			// until the reply arrives, the views keep their previous state.
			if(Util.isEmptyString(mLoginUserEntity.getFaceUrl()) 
					|| Util.isEmptyString(mLoginUserEntity.getHandle())
					|| Util.isEmptyString(mLoginUserEntity.getWeiwan())
					|| Util.isEmptyString(mLoginUserEntity.getFlower())){
				updateUserInfo();
			}else{
				resetInfoView(true);
			}
		}else{
			resetInfoView(false);
		}
		
		mSharedPreferences = mContext.getSharedPreferences(Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		// Missing counts default to 0. A badge shows only for a positive count: 3 shows "3", while
		// 0 hides it.
		int messageCount = mSharedPreferences.getInt(Config.USER_MESSAGE_COUNT_KEY, 0);
		int notifyCount = mSharedPreferences.getInt(Config.USER_NOTIFY_COUNT_KEY, 0);
		if(messageCount > 0){
			mMessageTextView.setVisibility(View.VISIBLE);
			mMessageTextView.setText(String.valueOf(messageCount));
		}else{
			mMessageTextView.setVisibility(View.GONE);
		}
		
		if(notifyCount > 0){
			mNotifyTextView.setVisibility(View.VISIBLE);
			mNotifyTextView.setText(String.valueOf(notifyCount));
		}else{
			mNotifyTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends only the stored uid, and the listener from setupAction() draws the result. A JSON
	 * failure is printed and the request still starts.
	 */
	private void updateUserInfo(){
		JSONObject params = new JSONObject();
		try {
			params.put("uid", mLoginUserEntity.getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAction.startRequest(params);
	}

	/**
	 * Unlike the handlers below, opens account management without checking the login state.
	 */
	public void usermanager(View view) {
		Util.go2Activity(mContext, UserManagerActivity.class, null);
	}
	
	public void message(View view){
		// These handlers use the entity cached by the last onResume, not a fresh check.
		if(mLoginUserEntity != null){
			Util.go2Activity(mContext, MessageActivity.class, null);
		}
	}
	
	public void notify(View view){
		if(mLoginUserEntity != null){
			Util.go2Activity(mContext, NotifyActivity.class, null);
		}
	}
	
	public void myThread(View view){
		if(mLoginUserEntity != null){
			Util.go2Activity(mContext, MyThreadTabActivity.class, null);
		}
	}
	
	public void favorThread(View view){
		if(mLoginUserEntity != null){
			Util.go2Activity(mContext, FavorThreadActivity.class, null);
		}
	}
	
	public void myActivity(View view){
		if(mLoginUserEntity != null){
			Util.go2Activity(mContext, MyActActivity.class, null);
		}
	}
	
	/**
	 * Back returns false without calling super, so this screen skips the default back handling and
	 * reports the key as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
