/*
 * Shows the logged-in user's favourite threads in a paged list and opens the thread that is
 * tapped. setup builds a SimplePageView that pairs a FavorThreadAction with a DefaultThreadAdapter
 * inside mContentLayout. load then asks that view for a page, sending the user's uid.
 */
package com.zalnovex.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.zalnovex.action.FavorThreadAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.DefaultThreadAdapter;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.widget.SimplePageView;
import com.nordeto.R;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class FavorThreadActivity extends BaseActivity {

	@ViewInject(id = R.id.layout1)
	private LinearLayout mContentLayout;
	private SimplePageView mSimplePageView;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_favorthread);

		// finish() only asks for the activity to close, so setup carries on and the page view is
		// still built; load checks the user again and sends no request when it is null.
		if(mLoginUserEntity == null) finish();
		
		setupSimplePageView();
	}

	private void setupSimplePageView() {
		mSimplePageView	= new SimplePageView(mContext, new FavorThreadAction(mContext, mHandler), new DefaultThreadAdapter(mContext, null), mContentLayout);
		mSimplePageView.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {
			
			@Override
			public void OnListItemClick(BaseAdapter adapter, int position) {
				// The tid and subject of the tapped row are handed to PostActivity under the keys
				// "tid" and "subject".
				long tid = ((DefaultThreadAdapter) adapter).getItemTid(position);
				String subject = ((DefaultThreadAdapter) adapter).getItemSubject(position);
				Bundle bundle = new Bundle();
				bundle.putLong("tid", tid);
				bundle.putString("subject", subject);
				Util.go2Activity(mContext, PostActivity.class, bundle);
			}
		});
	}

	@Override
	protected void load() {
		if (mLoginUserEntity != null) {
			JSONObject params = new JSONObject();
			try {
				params.put("uid", mLoginUserEntity.getUid());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mSimplePageView.load(params, 0);
		}
	}

}
