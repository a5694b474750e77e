/*
 * Shows the activity home page as a pull-to-refresh list filled from ActAction, whose result holds
 * a list of pushed posts and an object of per-type counts. load shows the refresh spinner and
 * starts the request. On success the listener fills any missing type counts with "0", builds a
 * fresh ActAdapter and ends the refresh. Tapping a post row opens PostActivity with its tid and
 * subject. The category buttons inside the table row open ActivityListActivity with a typeid and a
 * title.
 */
package com.zalnovex.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalnovex.action.ActAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.ActAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ActPushdataEntity;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListView;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * act page <br>
 *
 */
public class ActActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mPullListView;
	private ActAdapter mActAdapter;
	private ActAction mActAction;
	private TextView mTextView0;
	private TextView mTextView1;
	private TextView mTextView2;
	private TextView mTextView3;
	private TextView mTextView4;
	private TextView mTextView5;
	private TextView mTextView6;
	private TextView mTextView7;
	private TextView mTextView8;
	private TextView mTextView9;
	private TextView mTextView10;
	/**
	 * Maps each category button to the typeid and title handed to ActivityListActivity; the
	 * typeids do not follow button order, e.g. table_text1 sends "5" and table_text9 sends "10".
	 * Together the buttons send every id from "0" to "10" once. A view id matching no case still
	 * reaches go2Activity, with an empty bundle.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle param = new Bundle();
			switch (v.getId()) {
			case R.id.table_text0:
				param.putString("typeid", "0");
				param.putString("title", "全部活动");
				break;
			case R.id.table_text1:
				param.putString("typeid", "5");
				param.putString("title", "运动");
				break;
			case R.id.table_text2:
				param.putString("typeid", "4");
				param.putString("title", "户外");
				break;
			case R.id.table_text3:
				param.putString("typeid", "3");
				param.putString("title", "交流");
				break;
			case R.id.table_text4:
				param.putString("typeid", "1");
				param.putString("title", "亲子");
				break;
			case R.id.table_text5:
				param.putString("typeid", "2");
				param.putString("title", "美食");
				break;
			case R.id.table_text6:
				param.putString("typeid", "6");
				param.putString("title", "摄影");
				break;
			case R.id.table_text7:
				param.putString("typeid", "7");
				param.putString("title", "公益");
				break;
			case R.id.table_text8:
				param.putString("typeid", "8");
				param.putString("title", "其他");
				break;
			case R.id.table_text9:
				param.putString("typeid", "10");
				param.putString("title", "商家活动");
				break;
			case R.id.table_text10:
				param.putString("typeid", "9");
				param.putString("title", "看房团");
				break;
			}
			Util.go2Activity(mContext, ActivityListActivity.class, param);
		}
	};

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_act);
		setupPullListView();
		setupAction();
	}

	private void setupPullListView() {

		// Pulling the list down reruns load, which requests the whole page again and replaces the
		// adapter.
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				load();
			}
		});

		mPullListView
				.getRefreshableView()
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The title row is ignored, the category table too, and every other row
						// opens a post.
						switch (mActAdapter.getItemViewType(position)) {
						case 0:

							break;
						case 3: // activity category table: its buttons have their own listener
							break;
						default:
							long tid = mActAdapter
									.getPushDataTid(position);
							String subject = mActAdapter
									.getPushDataSubject(position);

							Bundle param = new Bundle();
							param.putLong("tid", tid);
							param.putString("subject", subject);
							Util.go2Activity(mContext, PostActivity.class, param);
							break;
						}
					}
				});
	}

	private void setupAction() {
		mActAction = new ActAction(mContext, mHandler);
		mActAction
				.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

					@Override
					public void loadFinished(Map<String, Object> resMap) {
						@SuppressWarnings("unchecked")
						ArrayList<ActPushdataEntity> pushdata = (ArrayList<ActPushdataEntity>) resMap
								.get("pushdata");
						JSONObject typenum = (JSONObject) resMap.get("typenum");

						// fill in a count of "0" for every missing type id
						@SuppressWarnings("unchecked")
						Iterator<String> it = typenum.keys();
						// Collects the keys already present so the loop below adds only the absent
						// ones; e.g. with "0" and "5" present, the other nine ids are added with
						// the string "0".
						ArrayList<String> exited = new ArrayList<String>();
						while (it.hasNext()) {
							String s = it.next();
							exited.add(s);
						}
						// These are the same eleven typeids the category buttons send, so every
						// button has a count to show.
						String[] all = { "0", "1", "2", "3", "4", "5", "6",
								"7", "8", "9", "10" };
						for (int i = 0; i < all.length; ++i) {
							if (!exited.contains(all[i])) {
								try {
									typenum.put(all[i], "0");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}

						// A new adapter is created on every successful load rather than updating
						// the old one, and setAdapter below swaps it into the list.
						mActAdapter = new ActAdapter(mContext,
								pushdata, typenum) {
							@Override
							public View getActivitisView(int position, View convertView, ViewGroup parent) {
								// The category buttons get the listener as the table row is built.
								View header = super.getActivitisView(position, convertView, parent);
								// The eleven fields are overwritten on each call, so they only
								// refer to the most recently built table row.
								mTextView0 = (TextView) header
										.findViewById(R.id.table_text0);
								mTextView1 = (TextView) header
										.findViewById(R.id.table_text1);
								mTextView2 = (TextView) header
										.findViewById(R.id.table_text2);
								mTextView3 = (TextView) header
										.findViewById(R.id.table_text3);
								mTextView4 = (TextView) header
										.findViewById(R.id.table_text4);
								mTextView5 = (TextView) header
										.findViewById(R.id.table_text5);
								mTextView6 = (TextView) header
										.findViewById(R.id.table_text6);
								mTextView7 = (TextView) header
										.findViewById(R.id.table_text7);
								mTextView8 = (TextView) header
										.findViewById(R.id.table_text8);
								mTextView9 = (TextView) header
										.findViewById(R.id.table_text9);
								mTextView10 = (TextView) header
										.findViewById(R.id.table_text10);
								mTextView0.setOnClickListener(listener);
								mTextView1.setOnClickListener(listener);
								mTextView2.setOnClickListener(listener);
								mTextView3.setOnClickListener(listener);
								mTextView4.setOnClickListener(listener);
								mTextView5.setOnClickListener(listener);
								mTextView6.setOnClickListener(listener);
								mTextView7.setOnClickListener(listener);
								mTextView8.setOnClickListener(listener);
								mTextView9.setOnClickListener(listener);
								mTextView10.setOnClickListener(listener);
								return header;
							}
						};
						mPullListView.getRefreshableView()
								.setAdapter(mActAdapter);
						// Ends the spinner started by setRefreshing in load.
						mPullListView.onRefreshComplete();
					}

					@Override
					public void loadFailed(String errMessage,
							HttpResponse rep) {
						// On failure only the spinner stops; any earlier adapter stays in the
						// list.
						mPullListView.onRefreshComplete();
					}
				});
	}

	@Override
	protected void load() {
		mPullListView.setRefreshing();
		// Passes null, so ActAction's startRequest has to accept a missing parameter object.
		mActAction.startRequest(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as unhandled and super is skipped; every other key goes to
		// BaseActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
