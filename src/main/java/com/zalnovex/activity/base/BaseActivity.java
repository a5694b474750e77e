/*
 * Abstract activity base that fixes the start-up order for every screen. It applies the saved skin
 * theme before the framework creates the activity, registers with AppManager, hides the title bar,
 * optionally registers a connectivity receiver and loads the login state, then hands off to the
 * subclass through setup and then load. onResume and onPause forward to Umeng statistics unless
 * the activity is an ActivityGroup child. onDestroy undoes the AppManager entry and the receiver
 * registration. The receiver and its filter are static, so every instance registers the same two
 * objects.
 */
package com.zalnovex.activity.base;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.SkinSettingManager;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.service.NetWorkStateService;

import net.tsz.afinal.FinalActivity;

/**
 * @description: activity抽象基类，部分功能的增加
 */

public abstract class BaseActivity extends FinalActivity {

    /**
     * 网络变化的接收者
     */
    public static NetWorkStateService netReceiver = new NetWorkStateService();
    /**
     * Shared by all instances; each onCreate with openNetReceiver set adds the connectivity action
     * to this same filter again before registering.
     */
    public static IntentFilter netFilter = new IntentFilter();

    /**
     * 上下文
     */
    protected Context mContext = this;

    /**
     * 处理ui，如Toast之类
     */
    protected Handler mHandler = new Handler();

    /**
     * 是否是activityGroup的子类，是则不做友盟统计
     */
    protected boolean mIsActivityGroupChild = false;

    /**
     * 是否打开了网络监测开关
     */
    protected boolean openNetReceiver = true;

    /**
     * 皮肤主题id
     */
    protected int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 每个皮肤对应一个主题，根据保存的皮肤设置进行设置
        theme = new SkinSettingManager(this).getSkinFromPref();
        // setTheme runs before super.onCreate so the theme is in place before any view is built;
        // the value is a style id read from preferences by SkinSettingManager.
        setTheme(theme);
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        // Requesting the no-title feature has to come before any content view is set, so it stays
        // ahead of setup and load.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 注册网络状态改变时的接收者，默认开启，可设置openNetReceiver为false来避免加载
        if (openNetReceiver) {
            // openNetReceiver is read here, so a subclass must change it before onCreate, for
            // example in a field initializer, for it to take effect; the same flag gates
            // unregistration in onDestroy.
            loadNetListner();
        }
        // 检查登陆信息
        checkLogin();
        // 初始化，由子类实现
        setup(savedInstanceState);
        // 加载数据，由子类实现
        load();
    }

    /**
     * 加载网络监测事件监听器实例
     */
    private void loadNetListner() {
        if (netFilter == null) {
            netFilter = new IntentFilter();
        }
        if (netReceiver == null) {
            netReceiver = new NetWorkStateService();
        }
        netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registers the shared static receiver against this activity; onDestroy unregisters it
        // under the same flag.
        registerReceiver(netReceiver,netFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsActivityGroupChild) {
            MobclickAgent.onResume(mContext); // umeng stat
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mIsActivityGroupChild) {
            MobclickAgent.onPause(mContext);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivityFromStack(this);
        // Unregisters only when the flag is still set, matching the registration made in onCreate.
        if (openNetReceiver && netReceiver != null) unregisterReceiver(netReceiver);
    }

    /**
     * 加载数据，由子类实现
     */
    protected abstract void load();

    /**
     * Called from onCreate after checkLogin, so mLoginUserEntity is already filled; load runs
     * right after it.
     */
    protected abstract void setup(Bundle savedInstanceState);

    public Handler getHandler() {
        return this.mHandler;
    }


    /**
     * Taking a View lets a layout's onClick attribute close the activity directly.
     */
    public void finish(View v) {// 点击事件调用的finish方法，直接结束
        finish();
    }
    protected UserTableEntity mLoginUserEntity;

    /**
     * 检查登录信息，结果保存到mLoginUserEntity
     */
    protected void checkLogin() {
        // Runs before setup and load, so subclasses can read the login result there; what it holds
        // when nobody is logged in is decided by UserTableEntity.checkLogin.
        mLoginUserEntity = UserTableEntity.checkLogin(mContext);
    }

}
