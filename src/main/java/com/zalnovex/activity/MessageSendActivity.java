/*
 * Composes a new private message to a named recipient. setup sends a user who is not logged in to
 * the login screen, fills the recipient from the extras, and locks that field for feedback. send
 * checks both fields and posts the request. On success, the callback opens MessageDetailActivity
 * with the returned mid and the recipient name, so the conversation continues there.
 */
package com.zalnovex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalnovex.action.MessageSendAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Util;
import com.zalnovex.widget.CustomToast;
import com.nordeto.R;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 发送私信
 * */
public class MessageSendActivity extends BaseActivity {

	@ViewInject(id = R.id.name)
	private EditText mNameEditText;// 私信对象姓名
	@ViewInject(id = R.id.content)
	private EditText mContentEditText;// 私信内容

	private MessageSendAction mAction;
	private ProgressDialog mProgressDialog;
	private String username;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_messagesend);
		// finish() does not return, so setup still goes on to fill the views and create the action
		// below.
		if (mLoginUserEntity == null) {
			Util.go2Activity(mContext, UserLoginActivity.class, null);
			finish();
		}
		// 获取上一页面传递过来的参数
		Bundle params = getIntent().getExtras();
		// 如果有私信对象姓名初始化EditText
		if ((params != null) && (params.containsKey("username"))) {
			// Left null when no extras or no username are passed, and the name box is filled with
			// that value.
			username = params.getString("username");
		}
		mNameEditText.setText(username);
		// 是否是留言板，留言板不能改名
		if ((params != null) && (params.containsKey("isFeedback"))) {
			boolean isFeedback = params.getBoolean("isFeedback");
			// Both unfocusable and disabled, so the recipient of a feedback message cannot be
			// edited.
			if (isFeedback) {
				mNameEditText.setFocusable(false);
				mNameEditText.setEnabled(false);
			}
		}
		setupAction();
	}

	@Override
	protected void load() {
	}

	public void setupAction() {
		mAction = new MessageSendAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			@Override
			public void loadFinished(Map<String, Object> map) {
				mProgressDialog.dismiss();
				
				// 清空发私信编辑框
				mContentEditText.setText("");
				// The cast needs a Long under mid; the detail screen reads it back with getLong as
				// its message id.
				long mid = (Long) map.get("mid");
				String text = (String) map.get("text");
				// 跳转到私信详情页面
				Bundle bundle = new Bundle();
				bundle.putLong("mid", mid);
				// The title of the detail screen comes from the name box, which is also what send
				// used as tousername.
				bundle.putString("username", mNameEditText.getText().toString());
				Util.go2Activity(mContext, MessageDetailActivity.class, bundle);

				CustomToast.showText(text);
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();

				if (!(Util.isEmptyString(errMessage))) {
					CustomToast.showText(errMessage);
				}
			}

		});
	}

	public void send(View v) {
		// The name is checked before the content, so if both are empty only the name error is
		// shown.
		if (!(Util.isEmptyString(mNameEditText.getText().toString()))) {
			if (!(Util.isEmptyString(mContentEditText.getText().toString()))) {
				setupProgressDialog();
				mProgressDialog.show();

				JSONObject params = new JSONObject();
				try {
					HashMap<String, String> paramsMap = Util.getXiziKeyParams();
					params.put("uid", mLoginUserEntity.getUid());
					params.put("username", mLoginUserEntity.getUsername());
					params.put("password", mLoginUserEntity.getPassword());
					params.put("content", mContentEditText.getText().toString());
					params.put("tousername", mNameEditText.getText().toString());
					params.put("xzkey", paramsMap.get("xzkey"));
					params.put("randomStr", paramsMap.get("randomStr"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAction.startRequest(params);
			} else {
				CustomToast.showText("私信内容不能为空");
			}
		} else {
			CustomToast.showText("对方名称不能为空");
		}
	}

	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("私信发送中，请稍候……");
		mProgressDialog.setCancelable(true);
	}

}
