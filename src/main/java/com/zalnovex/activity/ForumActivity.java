/*
 * Shows forums in an expandable list whose group 0 holds the logged-in user's favourite forums,
 * and whose rows can carry today's post counts. load attaches the adapter, reads the counts saved
 * in shared preferences and, when the user has favourites, fills and expands group 0. Tapping
 * group 0 reloads this data; with no user it empties the group and opens the login screen instead.
 * Tapping a child opens ThreadTabActivity for that forum.
 */
package com.zalnovex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.ForumExpandableListAdapter;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ForumEntity;
import com.nordeto.R;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumActivity extends BaseActivity {

	private ForumExpandableListAdapter mAdapter;
	@ViewInject(id = R.id.forums)
	ExpandableListView mExpandableListView;
	private JSONObject mTodayPostNum;

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_forum);

		mAdapter = new ForumExpandableListAdapter(mContext);

		setupExpandableListView();
	}

	private void setupExpandableListView() {
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true marks the group click as handled, so the list does not expand
				// group 0 for a user who is not logged in; other groups keep the default expand
				// and collapse.
				boolean returnFlag = false;
				loadTodayPostNum();
				
				if ( groupPosition == 0) {
					
					checkLogin();
					if (mLoginUserEntity != null) {
						loadFavorForumData();
					}else {
						((ForumExpandableListAdapter)parent.getExpandableListAdapter()).setFavorForumData(new ArrayList<ForumEntity>());
						mAdapter.notifyDataSetChanged();
						Util.go2Activity(mContext, UserLoginActivity.class, null);
						returnFlag = true;
					}
				}
				
				return returnFlag;
			}
		});
		
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Bundle params = new Bundle();
				// The child id is narrowed to int because ThreadTabActivity receives fid through
				// putInt.
				params.putInt("fid", (int) mAdapter.getChildId(groupPosition, childPosition));
				params.putString("title", mAdapter.getChildName(groupPosition, childPosition));
				Util.go2Activity(mContext, ThreadTabActivity.class, params);
				return false;
			}
		});
	}

	/** 
* 加载用户收藏的版块
*/
	private void loadFavorForumData() {
		ArrayList<ForumEntity> forumEntityArray = new ArrayList<ForumEntity>();
		String favorForumStr = mLoginUserEntity.getFavorForums();
		ForumEntity entity;
		if (favorForumStr != null) {
			// The saved string is a list of ';'-separated "fid,name" entries: for example
			// "12,News;34,Help" gives forums 12 and 34, and an empty entry such as one left by a
			// trailing ';' is skipped. Each kept entry needs a numeric fid and a name after the
			// comma, or the parsing throws.
			String[] forumInfos = favorForumStr.split(";");
			for (int i = 0; i < forumInfos.length; i++) {
				if(Util.isEmptyString(forumInfos[i])) continue;
				String[] forumInfo = forumInfos[i].split(",");
				entity = new ForumEntity();
				entity.setFid(Integer.valueOf(forumInfo[0]));
				entity.setForumName(forumInfo[1]);
				// When the counts have no key for this fid, getInt throws; that is caught here,
				// and the forum keeps no today count.
				try {
					if(mTodayPostNum != null){
						entity.setTodayPostNum(mTodayPostNum.getInt(forumInfo[0]));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				forumEntityArray.add(entity);
			}
			// With a null favourite string, the adapter's favourite data is left as it was.
			mAdapter.setFavorForumData(forumEntityArray);
		}
	}

	private void loadTodayPostNum() {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		// The stored value is JSON whose "items" object maps fids to today's post counts; when it
		// is absent or cannot be parsed, the previous counts stay in place.
		if(mSharedPreferences.getString(Config.TODAY_POST_NUM_KEY, null) != null){
			try {
				mTodayPostNum = new JSONObject(mSharedPreferences.getString(Config.TODAY_POST_NUM_KEY, null)).getJSONObject("items");
				mAdapter.setTodayPostNum(mTodayPostNum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void load() {
		mExpandableListView.setAdapter(mAdapter);
		
		loadTodayPostNum();
		
		if (mLoginUserEntity != null && !Util.isEmptyString(mLoginUserEntity.getFavorForums())) {
			loadFavorForumData();
			mExpandableListView.expandGroup(0);
		}
	}

	public void search(View view) {
		Util.go2Activity(mContext, ThreadSearchActivity.class, null);
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //屏蔽了back键
            return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
    }
}
