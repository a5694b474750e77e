/*
 * A settings screen. It lets the user switch between day and night themes, clear the image cache
 * and a stored forums file, check the server for a newer app version, and open the history,
 * message settings, feedback and about screens. A theme change is written through
 * SkinSettingManager and read back. The item backgrounds, labels and shadow are then recoloured to
 * match, and a broadcast announces the change. The version check keeps a has-new flag in shared
 * preferences, and setup reads that flag on later launches to show the "new" label. The public
 * methods taking a View have the signature an android:onClick handler needs.
 */
package com.zalnovex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovex.action.VersionCheckAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.SkinSettingManager;
import com.zalnovex.common.Util;
import com.zalnovex.entity.VersionEntity;
import com.zalnovex.widget.BaseSlidingToggleButton;
import com.zalnovex.widget.CustomDialog;
import com.zalnovex.widget.SlidingToggleButton;
import com.nordeto.R;

import java.io.File;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class MoreActivity extends BaseActivity {

    /**
     * Opened once in setup and reused by checkVersion, so both read and write the has-new flag in
     * the same preferences file.
     */
    private SharedPreferences mSharedPreferences;

    @ViewInject(id = R.id.background_layout)
    private ScrollView background_layout;
    @ViewInject(id = R.id.shadow)
    private ImageView shadow;
    @ViewInject(id = R.id.item1)
    private RelativeLayout item1;
    @ViewInject(id = R.id.item2)
    private RelativeLayout item2;
    @ViewInject(id = R.id.item3)
    private RelativeLayout item3;
    @ViewInject(id = R.id.item4)
    private RelativeLayout item4;
    @ViewInject(id = R.id.item5)
    private RelativeLayout item5;
    @ViewInject(id = R.id.item6)
    private RelativeLayout item6;
    @ViewInject(id = R.id.item7)
    private RelativeLayout item7;
    /**
     * tv1 to tv7 are the seven item labels; setSettingTextColor always recolours them together
     * with a single colour.
     */
    @ViewInject(id = R.id.tv1)
    private TextView tv1;
    @ViewInject(id = R.id.tv2)
    private TextView tv2;
    @ViewInject(id = R.id.tv3)
    private TextView tv3;
    @ViewInject(id = R.id.tv4)
    private TextView tv4;
    @ViewInject(id = R.id.tv5)
    private TextView tv5;
    @ViewInject(id = R.id.tv6)
    private TextView tv6;
    @ViewInject(id = R.id.tv7)
    private TextView tv7;

    /**
     * Made visible whenever the stored has-new flag is true; checkVersion also shows or hides it
     * after each completed check.
     */
    @ViewInject(id = R.id.labelnew)
    private TextView mNewTextView;
    /**
     * Checked stands for the night theme and unchecked for the day theme, both at startup and in
     * the change listener.
     */
    @ViewInject(id = R.id.slidingToggleButton)
    private SlidingToggleButton mSlidingToggleButton;
    private SkinSettingManager mSkinSettingManager;

    @Override
    protected void setup(Bundle savedInstanceState) {
        mIsActivityGroupChild = true;
        setContentView(R.layout.activity_more);

        mSharedPreferences = mContext.getSharedPreferences(
                Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);

        // A missing key defaults to false. Setup only ever makes the label visible and never hides
        // it, so a false flag leaves the label as the layout inflated it.
        if (mSharedPreferences.getBoolean(Config.VERSION_HASNEW_KEY, false)) {
            mNewTextView.setVisibility(View.VISIBLE);
        }

        initSkinSwitchButton();
    }

    /**
     * Syncs the toggle with the stored theme, then installs the listener that persists and applies
     * each change. The colour and background helpers run only from this listener, not during
     * setup.
     */
    private void initSkinSwitchButton() {
        mSkinSettingManager = new SkinSettingManager(mContext);
        int current_type = mSkinSettingManager.getSkinFromPref();
        // Only the two known theme ids move the toggle; any other stored value leaves it in its
        // inflated state.
        switch (current_type) {
        case R.style.DayTheme:
            mSlidingToggleButton.setChecked(false);
            break;
        case R.style.NightTheme:
            mSlidingToggleButton.setChecked(true);
            break;
        }
        mSlidingToggleButton
                .setOnCheckedChanageListener(new BaseSlidingToggleButton.OnCheckedChanageListener() {

                    @Override
                    public void onCheckedChanage(
                            BaseSlidingToggleButton slidingToggleButton,
                            boolean isChecked) {
                        // The choice is saved first and then read back below, so the restyle
                        // follows what SkinSettingManager returns rather than isChecked directly.
                        if (isChecked) {
                            mSkinSettingManager
                                    .setSkinToPref(R.style.NightTheme);
                        } else {
                            mSkinSettingManager.setSkinToPref(R.style.DayTheme);
                        }

                        if (mSkinSettingManager.getSkinFromPref() == R.style.NightTheme) {
                            background_layout
                                    .setBackgroundColor(0xff0e121a);
                            // Night drawables go to the same item slots as the day set in the else
                            // branch, keeping the top/middle/bottom grouping identical in both
                            // themes.
                            setItemStyle(
                                    R.drawable.bg_selector_rouncorner_top_1_night,
                                    R.drawable.bg_selector_rouncorner_1_night,
                                    R.drawable.bg_selector_noroundcorner_1_night,
                                    R.drawable.bg_selector_rouncorner_bottom_1_night);

                            setSettingTextColor(0xffdbdbc8);

                            // The night shadow uses an ARGB colour with a non-zero alpha, so it
                            // tints whatever lies beneath it.
                            shadow.setImageDrawable(new ColorDrawable(
                                    0x71000000));
                        } else {
                            background_layout
                                    .setBackgroundColor(0xffeaeff0);

                            setItemStyle(R.drawable.bg_selector_rouncorner_top_1,
                                    R.drawable.bg_selector_rouncorner_1,
                                    R.drawable.bg_selector_noroundcorner_1,
                                    R.drawable.bg_selector_rouncorner_bottom_1);

                            setSettingTextColor(0xff333333);

                            // An alpha byte of 00 makes this colour fully transparent, so in day
                            // mode the shadow view shows nothing.
                            shadow.setImageDrawable(new ColorDrawable(
                                    0x00ffffff));
                        }

                        // Sent after the local restyle. Any receiver must register for exactly
                        // this action string to hear theme changes.
                        mContext.sendBroadcast(new Intent(
                                "theme_broadcast"));
                    }
                });
    }

    private void setSettingTextColor(int color) {
        tv1.setTextColor(color);
        tv2.setTextColor(color);
        tv3.setTextColor(color);
        tv4.setTextColor(color);
        tv5.setTextColor(color);
        tv6.setTextColor(color);
        tv7.setTextColor(color);
    }

    /**
     * Items 1 to 3 each get the fully rounded background and stand alone. Items 4 to 7 form one
     * stacked group: 4 takes the top shape, 5 and 6 the square middle, and 7 the bottom. Adding or
     * reordering items means changing this mapping.
     */
    private void setItemStyle(int topStyle,int roundStyle,int noroundStyle,int bottomStyle){
        item1.setBackgroundResource(roundStyle);
        item2.setBackgroundResource(roundStyle);
        item3.setBackgroundResource(roundStyle);
        item4.setBackgroundResource(topStyle);
        item5.setBackgroundResource(noroundStyle);
        item6.setBackgroundResource(noroundStyle);
        item7.setBackgroundResource(bottomStyle);
    }
    
    /**
     * Nothing is fetched when the screen loads; the version check runs only when checkVersion is
     * triggered.
     */
    @Override
    protected void load() {
    }

    public void history(View v) {
        
        Util.go2Activity(mContext, BrowserHistoryActivity.class, null);
    }

    public void messageSetting(View v) {
        
        Util.go2Activity(mContext, MessageSettingActivity.class, null);
    }

    public void clearCache(View v) {
        
        // Nothing is cleared until the OK button is pressed; cancel only dismisses the dialog.
        final CustomDialog dialog = new CustomDialog(mContext,
                R.style.CustomDialogTheme);
        dialog.showInfo("是否清除数据", "清除", "取消");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The cache instance is pointed at Config.CACHE_FOLDER before clearing, so the
                // clear acts on that folder.
                FinalBitmap finalBitmap = FinalBitmap.create(mContext);
                finalBitmap.configDiskCachePath(Config.CACHE_FOLDER);
                finalBitmap.clearCache();

                // The path is built as Config.DATA_PATH + "/data/" + package name + "/files/" +
                // Config.FORUMDS_NAME, which ties the file to this app's own files directory.
                File forumsFile = new File(Config.DATA_PATH + "/data/"
                        + mContext.getPackageName() + "/files/"
                        + Config.FORUMDS_NAME);
                // The exists check skips a missing file quietly. The boolean result of delete is
                // ignored, so a failed delete still closes the dialog.
                if (forumsFile.exists()) {
                    forumsFile.delete();
                }
                dialog.dismiss();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private VersionCheckAction mVersionCheckAction;

    public void checkVersion(View v) {

        // Shown before the try block, so the user sees it even when the request cannot be built.
        Toast.makeText(mContext, "检测新版本，请稍候", Toast.LENGTH_SHORT).show();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            // 版本号
            int versioncode = info.versionCode;

            // The request body carries only the installed version code; for example, versionCode
            // 12 is sent as {"versioncode":12}.
            JSONObject params = new JSONObject();
            params.put("versioncode", versioncode);

            // A new action is created on every press and kept in the field, replacing the one from
            // any earlier check.
            mVersionCheckAction = new VersionCheckAction(mContext, mHandler);
            mVersionCheckAction.startRequest(params);
            mVersionCheckAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

                @Override
                public void loadFinished(Map<String, Object> map) {
                    // A null "pushdata" entry is treated as "already up to date"; any
                    // VersionEntity means a newer release is offered.
                    VersionEntity version = (VersionEntity) map
                            .get("pushdata");
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    if (version == null) {
                        editor.putBoolean(Config.VERSION_HASNEW_KEY, false);
                        // commit writes synchronously, so the flag is on disk before the label
                        // changes and the next setup reads the same value.
                        editor.commit();
                        mNewTextView.setVisibility(View.GONE);
                        Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        editor.putBoolean(Config.VERSION_HASNEW_KEY, true);
                        editor.commit();
                        mNewTextView.setVisibility(View.VISIBLE);
                        // Version name, download URL and description are passed straight to the
                        // dialog without checks.
                        String versionname = version.getVersionname();
                        String url = version.getUrl();
                        String content = version.getContent();
                        createDialog(content, url, versionname);
                    }
                }

                @Override
                public void loadFailed(String errMessage, HttpResponse rep) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the update; url is final because the OK listener reads it after this method returns.
     */
    private void createDialog(String content, final String url,
            String versionname) {
        final CustomDialog dialog = new CustomDialog(mContext,
                R.style.CustomDialogTheme);
        // The title is "V" appended to a fixed prefix and then the version name; for example,
        // versionname "2.1" ends the title with "V2.1".
        dialog.showInfo("检测到新版本V" + versionname, content, "前往下载", "以后再说");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the URI to whatever app resolves it; if none does,
                // startActivity throws ActivityNotFoundException before the dialog is dismissed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void feedback(View v) {
        // The fixed username and isFeedback=true tell MessageSendActivity to open in feedback
        // mode, addressed to that fixed recipient.
        Bundle bundle = new Bundle();
        bundle.putString("username",
                "手机端客服");
        bundle.putBoolean("isFeedback", true);
        Util.go2Activity(mContext, MessageSendActivity.class, bundle);
    }

    public void about(View v) {
        Util.go2Activity(mContext, AboutActivity.class, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, false reports the event as unhandled and skips the superclass
        // handling, so this screen does not close itself on back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
