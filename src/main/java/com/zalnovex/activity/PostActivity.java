/*
 * Shows one forum thread in a pull-to-refresh WebView, one page at a time, and lets the user favor
 * it, mark it good, reply to it and share it. setup builds the views and wires five request
 * actions. onResume reloads the login user and calls init. The init answer sets mTotal and the
 * favor and good flags, rebuilds the page strip and, when mToLastPage is set, jumps to the last
 * page. load turns mTid, mCurrentPage, ordertype and the night theme into a read.php URL; pull-up,
 * page-strip taps, sort changes, reply results and that jump all go through it. Link taps inside
 * the page open other screens instead of loading in place.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zalnovex.action.PostFavorAction;
import com.zalnovex.action.PostGoodAction;
import com.zalnovex.action.PostInitAction;
import com.zalnovex.action.PostUnfavorAction;
import com.zalnovex.action.PostUngoodAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.CookieUtil;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.HistoryTableEntity;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.widget.CustomToast;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshWebView;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子界面
 */
public class PostActivity extends BaseActivity {

	/**
	 * Scrolled by mRunnable so that the current page number is in view when the page panel opens.
	 */
	@ViewInject(id = R.id.horizontalscrollview)
	private HorizontalScrollView mHorizontalScrollView;

	@ViewInject(id = R.id.radiogroup)
	private RadioGroup mTitleRadioGroup;

	/**
	 * Holds one TextView per page; setupPageNum clears and refills it.
	 */
	@ViewInject(id = R.id.linearlayout)
	private LinearLayout mLinearLayout;

	/**
	 * Panel holding the page strip. The page button toggles it, any touch on the WebView hides it,
	 * and setupPageToolBar sets its background alpha to 200.
	 */
	@ViewInject(id = R.id.relative)
	private RelativeLayout mRelativeLayout;

	/**
	 * Built in code by setupPageToolBar and kept GONE until the progress callback shows it.
	 */
	private RelativeLayout mReplyRelativeLayout;

	private LinearLayout mPageLinearLayout;

	private LinearLayout mShareLinearLayout;

	private LinearLayout mGoodLinearLayout;

	private ImageView mGoodImageView;

	/**
	 * Page-number views in page order: entry i has view id i and shows the label i + 1.
	 */
	private List<TextView> mList;

	/**
	 * Its background follows mFavor after every init answer and every favor or unfavor callback.
	 */
	@ViewInject(id = R.id.favorbtn)
	private Button mFovorBtn;

	private WebView mWebView;

	@ViewInject(id = R.id.webview)
	private PullToRefreshWebView mPullWebView;

	private CookieUtil mCookieUtil;

	/**
	 * Set from the init answer and from the favor callbacks; favor(View) reads it to choose
	 * between the favor and unfavor requests.
	 */
	private boolean mFavor;

	/**
	 * Set from the init answer and from the good callbacks; the good button reads it to choose
	 * between loadGood and loadUngood.
	 */
	private boolean mGood;

	/**
	 * Thread id from the "tid" extra. It stays 0 when the extra is absent; load then issues no
	 * request and no history row is written.
	 */
	private long mTid = 0;

	/**
	 * Page count from the init answer. It is 0 until that answer arrives, so the page strip starts
	 * out empty.
	 */
	private int mTotal = 0;

	/**
	 * Page number sent to the server, counted from 1. Page-strip view ids count from 0.
	 */
	private int mCurrentPage = 1;

	/**
	 * Set in onActivityResult and cleared by the next init answer, so the jump to the last page
	 * happens only once.
	 */
	private boolean mToLastPage;

	/**
	 * Last URL built by load; the same string is handed to the cookie helper and to the WebView.
	 */
	private String mCurrentUrl;

	@ViewInject(id = R.id.pagetoolbar)
	private RelativeLayout mPageToolBar;

	/**
	 * Thread title from the "subject" extra. The history row and the share text need it.
	 */
	private String subject = null;

	// 排序类型
	private static final int ORDERTYPE_ASC = 1;

	private static final int ORDERTYPE_DESC = 2;

	/**
	 * Picks "asc" or "desc" in the URL; the same page number shows different posts under each
	 * order.
	 */
	private int ordertype = ORDERTYPE_ASC;

