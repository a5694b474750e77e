/*
 * Shows the message thread for one message id with another user and lets the current user reply to
 * it. setup reads the id and the other user's name from the intent extras, then wires the
 * pull-to-refresh list and two actions. load asks the server for messages starting at the
 * adapter's current count; its callback either fills the list on the first pass or adds older
 * items on a pull. send posts the typed text, and its success callback appends a locally built
 * entry instead of reloading. The fields isPullToRefresh and content carry state from each request
 * to its callback.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovex.action.MessageDetailAction;
import com.zalnovex.action.MessageSendAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.MessageDetailAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.MessageDetailEntity;
import com.zalnovex.widget.CustomToast;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListView;
import com.nordeto.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 消息详情
 * */
public class MessageDetailActivity extends BaseActivity {

	@ViewInject(id = R.id.title)
	private TextView mTitleTextView;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mPullListView;
	@ViewInject(id = R.id.content)
	private EditText mContentEditText;// 发消息的内容

	private MessageDetailAction mMessageDetailAction;
	private MessageSendAction mMessageSendAction;
	private MessageDetailAdapter mMessageDetailAdapter;

	private boolean isPullToRefresh = false;
	private String content;

	/**
	 * Sent as tousername by send; stays null when the extra has no username.
	 */
	private String tousername;// 对方用户名
	/**
	 * Keeps its default 0 when the extras have no mid.
	 */
	private long mid;// 消息内部id号

	private ProgressDialog mProgressDialog;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_messagedetail);
		Bundle params = getIntent().getExtras();
		// getExtras() is dereferenced directly, so this screen must be opened with a Bundle.
		if (params.containsKey("mid")) {
			mid = params.getLong("mid");
		}
		if (params.containsKey("username")) {
			tousername = params.getString("username");
			mTitleTextView.setText(tousername);// 标题显示对方用户名
		}

		setupPullListView();
		setupAction();
	}

	@Override
	protected void load() {
		// Shows the refresh indicator before the request; onRefreshComplete in either callback
		// hides it.
		mPullListView.setRefreshing();

		if (mLoginUserEntity != null) {
			JSONObject params = new JSONObject();
			try {
				HashMap<String, String> paramsMap = Util.getXiziKeyParams();
				params.put("mid", mid);// 当前消息id
				params.put("uid", mLoginUserEntity.getUid());
				params.put("username", mLoginUserEntity.getUsername());
				params.put("password", mLoginUserEntity.getPassword());
				// The adapter size is the paging offset. With 20 messages shown, the next request
				// starts at 20; on the first load the adapter is still empty, so it starts at 0.
				params.put("count", mMessageDetailAdapter.getCount());// 第多少条开始
				params.put("xzkey", paramsMap.get("xzkey"));
				params.put("randomStr", paramsMap.get("randomStr"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMessageDetailAction.startRequest(params);
		}
	}

	private void setupPullListView() {
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Marks the next response as older data to merge rather than a replacement
						// list.
						isPullToRefresh = true;
						load();
					}

				});
	}

	private void setupAction() {
		mMessageDetailAction = new MessageDetailAction(mContext, mHandler);
		mMessageDetailAdapter = new MessageDetailAdapter(mContext);
		mMessageDetailAction
				.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void loadFinished(Map<String, Object> map) {
						ArrayList<MessageDetailEntity> messageDetailArray = (ArrayList<MessageDetailEntity>) map
								.get("pushdata");// 消息
						mPullListView.getRefreshableView()
								.setAdapter(mMessageDetailAdapter);
						// 第一次刷新时列表中插入数据
						if (!isPullToRefresh) {
							// The first response replaces the list, then the selection jumps to
							// the last row. With 15 messages it selects position 14, which puts
							// the newest message at the bottom.
							mMessageDetailAdapter.setData(messageDetailArray);
							// 默认滚动到最底部
							mPullListView.getRefreshableView()
									.setSelection(mMessageDetailAdapter
											.getCount() - 1);
						} else {
							// 下拉刷新数据添加
							mMessageDetailAdapter.addPushData(messageDetailArray);
						}

						// The cast needs an Integer under hasmore; a missing value fails on
						// unboxing.
						int hasmore = (Integer) map.get("hasmore");// 是否有更多
						// 0为没有
						if (hasmore == 0) {
							// Once the server reports nothing more, pulling is switched off so no
							// further pages are requested; it is never switched back on here.
							mPullListView.setPullToRefreshEnabled(false);
						}
						mPullListView.onRefreshComplete();
					}

					@Override
					public void loadFailed(String errMessage, HttpResponse rep) {
						mPullListView.onRefreshComplete();
					}

				});
		mMessageSendAction = new MessageSendAction(mContext, mHandler);
		mMessageSendAction
				.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

					@SuppressLint("SimpleDateFormat")
					@Override
					public void loadFinished(Map<String, Object> map) {
						// Non-null here because send builds the dialog before it starts the
						// request.
						mProgressDialog.dismiss();
						// The box is cleared before the entry is built, so the text comes from the
						// content field captured in send, not from the EditText.
						mContentEditText.setText("");

						// 发送消息刷新列表
						MessageDetailEntity entity = new MessageDetailEntity();
						entity.setUid(mLoginUserEntity.getUid());
						entity.setFaceurl(mLoginUserEntity.getFaceUrl());
						entity.setContent(content);
						SimpleDateFormat sf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						// The time is the local device clock at minute precision, not a server
						// timestamp.
						entity.setCreatedtime(sf
								.format(System.currentTimeMillis()));
						// Appends the sent message and scrolls to it, so no reload is needed to
						// show it.
						mMessageDetailAdapter.addPushData(entity);
						mPullListView.getRefreshableView()
								.setSelection(mMessageDetailAdapter.getCount() - 1);

						String text = (String) map.get("text");
						CustomToast.showText(text);
					}

					@Override
					public void loadFailed(String errMessage, HttpResponse rep) {
						mProgressDialog.dismiss();

						// Only non-empty error messages are shown; an empty failure just closes
						// the dialog.
						if (!(Util.isEmptyString(errMessage))) {
							CustomToast.showText(errMessage);
						}
					}

				});
	}

	public void send(View v) {
		if (!(Util.isEmptyString(mContentEditText.getText().toString()))) {
			// 初始化content
			content = mContentEditText.getText().toString();

			setupProgressDialog();
			mProgressDialog.show();

			JSONObject params = new JSONObject();
			try {
				HashMap<String, String> paramsMap = Util.getXiziKeyParams();
				params.put("uid", mLoginUserEntity.getUid());
				params.put("username", mLoginUserEntity.getUsername());
				params.put("password", mLoginUserEntity.getPassword());
				// Reads the same text that was just stored in content.
				params.put("content", mContentEditText.getText().toString());
				params.put("tousername", tousername);
				params.put("xzkey", paramsMap.get("xzkey"));
				params.put("randomStr", paramsMap.get("randomStr"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMessageSendAction.startRequest(params);
		} else {
			Toast.makeText(mContext, "私信内容不能为空", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A new dialog is built for every send. Because it is cancelable, the user can close it, but
	 * nothing here stops the running request.
	 */
	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("私信发送中，请稍候……");
		mProgressDialog.setCancelable(true);
	}

}
