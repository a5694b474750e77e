/*
 * Lists the managers of one forum and opens a user's profile when a row is tapped. The fid comes
 * from the intent extras, and load sends it through ForumManagerAction. Each successful result
 * replaces the adapter, and pull-to-refresh runs load again. Both success and failure end the
 * refreshing state.
 */
package com.zalnovex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zalnovex.action.ForumManagerAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.ForumManagerAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ForumManagerEntity;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListView;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumManagerActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mPullListView;
	private int mFid;
	private ForumManagerAdapter mAdapter;
	private ForumManagerAction mAction;

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_forummanager);
		// getExtras must return a bundle here; without a "fid" entry mFid stays 0, and that is the
		// value load sends.
		Bundle params = getIntent().getExtras();
		if(params.containsKey("fid")){
			mFid = params.getInt("fid");
		}
		setupPullListView();
		setupAction();
	}

	private void setupPullListView() {
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				load();
			}
		});
		
		mPullListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mAdapter is null until the first successful load, so taps before then do
				// nothing.
				if (mAdapter != null) {
					long uid = mAdapter.getItemUid(position);
					Bundle param = new Bundle();
					param.putLong("uid", uid);
					Util.go2Activity(mContext, UserInfoActivity.class, param);
				}
			}
		});
	}
	
	private void setupAction() {
		mAction = new ForumManagerAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void loadFinished(Map<String, Object> map) {
				ArrayList<ForumManagerEntity> forummanagerEntityArray = (ArrayList<ForumManagerEntity>) map.get("data");
				// Every success builds a fresh adapter from the "data" list rather than updating
				// the old one.
				mAdapter = new ForumManagerAdapter(mContext, forummanagerEntityArray);
				mPullListView.getRefreshableView().setAdapter(mAdapter);
				mPullListView.onRefreshComplete();
			}
			
			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mPullListView.onRefreshComplete();
			}
		});
	}
	@Override
	protected void load() {
		// The refreshing state is shown before the request is sent, and loadFinished or loadFailed
		// clears it.
		mPullListView.setRefreshing();
		
		JSONObject params = new JSONObject();
		try {
			params.put("fid", mFid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAction.startRequest(params);
	}

}