	private ProgressDialog mProgressDialog;

	private PostInitAction mInitAction;

	private PostFavorAction mFavorAction;

	private PostUnfavorAction mUnfavorAction;

	private PostGoodAction mGoodAction;

	private PostUngoodAction mUngoodAction;

	/**
	 * Shared by every action and by the page button. It is created with the activity, so posted
	 * work runs on that thread.
	 */
	private Handler mHandler = new Handler();

	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Scrolls 70 px for each page before the current one: page 4 gives x = 210. It is
			// posted from the click handler so that it runs after the panel has been made visible.
			mHorizontalScrollView.scrollTo((mCurrentPage - 1) * 70, 0);
		}
	};

	@Override
	protected void setup(Bundle savedInstanceState) {
		// The WebView callbacks touch mGoodLinearLayout and mReplyRelativeLayout, which exist only
		// after setupPageToolBar runs at the end of this method. The history update also needs
		// mTid and subject, so the extras are read first.
		setContentView(R.layout.activity_post);
		Bundle params = this.getIntent().getExtras();
		if (params != null && params.containsKey("tid")) {
			mTid = params.getLong("tid");
		}
		if (params != null && params.containsKey("subject")) {
			subject = params.getString("subject");
		}

		mCookieUtil = new CookieUtil(mContext);
		mList = new ArrayList<TextView>();
		// Paired with ShareSDK.stopSDK in onDestroy.
		ShareSDK.initSDK(mContext);
		// 加载对话框
		setupProgressDialog();

		// 更新浏览记录数据
		saveOrUpdateHistory();

		// 初始化浏览器
		setupWebView();

		// 初始化帖子
		setupInitAction();

		// 初始化收藏
		setupFavorAction();

		// 初始化取消收藏
		setupUnfavorAction();

		// 初始化顶
		setupGoodAction();

		// 初始化取消顶
		setupUngoodAction();

		// 初始化排序按钮
		setupTitleRadioGroup();

		// 初始化页面工具条
		setupPageToolBar();
	}

	private void setupProgressDialog() {
		// Cancelable, so back can dismiss it. The four favor and good requests share it, and each
		// sets its own message before showing it.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCancelable(true);
	}

	/**
	 * Keeps one history row per thread. When no row with this tid exists, a new one is saved with
	 * the current time; otherwise only the first match's timestamp is refreshed. Example: opening
	 * thread 42 a second time updates that row's time and adds no row. Nothing happens without
	 * both a subject and a non-zero tid.
	 */
	private void saveOrUpdateHistory() {
		FinalDb finalDb = DataBaseUtil.getFinalDB(mContext);
		if (subject != null && mTid != 0) {
			List<HistoryTableEntity> historyList = finalDb.findAllByWhere(HistoryTableEntity.class, "tid = " + mTid);
			if (historyList.size() <= 0) {
				HistoryTableEntity entity = new HistoryTableEntity();
				entity.setTid(mTid);
				entity.setSubject(subject);
				entity.setTimestamp(System.currentTimeMillis());
				HistoryTableEntity.save(mContext, entity);
			} else {
				HistoryTableEntity entity = historyList.get(0);
				entity.setTimestamp(System.currentTimeMillis());
				finalDb.update(entity);
			}
		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// The pull-to-refresh wrapper owns the real WebView; every setting and listener is applied
		// to that inner view.
		mWebView = mPullWebView.getRefreshableView();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// From 20% progress the page counts as shown: the spinner stops and the favor,
				// good and reply controls appear. Pull-up is allowed unless this is the last page.
				// Example: mTotal 5 on page 5 disables it. With mTotal still 0, page 1 leaves it
				// enabled. The callback fires for each later progress step as well, repeating the
				// same settings.
				if (newProgress >= 20) {
					mPullWebView.onRefreshComplete();
					mFovorBtn.setVisibility(View.VISIBLE);
					mGoodLinearLayout.setVisibility(View.VISIBLE);
					mReplyRelativeLayout.setVisibility(View.VISIBLE);
					if (mCurrentPage == mTotal) {
						mPullWebView.setReadyForPullUp(false);
					} else {
						mPullWebView.setReadyForPullUp(true);
					}
				}
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The helpers are tried in turn, and the first that claims the URL ends the chain.
				// overrideOutside always claims, and returning true stops the WebView from
				// navigating itself, so a tapped link never replaces the thread page. Calls to
				// loadUrl do not pass through here.
				if (overrideUserInfo(url)) { // 处理查看用户信息
				} else if (overrideReply(url)) { // 处理回复
				} else if (overrideQuoteReply(url)) { // 处理引用回复
				} else if (overrideImageBrowser(url)) { // 处理图片浏览器
				} else if (overrideOutside(url)) { // 处理外部浏览器
				}
				return true;
			}
		});

		mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 模式 2：上拉加载下一页
				if (mPullWebView.getCurrentMode() == 2) {
					// The progress callback turns pull-up off on the last page, so this step runs
					// only when a further page is expected. The highlight loop then marks the view
					// whose id is mCurrentPage - 1. Any other pull mode reloads the current page
					// unchanged.
					mCurrentPage = mCurrentPage + 1;
					for (int i = 0; i < mList.size(); i++) {
						mList.get(i).setBackgroundDrawable(null);
						mList.get(i).setTextColor(Color.BLACK);
						if (mList.get(i).getId() == mCurrentPage - 1) {
							mList.get(i).setBackgroundResource(R.drawable.bg_btn_page);
							mList.get(i).setTextColor(Color.WHITE);
						}
					}
				}
				load();
			}
		});

		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch hides the page panel. Returning false lets the WebView still scroll
				// and click.
				mRelativeLayout.setVisibility(View.GONE);
				return false;
			}
		});

	}

	private void setupInitAction() {
		mInitAction = new PostInitAction(mContext, mHandler);
		mInitAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				// The init answer carries "total" as an Integer and "favor" and "good" as
				// Booleans, which are unboxed here.
				mTotal = (Integer) map.get("total");
				mFavor = (Boolean) map.get("favor");
				mGood = (Boolean) map.get("good");
				// mCurrentPage is set before setupPageNum runs, so the rebuilt strip highlights
				// the last page that is now loading.
				if (mToLastPage) {
					mToLastPage = false;
					mCurrentPage = mTotal;
					load();
				}
				setupPageNum();
				setupFavor();
				setupGood();
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				// On failure only a message is shown; page state and flags keep their values.
				if (!Util.isEmptyString(errMessage)) {
					CustomToast.showText(errMessage);
				}
			}
		});
	}

	private void setupFavorAction() {
		mFavorAction = new PostFavorAction(mContext, mHandler);
		mFavorAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				// Success turns the icon on. On failure the icon and flag go back to off, the
				// state before the tap, since favor(View) sends this request only when mFavor is
				// false.
				mProgressDialog.dismiss();
				mFovorBtn.setBackgroundResource(R.drawable.ic_btn_favor_on);
				mFavor = true;
				Toast.makeText(mContext, "收藏成功", Toast.LENGTH_LONG).show();
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				mFovorBtn.setBackgroundResource(R.drawable.ic_btn_favor_off);
				mFavor = false;
				Toast.makeText(mContext, "收藏失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setupUnfavorAction() {
		mUnfavorAction = new PostUnfavorAction(mContext, mHandler);
		mUnfavorAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				// Mirror of the favor callbacks: success clears the flag, and failure restores the
				// on state it had before the tap.
				mProgressDialog.dismiss();
				mFovorBtn.setBackgroundResource(R.drawable.ic_btn_favor_off);
				mFavor = false;
				Toast.makeText(mContext, "已取消收藏", Toast.LENGTH_LONG).show();

			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				mFovorBtn.setBackgroundResource(R.drawable.ic_btn_favor_on);
				mFavor = true;
				Toast.makeText(mContext, "取消收藏失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setupGoodAction() {
		mGoodAction = new PostGoodAction(mContext, mHandler);
		mGoodAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				mProgressDialog.dismiss();
				// The server may answer without an error but with "success" false. The icon and
				// mGood follow that flag, and "msg" is shown either way.
				boolean success = (Boolean) map.get("success");
				String msg = (String) map.get("msg");
				if (success) {
					mGoodImageView.setBackgroundResource(R.drawable.ic_good_on);
					mGood = true;
				} else {
					mGoodImageView.setBackgroundResource(R.drawable.ic_good_off);
					mGood = false;
				}
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				// A failed request restores the off state, which mGood held before loadGood was
				// sent.
				mGoodImageView.setBackgroundResource(R.drawable.ic_good_off);
				mGood = false;
				Toast.makeText(mContext, errMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setupUngoodAction() {
		mUngoodAction = new PostUngoodAction(mContext, mHandler);
		mUngoodAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				mProgressDialog.dismiss();
				// Same shape as the good callback with the states swapped: success turns the icon
				// off, and any other outcome leaves it on.
				boolean success = (Boolean) map.get("success");
				String msg = (String) map.get("msg");
				if (success) {
					mGoodImageView.setBackgroundResource(R.drawable.ic_good_off);
					mGood = false;
				} else {
					mGoodImageView.setBackgroundResource(R.drawable.ic_good_on);
					mGood = true;
				}
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				mGoodImageView.setBackgroundResource(R.drawable.ic_good_on);
				mGood = true;
				Toast.makeText(mContext, errMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setupTitleRadioGroup() {
		mTitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// item1 selects descending order and item0 ascending; other ids are ignored. The
				// current page number is kept and reloaded in the new order.
				switch (checkedId) {
				case R.id.item1:
					ordertype = ORDERTYPE_DESC;
					load();
					break;
				case R.id.item0:
					ordertype = ORDERTYPE_ASC;
					load();
					break;
				}

			}
		});
	}

	private void setupPageToolBar() {

		// The page, share, good and reply buttons are built in code, each with an R.id value.
		// onClickListener switches on those ids, and the RIGHT_OF rules need them to chain page,
		// share and good from the left. Reply sits at the right edge.
		mPageLinearLayout = new LinearLayout(mContext);
		mPageLinearLayout.setId(R.id.page);
		mPageLinearLayout.setOnClickListener(onClickListener);
		mPageLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mPageLinearLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = Util.dp2px(mContext, 8);
		mPageToolBar.addView(mPageLinearLayout, lp1);

		ImageView pageImageView = new ImageView(mContext);
		pageImageView.setBackgroundResource(R.drawable.ic_sort);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				Util.dp2px(mContext, 30));
		mPageLinearLayout.addView(pageImageView, lp2);

		TextView pageTxt = new TextView(mContext);
		pageTxt.setText(R.string.LABEL_PAGE);
		pageTxt.setTextColor(0xff5298BD);
		pageTxt.setTextSize(10);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mPageLinearLayout.addView(pageTxt, lp3);

		mShareLinearLayout = new LinearLayout(mContext);
		mShareLinearLayout.setId(R.id.share);
		mShareLinearLayout.setOnClickListener(onClickListener);
		mShareLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mShareLinearLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.RIGHT_OF, mPageLinearLayout.getId());
		lp4.leftMargin = Util.dp2px(mContext, 10);
		mPageToolBar.addView(mShareLinearLayout, lp4);

		ImageView shareImageView = new ImageView(mContext);
		shareImageView.setBackgroundResource(R.drawable.ic_share);
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				Util.dp2px(mContext, 30));
		mShareLinearLayout.addView(shareImageView, lp5);

		TextView shareTxt = new TextView(mContext);
		shareTxt.setText(R.string.LABEL_SHARE);
		shareTxt.setTextColor(0xff5298BD);
		shareTxt.setTextSize(10);
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mShareLinearLayout.addView(shareTxt, lp6);

		mGoodLinearLayout = new LinearLayout(mContext);
		mGoodLinearLayout.setId(R.id.good);
		mGoodLinearLayout.setOnClickListener(onClickListener);
		mGoodLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mGoodLinearLayout.setGravity(Gravity.CENTER);
		// Kept hidden, like the reply button, until the progress callback reveals it after a load.
		mGoodLinearLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp7.addRule(RelativeLayout.RIGHT_OF, mShareLinearLayout.getId());
		lp7.leftMargin = Util.dp2px(mContext, 10);
		mPageToolBar.addView(mGoodLinearLayout, lp7);

		mGoodImageView = new ImageView(mContext);
		mGoodImageView.setBackgroundResource(R.drawable.ic_good_off);
		RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				Util.dp2px(mContext, 30));
		mGoodLinearLayout.addView(mGoodImageView, lp8);

		TextView goodTxt = new TextView(mContext);
		goodTxt.setText(R.string.LABEL_GOOD);
		goodTxt.setTextColor(0xff5298BD);
		goodTxt.setTextSize(10);
		RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mGoodLinearLayout.addView(goodTxt, lp9);

		mReplyRelativeLayout = new RelativeLayout(mContext);
		mReplyRelativeLayout.setBackgroundResource(R.drawable.bg_reply);
		mReplyRelativeLayout.setId(R.id.reply);
		mReplyRelativeLayout.setVisibility(View.GONE);
		mReplyRelativeLayout.setOnClickListener(onClickListener);
		RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp10.rightMargin = Util.dp2px(mContext, 10);
		lp10.addRule(RelativeLayout.CENTER_VERTICAL);
		lp10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mPageToolBar.addView(mReplyRelativeLayout, lp10);

		ImageView replyImageView = new ImageView(mContext);
		replyImageView.setBackgroundResource(R.drawable.ic_reply);
		replyImageView.setId(R.id.replyimage);
		RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp11.leftMargin = Util.dp2px(mContext, 5);
		lp11.addRule(RelativeLayout.CENTER_VERTICAL);
		mReplyRelativeLayout.addView(replyImageView, lp11);

		TextView replyTxt = new TextView(mContext);
		replyTxt.setText(R.string.LABEL_REPLY);
		replyTxt.setTextColor(0xffAAAAAA);
		RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp12.leftMargin = Util.dp2px(mContext, 2);
		lp12.addRule(RelativeLayout.RIGHT_OF, replyImageView.getId());
		lp12.addRule(RelativeLayout.CENTER_VERTICAL);
		mReplyRelativeLayout.addView(replyTxt, lp12);

		// Alpha 200 out of 255 lets the page show faintly through the panel. The panel ends up
		// GONE until the page button opens it.
		mRelativeLayout.getBackground().setAlpha(200);
		mRelativeLayout.setVisibility(View.VISIBLE);
		mRelativeLayout.setVisibility(View.GONE);

	}

	/**
	 * Rebuilds the strip from mTotal and mCurrentPage. Clearing the list and the views first stops
	 * a repeated init answer, one per onResume, from adding duplicates. Example: mTotal 3 on page
	 * 2 gives ids 0, 1 and 2 labelled 1, 2 and 3, with id 1 highlighted. All views share one
	 * LayoutParams.
	 */
	private void setupPageNum() {
		// A weight of 1 shares the strip evenly.
		LinearLayout.LayoutParams linearLayoutParames = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
		linearLayoutParames.gravity = Gravity.CENTER_VERTICAL;

		mList.clear();
		mLinearLayout.removeAllViews();

		for (int i = 0; i < mTotal; i++) {
			TextView textView = new TextView(mContext);
			// These padding values are raw pixels, not dp.
			textView.setPadding(40, 0, 40, 0);
			textView.setId(i);
			textView.setOnClickListener(pageNumOnClickListener);
			textView.setText(String.valueOf(i + 1));
			textView.setTextSize(16);
			textView.setTextColor(Color.BLACK);
			textView.setGravity(Gravity.CENTER);
			mLinearLayout.addView(textView, linearLayoutParames);
			mList.add(textView);
			if (textView.getId() == mCurrentPage - 1) {
				textView.setBackgroundResource(R.drawable.bg_btn_page);
				textView.setTextColor(Color.WHITE);
			}
		}

	}

	private void setupFavor() {
		// Called after each init answer, so the button matches the server's favor state.
		if (mFavor) {
			mFovorBtn.setBackgroundResource(R.drawable.ic_btn_favor_on);
		} else {
			mFovorBtn.setBackgroundResource(R.drawable.ic_btn_favor_off);
		}
	}

	/**
	 * 分享
	 */
	protected void share() {
		// The thread link is BBS_SERVER_URL + "thread-" + mTid + "-1-1.html"; for tid 42 it ends
		// in "thread-42-1-1.html". Sina Weibo gets the subject followed directly by that link.
		// WeChat and WeChat Moments get a webpage share: the subject as title, the link as both
		// text and URL, and the bundled share image.
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.icon, mContext.getString(R.string.app_name));
		// 静默分享
		oks.setSilent(true);
		// 按平台设置分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				if (SinaWeibo.NAME.equals(platform.getName())) {
					String text = subject + mContext.getResources().getString(R.string.BBS_SERVER_URL) + "thread-"
							+ mTid + "-1-1.html";
					paramsToShare.setText(text);
				}

				if (Wechat.NAME.equals(platform.getName())) {
					String text = mContext.getResources().getString(R.string.BBS_SERVER_URL) + "thread-" + mTid
							+ "-1-1.html";
					String url = mContext.getResources().getString(R.string.BBS_SERVER_URL) + "thread-" + mTid
							+ "-1-1.html";
					paramsToShare.setTitle(subject);
					paramsToShare.setText(text);
					paramsToShare.setUrl(url);
					paramsToShare.setImageData(BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.img_share));
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
				}

				if (WechatMoments.NAME.equals(platform.getName())) {
					String text = mContext.getResources().getString(R.string.BBS_SERVER_URL) + "thread-" + mTid
							+ "-1-1.html";
					String url = mContext.getResources().getString(R.string.BBS_SERVER_URL) + "thread-" + mTid
							+ "-1-1.html";
					paramsToShare.setTitle(subject);
					paramsToShare.setText(text);
					paramsToShare.setUrl(url);
					paramsToShare.setImageData(BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.img_share));
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
				}
			}
		});
		// 启动分享GUI
		oks.show(mContext);
	}

	private void setupGood() {
		// Called after each init answer, so the icon matches the server's good state.
		if (mGood) {
			mGoodImageView.setBackgroundResource(R.drawable.ic_good_on);
		} else {
			mGoodImageView.setBackgroundResource(R.drawable.ic_good_off);
		}
	}

	@Override
	protected void load() {
		// Example: tid 42, page 3, ascending gives BBS_SERVER_URL +
		// "read.php?tid=42&mobile=1&client=1&page=3&ordertype=asc&toread=1". Under NightTheme
		// "&night=1" is added.
		mPullWebView.setRefreshing();
		if (mTid > 0) {
			// 判断排序
			switch (ordertype) {
			case ORDERTYPE_ASC:
				mCurrentUrl = mContext.getResources().getString(R.string.BBS_SERVER_URL) + "read.php?tid=" + mTid
						+ "&mobile=1&client=1" + "&page=" + mCurrentPage + "&ordertype=asc&toread=1";
				break;
			case ORDERTYPE_DESC:
				mCurrentUrl = mContext.getResources().getString(R.string.BBS_SERVER_URL) + "read.php?tid=" + mTid
						+ "&mobile=1&client=1" + "&page=" + mCurrentPage + "&ordertype=desc&toread=1";
				break;
			}
			if (theme == R.style.NightTheme) {
				mCurrentUrl += "&night=1";
			}

			// The cookie helper gets the exact URL before loadUrl, so whatever it sets applies to
			// this request.
			mCookieUtil.syncBBSCookie(mCurrentUrl);
			mWebView.loadUrl(mCurrentUrl);
		}
	}

	/**
	 * 收藏
	 */
	private void loadFavor() {
		mProgressDialog.setMessage("努力收藏中");
		mProgressDialog.show();
		// The server gets "data" as a JSON string, not a nested object; with uid 7 and tid 42 it
		// reads like {"uid":7,"tid":42}. mLoginUserEntity must be non-null, which favor(View)
		// ensures. A JSONException is only printed, and the request is still sent.
		JSONObject params = new JSONObject();
		JSONObject dataParams = new JSONObject();
		try {
			dataParams.put("uid", mLoginUserEntity.getUid());
			dataParams.put("tid", mTid);
			params.put("data", dataParams.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mFavorAction.startRequest(params);

	}

	/**
	 * 取消收藏
	 */
	private void loadUnfavor() {
		// Same request body as loadFavor; only the message and the action differ.
		mProgressDialog.setMessage("取消收藏中");
		mProgressDialog.show();
		JSONObject params = new JSONObject();
		JSONObject dataParams = new JSONObject();
		try {
			dataParams.put("uid", mLoginUserEntity.getUid());
			dataParams.put("tid", mTid);
			params.put("data", dataParams.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mUnfavorAction.startRequest(params);
	}

	/**
	 * 加载顶
	 */
	private void loadGood() {
		// Same body again; the good button calls this only for a logged-in user whose mGood is
		// false.
		mProgressDialog.setMessage("顶一下");
		mProgressDialog.show();
		JSONObject params = new JSONObject();
		JSONObject dataParams = new JSONObject();
		try {
			dataParams.put("uid", mLoginUserEntity.getUid());
			dataParams.put("tid", mTid);
			params.put("data", dataParams.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mGoodAction.startRequest(params);

	}

	/**
	 * 加载取消顶
	 */
	private void loadUngood() {
		// Same body; called only for a logged-in user whose mGood is true.
		mProgressDialog.setMessage("取消顶");
		mProgressDialog.show();
		JSONObject params = new JSONObject();
		JSONObject dataParams = new JSONObject();
		try {
			dataParams.put("uid", mLoginUserEntity.getUid());
			dataParams.put("tid", mTid);
			params.put("data", dataParams.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mUngoodAction.startRequest(params);
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Unlike the other requests, the fields are flat and uid and username are added only when
		// logged in, so guests still get the page count.
		JSONObject params = new JSONObject();
		try {
			if (mLoginUserEntity != null) {
				params.put("uid", mLoginUserEntity.getUid());
				params.put("username", mLoginUserEntity.getUsername());
			}
			params.put("tid", mTid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mInitAction.startRequest(params);
	}

	/**
	 * 查看用户信息
	 * 
	 * @param url
	 * @return
	 */
	private boolean overrideUserInfo(String url) {
		// BBS_SERVER_URL is put into the pattern unescaped, so its dots match any character. The
		// uid is the first run of digits anywhere in the whole URL. The URL counts as handled once
		// that digit run is found, even when uid is 0 and nothing opens.
		Matcher myMatcher = Util.pattern(
				url,
				mContext.getString(R.string.BBS_SERVER_URL)
						+ "u.php\\?uid=\\d+");
		if (myMatcher.find()) {
			Matcher uidMatcher = Util.pattern(url, "\\d+");
			if (uidMatcher.find()) {
				long uid = Long.valueOf(uidMatcher.group());
				if (uid > 0) {
					Bundle params = new Bundle();
					params.putLong("uid", uid);
					Util.go2Activity(mContext, UserInfoActivity.class, params);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 处理回复
	 * 
	 * @param url
	 * @return
	 */
	private boolean overrideReply(String url) {
		// The "$" anchor accepts only a URL ending right at mobile_reply.php; a URL with "?pid="
		// falls through to overrideQuoteReply.
		boolean isTrue = false;
		Matcher myMatcher = Util
				.pattern(url,
						mContext.getString(R.string.BBS_SERVER_URL)
								+ "mobile_reply.php" + "$");
		if (myMatcher.find()) {
			reply();
			isTrue = true;
		}
		return isTrue;
	}

	/**
	 * 处理引用回复
	 * 
	 * @param url
	 * @return
	 */
	private boolean overrideQuoteReply(String url) {
		// The pid is the first run of digits in the URL. Request code 0 is shared with reply(), so
		// onActivityResult treats a quote reply and a plain reply alike.
		boolean isTrue = false;
		Matcher myMatcher = Util
				.pattern(
						url,
						mContext.getString(R.string.BBS_SERVER_URL)
								+ "mobile_reply.php\\?pid=\\d+");
		if (myMatcher.find()) {
			Matcher pidMatcher = Util.pattern(url, "\\d+");
			if (pidMatcher.find()) {
				long pid = Long.valueOf(pidMatcher.group());
				if (pid > 0) {
					Bundle params = new Bundle();
					params.putLong("tid", mTid);
					params.putLong("pid", pid);
					Util.go2ActivityForResult(mContext, ReplyActivity.class,
							params, 0);
				}
				isTrue = true;
			}
		}
		return isTrue;
	}

	/**
	 * 处理图片浏览器
	 * 
	 * @param url
	 * @return
	 */
	private boolean overrideImageBrowser(String url) {
		boolean isTrue = false;
		// Matches any URL containing word characters, slashes, & or ? followed by mobile_img_pid=
		// and digits. The whole URL, not just the id, goes to the image screen.
		Matcher myMatcher = Util.pattern(url, "[\\w/&?]+mobile_img_pid=\\d+");
		if (myMatcher.find()) {
			Bundle bundle = new Bundle();
			bundle.putString("imageUrl", url);
			Util.go2Activity(mContext, ImageBrowserActivity.class, bundle);
			isTrue = true;
		}
		return isTrue;
	}

	/**
	 * 处理外部浏览器
	 * 
	 * @param url
	 * @return
	 */
	private boolean overrideOutside(String url) {
		// Fallback for every URL not claimed above. It always returns true, so the chain ends
		// here.
		Bundle bundle = new Bundle();
		bundle.putString("toBrowserUrl", url);
		Util.go2Activity(mContext, BrowserActivity.class, bundle);
		return true;
	}

	/**
	 * 回复
	 */
	public void reply() {
		// Started for a result; onActivityResult reads the result code.
		Bundle params = new Bundle();
		params.putLong("tid", mTid);
		Util.go2ActivityForResult(mContext, ReplyActivity.class, params, 0);
	}

	/**
	 * 收藏
	 * 
	 * @param view
	 */
	public void favor(View view) {
		// Guests go to the login screen. For a logged-in user, mFavor picks the request.
		if (mLoginUserEntity == null) {
			Util.go2Activity(mContext, UserLoginActivity.class, null);
		} else {
			if (mFavor) {
				loadUnfavor();
			} else {
				loadFavor();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 from the reply screen jumps to where the new reply shows. In
		// ascending order (ORDERTYPE_ASC) that is the last page, known once init() in onResume
		// answers with the new total. In descending order it is page 1. The request code is not
		// checked.
		if (resultCode == ReplyActivity.RESULT_SUCCESS) {
			if (ordertype == ORDERTYPE_ASC) {
				mToLastPage = true;
			} else {
				mCurrentPage = 1;
				load();
			}
		}
	}

	@Override
	protected void onResume() {
		// Runs after onActivityResult when returning from another screen, and after returning from
		// login. The login user is read again, so the init request that follows carries the
		// current uid, and its answer refreshes the page count and both flags.
		super.onResume();
		// 获取登陆用户信息
		mLoginUserEntity = UserTableEntity.checkLogin(mContext);
		// 进行初始化
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with ShareSDK.initSDK in setup.
		ShareSDK.stopSDK(mContext);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The ids are the ones setupPageToolBar gives the four buttons.
			switch (v.getId()) {

			case R.id.page:
				// Opening the panel posts mRunnable, so the strip scrolls to the current page
				// after the panel is shown.
				if (mRelativeLayout.getVisibility() == View.GONE) {
					mRelativeLayout.setVisibility(View.VISIBLE);
					mHandler.post(mRunnable);
				} else {
					mRelativeLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.share:
				share();
				break;
			case R.id.good:
				// 判断是否登陆，否则就跳转到登陆界面，是否已执行顶操作
				if (mLoginUserEntity == null) {
					Util.go2Activity(mContext, UserLoginActivity.class, null);
				} else {
					if (mGood) {
						loadUngood();
					} else {
						loadGood();
					}
				}
				break;
			case R.id.reply:
				reply();
				break;

			}

		}
	};

	private View.OnClickListener pageNumOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Highlights the tapped number and clears the others. The loop runs to mTotal, which
			// equals mList's size because setupPageNum builds exactly mTotal views. Tapping "4"
			// (id 3) sets page 4 and reloads.
			if (v.isClickable()) {
				v.setBackgroundResource(R.drawable.bg_btn_page);
				((TextView) v).setTextColor(Color.WHITE);
				for (int i = 0; i < mTotal; i++) {
					if (v.getId() != mList.get(i).getId()) {
						mList.get(i).setBackgroundDrawable(null);
						mList.get(i).setTextColor(Color.BLACK);
					}
				}
				mCurrentPage = v.getId() + 1;
				load();
			}
		}
	};

}
