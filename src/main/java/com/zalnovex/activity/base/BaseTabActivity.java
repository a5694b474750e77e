/*
 * Shared lifecycle for tab-host screens. Each one applies the saved day or night theme, registers
 * itself in the AppManager stack on create and leaves it on destroy, and reports resume and pause
 * to the analytics agent. Subclasses build their content in setup, which runs last in onCreate.
 */
package com.zalnovex.activity.base;

import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.SkinSettingManager;

/**
 * Base of the tab hosts. Their child screens skip the umeng statistics, so they are reported here.
 */
@SuppressWarnings("deprecation")
public abstract class BaseTabActivity extends TabActivity {

    protected Context mContext = this;

    protected Handler mHandler = new Handler();

    protected SkinSettingManager mSkinSettingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSkinSettingManager = new SkinSettingManager(this);
        // As in BaseActivity, the saved skin is applied before super.onCreate.
        setTheme(mSkinSettingManager.getSkinFromPref());
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        // The window feature has to be requested before any content is set, which is why setup
        // runs only after this call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setup(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivityFromStack(this);
    }

    protected abstract void setup(Bundle savedInstanceState);

}
