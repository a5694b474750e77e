/*
 * Lists the activities of one category. setup reads typeid and title from the launching intent,
 * shows the title, and builds a SimplePageView over ActivityListAction and an initially empty
 * ActivityListAdapter. load sends the typeid as the request parameter starting at page 0. Tapping
 * a row opens PostActivity with that item's tid and subject.
 */
package com.zalnovex.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovex.action.ActivityListAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.ActivityListAdapter;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.widget.SimplePageView;
import com.nordeto.R;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListActivity extends BaseActivity {

	@ViewInject(id = R.id.title)
	private TextView mTitleTextView;
	private String title;
	private String typeid;
	@ViewInject(id = R.id.layout1)
	private LinearLayout mContentLayout;
	private SimplePageView mSimplePageView;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_activitylist);
		// getExtras is used without a null check, so this activity must be started with extras; a
		// missing key leaves its field null.
		Bundle params = this.getIntent().getExtras();
		if (params.containsKey("typeid")) {
			typeid = params.getString("typeid");
		}
		if (params.containsKey("title")) {
			title = params.getString("title");
		}
		mTitleTextView.setText(title);
		setupSimplePageView();
	}

	private void setupSimplePageView() {
		mSimplePageView = new SimplePageView(mContext, new ActivityListAction(
				mContext, mHandler), new ActivityListAdapter(mContext, null),
				mContentLayout);
		mSimplePageView
				.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {
					@Override
					public void OnListItemClick(BaseAdapter adapter,
							int position) {
						long tid = ((ActivityListAdapter) adapter)
								.getItemTid(position);
						String subject = ((ActivityListAdapter) adapter)
								.getItemSubject(position);

						Bundle bundle = new Bundle();
						bundle.putLong("tid", tid);
						bundle.putString("subject", subject);
						Util.go2Activity(mContext, PostActivity.class, bundle);
					}
				});
	}

	@Override
	protected void load() {
		JSONObject params = new JSONObject();
		try {
			// If typeid is null, JSONObject.put removes the key, so the request then carries no
			// typeid at all.
			params.put("typeid", typeid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSimplePageView.load(params, 0);
	}
}
