/*
 * Lists the logged-in user's private message conversations and opens one on tap. setup finishes
 * the screen when nobody is logged in and builds the paging view; loadData, run on every onResume
 * rather than from load, sends the user's uid, name, password and key parameters for page 0.
 * Tapping an item lowers the stored unread total in shared preferences by that item's unread
 * count, zeroes the item's count and opens MessageDetailActivity with the mid and username, while
 * send opens MessageSendActivity.
 */
package com.zalnovex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnovex.action.MessageAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.MessageAdapter;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.MessageEntity;
import com.zalnovex.widget.SimplePageView;
import com.nordeto.R;

import java.util.HashMap;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 私信页面
 *
 */
public class MessageActivity extends BaseActivity {

	/** 列表容器 **/
	@ViewInject(id = R.id.layout1)
	private LinearLayout mContentLayout;
	
	//SimplePageView
	private SimplePageView mSimplePageView;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_message);
		// finish() does not stop this method, so the paging view is still built; loadData's own
		// null check keeps it from sending a request.
		if( mLoginUserEntity == null )
			finish();
		setupSimplePageView();
	}

	/**
	 * 初始化SimplePageView
	 */
	private void setupSimplePageView()
	{
		mSimplePageView = new SimplePageView(mContext, new MessageAction(mContext, mHandler), new MessageAdapter(mContext, null),mContentLayout);
		mSimplePageView.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {
			
			@Override
			public void OnListItemClick(BaseAdapter adapter, int position) {
				MessageAdapter messageAdapter = (MessageAdapter)adapter;
				SharedPreferences sharedPreferences = mContext.getSharedPreferences(Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				int messageCount = sharedPreferences.getInt(Config.USER_MESSAGE_COUNT_KEY, 0);
				MessageEntity entity = (MessageEntity) messageAdapter.getItem(position);
				// The stored total is lowered only when it covers the item's count, so it never
				// goes negative: 5 stored and 3 unread leaves 2, while 2 stored and 3 unread keeps
				// 2.
				if( messageCount >= entity.getNotReadNum() )
				{
					editor.putInt(Config.USER_MESSAGE_COUNT_KEY, messageCount - entity.getNotReadNum());
					editor.commit();
				}
				// The item's unread count is reset either way, after it was read for the
				// subtraction.
				messageAdapter.setNotReadNum(position,0);
				long mid = messageAdapter.getItemMid(position);
				String username = messageAdapter.getItemUserName(position);
				Bundle bundle = new Bundle();
				bundle.putLong("mid", mid);
				bundle.putString("username",username);
				Util.go2Activity(mContext, MessageDetailActivity.class,bundle);
			}
		});
	}
	
	@Override
	protected void load() {
	}
	
	/**
	 * 加载数据
	 */
	public void loadData()
	{
		// No request is made when nobody is logged in; an error while building the params only
		// prints a trace, and the request still goes out with the keys added so far.
		if( mLoginUserEntity != null )
		{
			JSONObject params = new JSONObject();
			try {
				HashMap<String, String> paramsMap = Util.getXiziKeyParams();
				params.put("uid", mLoginUserEntity.getUid());
				params.put("username", mLoginUserEntity.getUsername());
				params.put("password", mLoginUserEntity.getPassword());
				params.put("xzkey", paramsMap.get("xzkey"));
				params.put("randomStr", paramsMap.get("randomStr"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSimplePageView.load(params,0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the list and its unread counts after returning from
		// a conversation.
		loadData();
	}
	
	/**
	 * 发送
	 * @param view
	 */
	public void send(View view)
	{
		Util.go2Activity(mContext, MessageSendActivity.class, null);
	}
}
