/*
 * A paged list of notifications for the logged-in user. Opening the screen resets the stored
 * unread notification count to zero. NotifyAction fetches the pages into NotifyAdapter inside the
 * layout's container, and a tapped notification opens its thread in PostActivity. The request
 * carries the user's uid, username and password plus the key fields returned by
 * Util.getXiziKeyParams.
 */
package com.zalnovex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zalnovex.action.NotifyAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.NotifyAdapter;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.widget.SimplePageView;
import com.nordeto.R;

import java.util.HashMap;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class NotifyActivity extends BaseActivity {
    
    @ViewInject(id = R.id.layout1)
    private LinearLayout mContentLayout;
    private SimplePageView mSimplePageView;
    
    @Override
    protected void setup(Bundle savedInstanceState) {
        setContentView(R.layout.activity_notify);
        
        // finish() does not end setup, so the count reset and page view below still run; load
        // repeats the login check.
        if(mLoginUserEntity == null){
            finish();
        }
        
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Zeroed as soon as the screen opens, before any notification is fetched, and committed
        // synchronously.
        editor.putInt(Config.USER_NOTIFY_COUNT_KEY, 0);
        editor.commit();
        
        setupSimplePageView();
    }

    private void setupSimplePageView() {
        // The list is placed inside layout1 of activity_notify, not set as the whole content view.
        mSimplePageView = new SimplePageView(mContext, new NotifyAction(mContext, mHandler), 
                new NotifyAdapter(mContext, null), mContentLayout);
        mSimplePageView.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {
            @Override
            public void OnListItemClick(BaseAdapter adapter, int position) {
                // NotifyAdapter exposes getTid rather than getItemTid, and the cast relies on the
                // adapter passed above.
                long tid = ((NotifyAdapter) adapter).getTid(position);
                String subject = ((NotifyAdapter) adapter).getItemSubject(position);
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
                // Fetched once per load, so xzkey and randomStr come from the same call. If
                // anything in this block throws, params keep only the fields put before that point
                // and are still sent.
                HashMap<String, String> paramsMap = Util.getXiziKeyParams();
                params.put("uid", mLoginUserEntity.getUid());
                params.put("username", mLoginUserEntity.getUsername());
                params.put("password", mLoginUserEntity.getPassword());
                params.put("xzkey", paramsMap.get("xzkey"));
                params.put("randomStr", paramsMap.get("randomStr"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Page 0 asks for the first page of notifications.
            mSimplePageView.load(params, 0);
        }
    }
}
