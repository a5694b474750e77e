/*
 * Hosts two child activities in a TabHost: the user's own threads and their replies. A RadioGroup
 * stands in for the tab indicators. Each radio change first recolours the previous and the new
 * button to suit the stored theme, then switches to the tab with the matching tag. The first tab
 * is selected at the end of setup.
 */
package com.zalnovex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.zalnovex.activity.base.BaseTabActivity;
import com.nordeto.R;

@SuppressWarnings("deprecation")
public class MyThreadTabActivity extends BaseTabActivity {

    private TabHost mTabHost;
    private RadioGroup mRadioGroup;
    /**
     * Holds the currently selected radio id so setTabOn can reset the old button's colour; it
     * starts at tabitem0 to match the initial check.
     */
    private int mSelectedItemId = R.id.tabitem0;
    private int theme;

    @Override
    protected void setup(Bundle savedInstanceState) {

        // The theme is applied before setContentView, so the layout inflates with day or night
        // attributes.
        theme = mSkinSettingManager.getSkinFromPref();
        setTheme(theme);

        setContentView(R.layout.activity_mythread);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The local activity manager is required because the tab contents are Intents that start
        // child activities.
        mTabHost.setup(getLocalActivityManager());
        mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        // The tags "MySubject" and "MyReply" must match the strings used in the radio listener
        // below.
        mTabHost.addTab(mTabHost.newTabSpec("MySubject")
                .setIndicator("MySubject")
                .setContent(new Intent(mContext, MySubjectActivity.class)));
        mTabHost.addTab(mTabHost.newTabSpec("MyReply").setIndicator("MyReply")
                .setContent(new Intent(mContext, MyReplyActivity.class)));

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                setTabOn(checkedId);
                
                switch (checkedId) {
                case R.id.tabitem0:
                    mTabHost.setCurrentTabByTag("MySubject");
                    break;
                case R.id.tabitem1:
                    mTabHost.setCurrentTabByTag("MyReply");
                    break;
                }
            }
        });
        // When this check changes the selection, the listener styles tabitem0 and shows the
        // MySubject tab.
        mRadioGroup.check(R.id.tabitem0);
    }
    
    /**
     * Gives the previously selected button the normal text colour and the new one the selected
     * colour, then records the new id. If both ids are tabitem0, the button ends with the selected
     * colour (day: 0xff333333, then 0xff999999). A theme other than day or night changes no
     * colours.
     */
    private void setTabOn(int checkedId){
        if(theme == R.style.DayTheme){
            ((RadioButton) mRadioGroup.findViewById(mSelectedItemId)).setTextColor(0xff333333);
            ((RadioButton) mRadioGroup.findViewById(checkedId)).setTextColor(0xff999999);
        }else if(theme == R.style.NightTheme){
            ((RadioButton) mRadioGroup.findViewById(mSelectedItemId)).setTextColor(0xffdbdbc8);
            ((RadioButton) mRadioGroup.findViewById(checkedId)).setTextColor(0xff6c6c6c);
        }
        mSelectedItemId = checkedId;
    }

}
