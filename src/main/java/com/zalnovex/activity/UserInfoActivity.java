/*
 * Shows a user's profile for the uid passed in the extras. setup() reads the uid and wires
 * UserInfoAction, and load() requests that uid. The listener then fills every field from the reply
 * map, reading each value as a string. The send button is hidden on one's own profile; otherwise
 * it opens a message to the displayed username.
 */
package com.zalnovex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnovex.action.UserInfoAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Util;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {

	@ViewInject(id = R.id.uid)
	private TextView mUidTextView;
	
	@ViewInject(id = R.id.faceview)
	private AsyImageView mFaceView;

	@ViewInject(id = R.id.username)
	private TextView mUsernameTextView;

	@ViewInject(id = R.id.handle)
	private TextView mHandleTextView;

	@ViewInject(id = R.id.weiwan)
	private TextView mWeiwanTextView;

	@ViewInject(id = R.id.flower)
	private TextView mFlowerTextView;

	@ViewInject(id = R.id.registedate)
	private TextView mRegdateTextView;

	@ViewInject(id = R.id.onlinetime)
	private TextView mOnlinetimeTextView;

	@ViewInject(id = R.id.postnum)
	private TextView mPostnumtextView;

	@ViewInject(id = R.id.digest3num)
	private TextView mDigest3numTextView;

	@ViewInject(id = R.id.send)
	private Button mSendButton;
	
	private UserInfoAction mAction;
	private long mUid;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_userinfo);
		Bundle params = getIntent().getExtras();
		// mUid stays 0 when the extras have no "uid".
		if (params.containsKey("uid")) {
			mUid = params.getLong("uid");
		}

		setupAction();

		// "Own profile" means a logged-in entity whose uid equals mUid.
		if(mLoginUserEntity != null && mUid == mLoginUserEntity.getUid()){
			mSendButton.setVisibility(View.GONE);
		}else{
			mSendButton.setVisibility(View.VISIBLE);
			mSendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The name is read at click time, so it is the server value only after
					// loadFinished has filled the view.
					bundle.putString("username", (String)mUsernameTextView.getText());
					Util.go2Activity(mContext, MessageSendActivity.class, bundle);
				}
			});
		}
	}

	private void setupAction() {
		mAction = new UserInfoAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> map) {
				mFaceView.setAsyImageUrl((String) map.get("faceurl"));
				mUsernameTextView.setText((String) map.get("username"));
				// sex arrives as a string and is parsed to an int for Util.getSexColor, so a
				// non-numeric value throws here.
				mUsernameTextView.setTextColor(Util.getSexColor(Integer.valueOf((String)map.get("sex"))));
				mHandleTextView.setText((String) map.get("handle"));
				mWeiwanTextView.setText((String) map.get("weiwan"));
				mFlowerTextView.setText((String) map.get("flower"));
				mUidTextView.setText((String) map.get("uid"));
				mRegdateTextView.setText((String)map.get("regdate"));
				mOnlinetimeTextView.setText((String)map.get("onlinetime"));
				mPostnumtextView.setText((String)map.get("postnum"));
				mDigest3numTextView.setText((String)map.get("digest3num"));
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
			}
		});
	}

	@Override
	protected void load() {
		JSONObject params = new JSONObject();
		try {
			params.put("uid", mUid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply is drawn by the listener set in setupAction().
		mAction.startRequest(params);
	}

}
