/*
 * A paged list of the logged-in user's activity threads. SimplePageView binds MyActAction and
 * ActivityListAdapter inside the layout's content container. A tapped row opens PostActivity with
 * that thread's tid and subject. Loading always starts at page 0 with the user's uid and happens
 * only while a user is logged in.
 */
package com.zalnovex.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.zalnovex.action.MyActAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.ActivityListAdapter;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.widget.SimplePageView;
import com.nordeto.R;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActActivity extends BaseActivity {

    @ViewInject(id = R.id.layout1)
    private LinearLayout mContentLayout;
    private SimplePageView mSimplePageView;

    @Override
    protected void setup(Bundle savedInstanceState) {
        setContentView(R.layout.activity_myact);

        // finish() does not stop setup, so the page view is still built. That is why load checks
        // for a logged-in user again.
        if (mLoginUserEntity == null) {
            finish();
        }

        setupSimplePageView();
    }

    private void setupSimplePageView() {
        // The fourth argument is the layout's container, so the list is placed inside
        // activity_myact rather than used as the whole content view.
        mSimplePageView = new SimplePageView(mContext, new MyActAction(mContext, mHandler),
                new ActivityListAdapter(mContext, null), mContentLayout);
        mSimplePageView.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {

            @Override
            public void OnListItemClick(BaseAdapter adapter, int position) {
                
                // The cast relies on the adapter being the ActivityListAdapter passed to the
                // constructor above.
                long tid = ((ActivityListAdapter) adapter).getItemTid(position);
                String subject = ((ActivityListAdapter) adapter).getItemSubject(position);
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

            // Page index 0 requests the first page; the params carry only the uid.
            mSimplePageView.load(params, 0);
        }
    }

}
