/*
 * Runs the home feed: a pull-to-refresh list of focus images, a headline, a recommended item and
 * pushed threads, with a "more" footer for further rows, a sort board and a forum board. load or a
 * sort change reloads the whole feed through HomeAction, whose result replaces mAdapter. The more
 * footer calls HomeMoreAction, whose result is appended to that adapter. Both actions share the
 * sort value set in sortOnClick, and mCurrentSort is handed to each new adapter. onResume
 * recolours the boards, and any views the adapter already holds, to match the day or night skin.
 */
package com.zalnovex.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.action.HomeAction;
import com.zalnovex.action.HomeMoreAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.HomeAdapter;
import com.zalnovex.common.SkinSettingManager;
import com.zalnovex.common.Util;
import com.zalnovex.entity.HomeFocusImageEntity;
import com.zalnovex.entity.HomeHeadllineEntity;
import com.zalnovex.entity.HomePushdataEntity;
import com.zalnovex.entity.HomeRecommendEntity;
import com.zalnovex.widget.CustomToast;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListViewAndMore;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
	
	@ViewInject(id = R.id.sortboard)
	private RelativeLayout mSortBoard;
	@ViewInject(id = R.id.forumboard)
	private LinearLayout mForumBoard;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListViewAndMore mPullListView;
	@ViewInject(id = R.id.sortbtn)
	private Button mSortButton;
	@ViewInject(id = R.id.ic_time)
	private ImageView mTimeImageView;
	@ViewInject(id = R.id.ic_hot)
	private ImageView mHotImageView;
	@ViewInject(id = R.id.shadow)
	private ImageView shadow;
	@ViewInject(id = R.id.pull_to_refresh_text)
	private TextView pull_to_refresh_text;
	@ViewInject(id = R.id.btnitem1)
	private Button btnitem1;
	@ViewInject(id = R.id.btnitem2)
	private Button btnitem2;
	@ViewInject(id = R.id.btnitem3)
	private Button btnitem3;
	@ViewInject(id = R.id.btnitem4)
	private Button btnitem4;
	@ViewInject(id = R.id.btnitem5)
	private Button btnitem5;
	@ViewInject(id = R.id.btnitem6)
	private Button btnitem6;

	/**
	 * 4353 is the value sortOnClick sets for time order and 4352 the value it sets for hot order;
	 * each new HomeAdapter receives it.
	 */
	private int mCurrentSort = 4353; // 或者4352

	/**
	 * Set by sortOnClick and cleared by the next successful full load, which shows the
	 * sort-updated toast once.
	 */
	private boolean isSortChange;
	private HomeAdapter mAdapter;
	private HomeAction mAction;
	private HomeMoreAction mMoreAction;

	/**
	 * Kept from the last full load because an item click at position 2 depends on whether a
	 * recommended entry exists.
	 */
	private HomeRecommendEntity mHomeRecommendEntity;

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_home);

		setupPullListView();
		setupAction();
		setupMoreAction();

	}

	@Override
	protected void onResume() {
		super.onResume();
		SkinSettingManager mSkinSettingManager = new SkinSettingManager(mContext);
		// Text colours are swapped only where a view still shows the other skin's value, so
		// resuming twice in the same skin leaves them unchanged.
		if (mSkinSettingManager.getSkinFromPref() == R.style.NightTheme) {
			pull_to_refresh_text.setTextColor(Color.parseColor("#dbdbc8"));
			mPullListView.setBackgroundColor(Color.parseColor("#0e121a"));
			shadow.setImageDrawable(new ColorDrawable(0x71000000));

			int fTopStyle = R.drawable.bg_selector_rouncorner_top_1_night;
			int fNormalStyle = R.drawable.bg_selector_noroundcorner_1_night;
			int fBottomStyle = R.drawable.bg_selector_rouncorner_bottom_1_night;
			int fTextColor = Color.parseColor("#dbdbc8");
			
			setForumBoardStyle(fTopStyle, fNormalStyle, fBottomStyle, fTextColor);

			// mAdapter is null until the first full load finishes; after that, only the views it
			// already holds are recoloured.
			if (mAdapter != null) {
				if (mAdapter.getmViewlist() != null) {
					for (View view : mAdapter.getmViewlist()) {
						view.setBackgroundResource(R.drawable.list_selector_default_night);
					}
				}
				if (mAdapter.getmTextViewArray() != null) {
					int textColor;
					for (int i = 0; i < mAdapter.getmTextViewArray().size(); i++) {
						TextView tv = mAdapter.getmTextViewArray().valueAt(i);
						// Day main text #333333 becomes #dbdbc8, and day secondary text #999999
						// becomes #6c6c6c; any other colour is left alone.
						textColor = tv.getCurrentTextColor();
						if (textColor == 0xff333333) { // #333333
							tv.setTextColor(fTextColor);
						}
						if (textColor == 0xff999999) { // #999999
							tv.setTextColor(0xff6c6c6c);
						}
					}
				}
				if (mAdapter.getmMoreViewList() != null && mAdapter.getmMoreViewList().size() > 0) {
					mAdapter.getmMoreViewList().get(0).setTextColor(fTextColor);
				}
			}

		} else {
			pull_to_refresh_text.setTextColor(Color.parseColor("#333333"));
			mPullListView.setBackgroundColor(Color.parseColor("#EAEFF0"));
			shadow.setImageDrawable(new ColorDrawable(0xffffff));

			int fTopStyle = R.drawable.bg_selector_rouncorner_top_1;
			int fNormalStyle = R.drawable.bg_selector_noroundcorner_1;
			int fBottomStyle = R.drawable.bg_selector_rouncorner_bottom_1;
			int fTextColor = Color.parseColor("#333333");
			
			setForumBoardStyle(fTopStyle, fNormalStyle, fBottomStyle, fTextColor);
			
			if (mAdapter != null) {
				int textColor;
				if (mAdapter.getmViewlist() != null) {
					for (View view : mAdapter.getmViewlist()) {
						view.setBackgroundResource(R.drawable.list_selector_default);
					}
				}
				if (mAdapter.getmTextViewArray() != null) {
					for (int i = 0; i < mAdapter.getmTextViewArray().size(); i++) {
						TextView tv = mAdapter.getmTextViewArray().valueAt(i);
						// This is the reverse of the night mapping: #dbdbc8 goes back to #333333,
						// and #6c6c6c goes back to #999999.
						textColor = tv.getCurrentTextColor();
						if (textColor == 0xffdbdbc8) { // #dbdbc8
							tv.setTextColor(fTextColor);
						}
						if (textColor == 0xff6c6c6c) { // #6c6c6c
							tv.setTextColor(0xff999999);
						}
					}
				}
				if (mAdapter.getmMoreViewList() != null && mAdapter.getmMoreViewList().size() > 0) {
					mAdapter.getmMoreViewList().get(0).setTextColor(fTextColor);
				}
			}
		}
	}
	
	/**
	 * Button 1 takes the top rounded background, buttons 2 to 5 the plain one and button 6 the
	 * bottom one. A value of -1 for any argument skips that part, though both onResume branches
	 * pass real values.
	 */
	private void setForumBoardStyle(int fTopStyle, int fNormalStyle, int fBottomStyle, int fTextColor){
		if (fTopStyle != -1)
			btnitem1.setBackgroundResource(fTopStyle);
			
		if (fNormalStyle != -1) {
			btnitem2.setBackgroundResource(fNormalStyle);
			btnitem3.setBackgroundResource(fNormalStyle);
			btnitem4.setBackgroundResource(fNormalStyle);
			btnitem5.setBackgroundResource(fNormalStyle);
		}
		if (fBottomStyle != -1)
			btnitem6.setBackgroundResource(fBottomStyle);
		
		if (fTextColor != -1) {
			btnitem1.setTextColor(fTextColor);
			btnitem2.setTextColor(fTextColor);
			btnitem3.setTextColor(fTextColor);
			btnitem4.setTextColor(fTextColor);
			btnitem5.setTextColor(fTextColor);
			btnitem6.setTextColor(fTextColor);
		}
	}

	private void setupPullListView() {
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				load();
			}
		});

		mPullListView.setOnMoreViewClickListener(new PullToRefreshListViewAndMore.OnMoreViewClickListener() {

			@Override
			public void OnClick(View view) {
				loadMore();
			}
		});

		mPullListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// tid stays 0 for position 0, so that click does nothing. A row whose getter gives
				// 0 or less falls to the browser branch below, which acts only for a recommended
				// row at position 2.
				long tid = 0;
				String subject = null;
				switch (position) {
				case 0: // PushTable
					break;
				case 1: // 头条
					tid = mAdapter.getHeadlineTid();
					subject = mAdapter.getHeadlineSubject();
					break;
				case 2: // 荐版
					// Position 2 is the recommended row only when the last load returned one;
					// otherwise it is treated like any pushed row.
					if (mHomeRecommendEntity != null) {
						tid = mAdapter.getRecommendTid();
						subject = mAdapter.getRecommendSubject();
					} else {
						mAdapter.setIsReaded(true, position);
						tid = mAdapter.getPushDataTid(position);
						subject = mAdapter.getPushDataSubject(position);
					}
					break;
				default:
					mAdapter.setIsReaded(true, position);
					tid = mAdapter.getPushDataTid(position);
					subject = mAdapter.getPushDataSubject(position);
					break;

				}
				if (tid > 0) {
					Bundle param = new Bundle();
					param.putLong("tid", tid);
					param.putString("subject", subject);
					Util.go2Activity(mContext, PostActivity.class, param);
				} else {
					// A recommended entry without a positive tid opens its URL in BrowserActivity;
					// when the URL is null, the click does nothing.
					if (position == 2 && mHomeRecommendEntity != null) {
						String url = mAdapter.getRecommendUrl();
						if (url != null) {
							Bundle param = new Bundle();
							param.putString("toBrowserUrl", url);
							Util.go2Activity(mContext, BrowserActivity.class, param);
						}
					}
				}
			}
		});
	}

	private void setupAction() {
		mAction = new HomeAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void loadFinished(Map<String, Object> map) {

				// The toast appears only for the reload that sortOnClick started, because the flag
				// is cleared here.
				if (isSortChange) {
					CustomToast.showText("列表排序已更新");
					isSortChange = false;
				}
				ArrayList<HomeFocusImageEntity> focusimageArray = (ArrayList<HomeFocusImageEntity>) map.get("focusimage");
				HomeHeadllineEntity headlineData = (HomeHeadllineEntity) map.get("headline");
				mHomeRecommendEntity = (HomeRecommendEntity) map.get("recommend");
				ArrayList<HomePushdataEntity> pushdata = (ArrayList<HomePushdataEntity>) map.get("pushdata");
				// The "more" entry must be present, because unboxing a missing Boolean throws.
				boolean more = (Boolean) map.get("more");

				// Each full load replaces the adapter, so pushed rows added by loadMore are
				// dropped and the list shows only this result.
				mAdapter = new HomeAdapter(mContext, headlineData, pushdata, focusimageArray, mHomeRecommendEntity, mCurrentSort);
				mPullListView.setAdapter(mAdapter, more);
				mPullListView.onRefreshComplete();
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mPullListView.onRefreshComplete();
			}
		});
	}

	private void setupMoreAction() {
		mMoreAction = new HomeMoreAction(mContext, mHandler);
		mMoreAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void loadFinished(Map<String, Object> map) {
				ArrayList<HomePushdataEntity> pushdataArray = (ArrayList<HomePushdataEntity>) map.get("pushdata");
				boolean more = (Boolean) map.get("more");
				// Further rows are appended to the current adapter; the footer comes back for
				// another request only while the result says more rows exist.
				mAdapter.addPushData(pushdataArray);
				if (more) {
					mPullListView.resetFooterView();
				} else {
					mPullListView.removeFooterView();
				}
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				// The footer is reset just as on success, and a non-empty error text is shown as a
				// toast.
				mPullListView.resetFooterView();
				if (!Util.isEmptyString(errMessage)) {
					CustomToast.showText(errMessage);
				}
			}
		});
	}

	@Override
	protected void load() {
		mPullListView.setRefreshing();
		// A null parameter object asks for the whole feed, using whatever sort value was last set
		// on mAction.
		mAction.startRequest(null);
	}

	private void loadMore() {
		JSONObject params = new JSONObject();
		try {
			// The number of pushed rows already held is sent as "count". mAdapter must already
			// exist, which means a full load has finished.
			params.put("count", mAdapter.getPushdataCount());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mMoreAction.startRequest(params);
	}

	public void createPostSpecial10(View view) {
		// The two boards never show together: each toggle hides the other board first, then flips
		// its own visibility.
		if (mSortBoard.isShown()) {
			mSortBoard.setVisibility(View.GONE);
		}
		if (mForumBoard.isShown()) {
			mForumBoard.setVisibility(View.GONE);
		} else {
			mForumBoard.setVisibility(View.VISIBLE);
		}
	}

	public void sort(View view) {
		if (mForumBoard.isShown()) {
			mForumBoard.setVisibility(View.GONE);
		}
		if (mSortBoard.isShown()) {
			mSortBoard.setVisibility(View.GONE);
		} else {
			mSortBoard.setVisibility(View.VISIBLE);
		}

	}

	public void forumboardOnClick(View view) {
		mForumBoard.setVisibility(View.GONE);
	}

	public void sortboardOnClick(View view) {
		mSortBoard.setVisibility(View.GONE);
	}

	public void forumOnClick(View view) {
		// Each forum button carries its fid as a numeric tag and its forum name as its text; these
		// become the fid and title for CreatePostActivity.
		int fid = Integer.parseInt(view.getTag().toString());
		Bundle params = new Bundle();
		params.putInt("fid", fid);
		params.putString("title", ((Button) view).getText().toString());
		Util.go2Activity(mContext, CreatePostActivity.class, params);
		mForumBoard.setVisibility(View.GONE);
	}

	public void sortOnClick(View view) {
		switch (view.getId()) {
		case R.id.sort_time:
			mSortButton.setText(getResources().getString(R.string.LABEL_SORT_TIME));
			// Both actions get the same sort, so later rows from loadMore follow the order of the
			// reload started below.
			mAction.setSortUrl(4353);
			mMoreAction.setSortUrl(4353);
			mCurrentSort = 4353;
			mTimeImageView.setVisibility(View.VISIBLE);
			mHotImageView.setVisibility(View.GONE);
			break;
		case R.id.sort_hot:
			mSortButton.setText(getResources().getString(R.string.LABEL_SORT_HOT));
			mAction.setSortUrl(4352);
			mMoreAction.setSortUrl(4352);
			mCurrentSort = 4352;
			mHotImageView.setVisibility(View.VISIBLE);
			mTimeImageView.setVisibility(View.GONE);
			break;
		// An unknown id keeps the current sort but still triggers the reload and the toast.
		default:
			break;
		}
		mPullListView.setRefreshing();
		isSortChange = true;
		mAction.startRequest(null);
		mSortBoard.setVisibility(View.GONE);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 屏蔽了back键
			return false;
		} else {
			// Every key other than back goes to the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

}
