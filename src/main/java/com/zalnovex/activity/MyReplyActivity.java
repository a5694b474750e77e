/*
 * Lists the replies of the logged-in user in a paged view backed by MyReplyAction and
 * DefaultThreadAdapter. Tapping a row opens PostActivity for that thread's tid and subject. Setup
 * marks the screen as an activity-group child, which is how MyThreadTabActivity hosts it as a tab.
 */
package com.zalnovex.activity;

import android.os.Bundle;

import com.zalnovex.action.MyReplyAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.DefaultThreadAdapter;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.widget.SimplePageView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReplyActivity extends BaseActivity {

    private SimplePageView mSimplePageView;
    
    @Override
    protected void setup(Bundle savedInstanceState) {
        mIsActivityGroupChild = true;

        // Must run before setContentView, because the content view is the page view's own root
        // layout; passing a null container makes SimplePageView supply that root.
        setupSimplePageView();
        setContentView(mSimplePageView.getRootLayout());
    }
    
    private void setupSimplePageView() {
        mSimplePageView = new SimplePageView(mContext, new MyReplyAction(mContext, mHandler),
                new DefaultThreadAdapter(mContext, null), null);
        mSimplePageView.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {

            @Override
            public void OnListItemClick(BaseAdapter adapter, int position) {
                
                // The cast relies on the adapter being the DefaultThreadAdapter built in
                // setupSimplePageView.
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
        
        // With nobody logged in the list simply stays empty; this screen never finishes itself.
        if (mLoginUserEntity != null) {

            JSONObject params = new JSONObject();
            try {
                params.put("uid", mLoginUserEntity.getUid());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Always starts from page 0, sending only the uid.
            mSimplePageView.load(params, 0);
        }
    }
}
