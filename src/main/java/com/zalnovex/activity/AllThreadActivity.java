/*
 * Shows a forum's thread list in pages, in one of two orders, with a star button to favorite the
 * forum and a sort button in the page toolbar. The chosen order picks the adapter type and the
 * ordertype sent by load; changing it rebuilds the SimplePageView and reloads. Favoriting sends
 * fid and the logged-in user through DoFavorForumAction and shows a progress dialog until the
 * result. The result then animates a tip and swaps the star. The star is also refreshed from the
 * user's stored favorites on setup, on resume and after a successful return from login.
 */
package com.zalnovex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.action.AllThreadAction;
import com.zalnovex.action.DoFavorForumAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.DefaultThreadAdapter;
import com.zalnovex.adapter.SubjectThreadAdapter;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.widget.SimplePageView;
import com.nordeto.R;

import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 板块所有帖子的列表页
 *
 */
public class AllThreadActivity extends BaseActivity {
	/**
	 * The sort constants pick the adapter, become the ordertype request value and are matched
	 * against the view tags in sortOnClick.
	 */
	private static final int ORDERTYPE_REPLY = 0;
	private static final int ORDERTYPE_SUBJECT = 1;
	@ViewInject(id = R.id.layout1)
	private LinearLayout mContentLayout;
	@ViewInject(id = R.id.tip)
	private TextView mTipTextView;
	@ViewInject(id = R.id.sortboard)
	private RelativeLayout mSortBoard;
	@ViewInject(id = R.id.item0)
	private View mItem0View;
	@ViewInject(id = R.id.item1)
	private View mItem1View;
	private BaseAdapter mAdapter;
	private SimplePageView mSimplePageView;
	private ImageView mFavorBtn;
	private Button mSortBtn;
	private ProgressDialog mProgressDialog;
	private DoFavorForumAction mDoFavorForumAction;
	/**
	 * Forum id from the "fid" extra; stays 0 if the extra is absent.
	 */
	private int mFid;
	private int ordertype = ORDERTYPE_REPLY;

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_allthread);
		Bundle params = this.getIntent().getExtras();
		if (params.containsKey("fid")) {
			mFid = params.getInt("fid");
		}
		// setupSimplePageView must come first because both buttons are added to its page toolbar.
		// setupFavorBtn must come before setupSortBtn because the sort button is laid out RIGHT_OF
		// the favor button's id.
		setupSimplePageView();
		setupFavorBtn();
		setupSortBtn();
		setupProgressDialog();
		setupDoFavorForumAction();
	}

	private void setupSimplePageView() {
		// Each call builds an empty adapter for the current order and a new SimplePageView over
		// it; sortOnClick relies on this to switch orders.
		switch (ordertype) {
		case ORDERTYPE_REPLY:
			mAdapter = new DefaultThreadAdapter(mContext, null);
			break;
		case ORDERTYPE_SUBJECT:
			mAdapter = new SubjectThreadAdapter(mContext, null);
			break;
		}
		mSimplePageView = new SimplePageView(mContext, new AllThreadAction(
				mContext, mHandler), mAdapter, mContentLayout);
		mSimplePageView
				.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {
					@Override
					public void OnListItemClick(BaseAdapter adapter,
							int position) {
						long tid;
						String subject;
						if (adapter instanceof DefaultThreadAdapter) {
							tid = ((DefaultThreadAdapter) mAdapter)
									.getItemTid(position);
							subject = ((DefaultThreadAdapter) mAdapter)
									.getItemSubject(position);
							((DefaultThreadAdapter) mAdapter).setIsReaded(true,
									position);
						} else {
							tid = ((SubjectThreadAdapter) mAdapter)
									.getItemTid(position);
							subject = ((SubjectThreadAdapter) mAdapter)
									.getItemSubject(position);
							((SubjectThreadAdapter) mAdapter).setIsReaded(true,
									position);
						}
						// A tid of 0 or less opens nothing.
						if (tid > 0) {
							Bundle param = new Bundle();
							param.putLong("tid", tid);
							param.putString("subject", subject);
							Util.go2Activity(mContext, PostActivity.class,
									param);
						}
					}
				});
	}

	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("数据传输中，请稍候……");
		mProgressDialog.setCancelable(true);
	}

	private void setupFavorBtn() {
		mFavorBtn = new ImageView(mContext);
		mFavorBtn.setId(R.id.favorbtn);
		mFavorBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mFavorBtn.setImageResource(R.drawable.ic_star_gray);
		RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
				Util.dp2px(mContext, 60.0F), RelativeLayout.LayoutParams.MATCH_PARENT);
		flp.addRule(RelativeLayout.CENTER_VERTICAL);
		mFavorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a logged-in user the tap opens the login screen with request code 0;
				// onActivityResult then rechecks login and the star on RESULT_OK.
				if (mLoginUserEntity != null) {
					mProgressDialog.show();
					JSONObject params = new JSONObject();
					try {
						params.put("fid", mFid);
						params.put("userentity", mLoginUserEntity);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mDoFavorForumAction.startRequest(params);
				} else {
					Util.go2ActivityForResult(mContext, UserLoginActivity.class,
							null, 0);
				}
			}
		});
		mSimplePageView.getPageToolBar().addView(mFavorBtn, flp);
		checkFavorite();
	}

	private void setupSortBtn() {
		mSortBtn = new Button(mContext);
		mSortBtn.setBackgroundResource(R.drawable.ic_btn_sort);
		RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
				Util.dp2px(mContext, 60.0F), RelativeLayout.LayoutParams.MATCH_PARENT);
		flp.addRule(RelativeLayout.CENTER_VERTICAL);
		flp.addRule(RelativeLayout.RIGHT_OF, mFavorBtn.getId());
		mSortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSortBoard.isShown()) {
					mSortBoard.setVisibility(View.GONE);
				} else {
					mSortBoard.setVisibility(View.VISIBLE);
				}
			}
		});
		mSimplePageView.getPageToolBar().addView(mSortBtn, flp);
	}

	private void setupDoFavorForumAction() {
		mDoFavorForumAction = new DoFavorForumAction(mContext, mHandler);
		mDoFavorForumAction
				.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
					@Override
					public void loadFinished(Map<String, Object> resMap) {
						mProgressDialog.dismiss();
						if (resMap.containsKey("success")) {
							// The value is unboxed from Integer, so "success" must map to an
							// Integer. Any state other than 1 or 2 only closes the dialog.
							int state = (Integer) resMap.get("success");
							// 1: saved as favorite, 2: favorite cancelled
							if (state == 1) {
								favorButtonAnimation("收藏成功");
								mFavorBtn.setImageResource(R.drawable.ic_star_goldern);
							} else if (state == 2) {
								favorButtonAnimation("取消收藏");
								mFavorBtn.setImageResource(R.drawable.ic_star_gray);
							}
						}
					}

					@Override
					public void loadFailed(String errMessage, HttpResponse rep) {
						mProgressDialog.dismiss();
					}
				});
	}

	private void checkFavorite() {
		boolean isFavor = false;
		if (mLoginUserEntity != null
				&& !Util.isEmptyString(mLoginUserEntity.getFavorForums())) {
			// getFavorForums is a semicolon-separated list whose entries start with a forum id,
			// optionally followed by a comma; e.g. "12,x;34,y" yields 12 and 34, and an mFid of 34
			// turns the star gold. An id that is not a number makes Integer.valueOf throw
			// NumberFormatException.
			String[] favorForums = mLoginUserEntity.getFavorForums().split(";");
			for (int i = 0; i < favorForums.length; ++i) {
				int favorFid = Integer.valueOf(favorForums[i].split(",")[0]);
				if (favorFid == mFid) {
					isFavor = true;
					break;
				}
			}
			if (isFavor) {
				mFavorBtn.setImageResource(R.drawable.ic_star_goldern);
			} else {
				mFavorBtn.setImageResource(R.drawable.ic_star_gray);
			}
		} else {
			mFavorBtn.setImageResource(R.drawable.ic_star_gray);
		}
	}

	@Override
	protected void load() {
		JSONObject params = new JSONObject();
		try {
			params.put("fid", mFid);
			// The ordertype sent equals the constant's value: 0 for the reply order, 1 for the
			// subject order.
			switch (ordertype) {
			case ORDERTYPE_REPLY:
				params.put("ordertype", 0);
				break;
			case ORDERTYPE_SUBJECT:
				params.put("ordertype", 1);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Always starts from page 0, so a sort change also returns to the first page.
		mSimplePageView.load(params, 0);
	}

	/**
	 * The tip text is visible only while the tip_favorforum animation runs: it is shown at the
	 * start and hidden again at the end.
	 */
	private void favorButtonAnimation(String tipText) {
		mTipTextView.setText(tipText);
		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.tip_favorforum);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTipTextView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTipTextView.setVisibility(View.GONE);
			}
		});
		mTipTextView.startAnimation(anim);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecking on resume lets a login or favorite change made on another screen show up
		// here.
		checkLogin();
		checkFavorite();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			checkLogin();
			checkFavorite();
		}
	}

	/**
	 * Tapping the open board outside an item just hides it and leaves the order unchanged.
	 */
	public void sortboardOnClick(View view) {
		mSortBoard.setVisibility(View.GONE);
	}

	public void sortOnClick(View view) {
		// The tapped view's tag must parse as an int. A value other than 0 or 1 leaves the order
		// and the check marks as they were, but the list is still rebuilt and reloaded.
		int tag = Integer.parseInt(view.getTag().toString());
		switch (tag) {
		case ORDERTYPE_REPLY:
			ordertype = ORDERTYPE_REPLY;
			mItem0View.setVisibility(View.VISIBLE);
			mItem1View.setVisibility(View.GONE);
			break;
		case ORDERTYPE_SUBJECT:
			ordertype = ORDERTYPE_SUBJECT;
			mItem0View.setVisibility(View.GONE);
			mItem1View.setVisibility(View.VISIBLE);
			break;
		}
		// The list is rebuilt with the adapter for the new order, then reloaded with the new
		// ordertype.
		setupSimplePageView();
		load();
		mSortBoard.setVisibility(View.GONE);
	}
}
