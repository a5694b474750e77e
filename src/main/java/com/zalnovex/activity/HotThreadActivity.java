/*
 * Shows a paged list of threads for one forum id and lets a logged-in user toggle that forum as a
 * favorite from a star button. setup reads the fid from the intent extras and builds the paging
 * view first, because the star button is added to that view's toolbar; the progress dialog and the
 * favor action are created afterwards and are used only once the star is clicked. load asks the
 * paging view for page 0 of this fid, a list tap opens PostActivity with the thread's tid and
 * subject, and the star's colour is kept in step with the login user's favorite list on resume and
 * after the login screen returns OK.
 */
package com.zalnovex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.action.DoFavorForumAction;
import com.zalnovex.action.HotThreadAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.DefaultThreadAdapter;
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
 * 论坛页面
 *
 */
public class HotThreadActivity extends BaseActivity {

	/** 列表容器 **/
	@ViewInject(id = R.id.layout1)
	private LinearLayout mContentLayout;
	
	/**
	 * Pairs HotThreadAction with DefaultThreadAdapter and fills mContentLayout; its toolbar also
	 * holds the favorite star.
	 */
	private SimplePageView mSimplePageView;

	/** 提示对话框 **/
	private ProgressDialog mProgressDialog;

	/** 论坛fid **/
	private int mFid;

	/** 收藏按钮 **/ 
	private ImageView mFavorBtn;

	/** 收藏论坛tip **/
	@ViewInject(id = R.id.tip)
	private TextView mTipTextView;
	
	/** 收藏论坛action **/
	private DoFavorForumAction mDoFavorForumAction;

	@Override
	protected void setup(Bundle savedInstanceState) {
		mIsActivityGroupChild = true;
		setContentView(R.layout.activity_hotthread);
		Bundle params = getIntent().getExtras();
		// Without a "fid" extra mFid keeps its default 0, and load then sends 0 as the forum id.
		if( params.containsKey("fid") )
		{
			mFid = params.getInt("fid");
		}
		// Order matters: setupFavorBtn adds its view to mSimplePageView's toolbar, so the paging
		// view must exist first, while the dialog and action only need to exist before the first
		// click.
		setupSimplePageView();
		setupFavorBtn();
		setupProgressDialog();
		setupDoFavorForumAction();
	}
	
	/**
	 * 初始化SimplePageView
	 */
	private void setupSimplePageView()
	{
		mSimplePageView = new SimplePageView(mContext, new HotThreadAction(mContext, mHandler), new DefaultThreadAdapter(mContext, null),mContentLayout);
		mSimplePageView.setOnSimplePageViewListener(new SimplePageView.OnSimplePageViewListener() {
			
			@Override
			public void OnListItemClick(BaseAdapter adapter, int position) {
				((DefaultThreadAdapter)adapter).setIsReaded(true, position);
				long tid = ((DefaultThreadAdapter)adapter).getItemTid(position);
				String subject = ((DefaultThreadAdapter)adapter).getItemSubject(position);
				// An item whose tid is 0 or less is only marked as read and opens nothing.
				if( tid > 0 )
				{
					Bundle param = new Bundle();
					param.putLong("tid", tid);
					param.putString("subject", subject);
					Util.go2Activity(mContext, PostActivity.class, param);
				}
			}
		});
	}
	
	/**
	 * 初始化提示对话框
	 */
	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("数据传输中，请稍候……");
		mProgressDialog.setCancelable(true);
	}
	
	/**
	 * 初始化收藏按钮
	 */
	private void setupFavorBtn()
	{
		mFavorBtn = new ImageView(mContext);
		mFavorBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mFavorBtn.setImageResource(R.drawable.ic_star_gray);
		RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
				Util.dp2px(mContext, 60), RelativeLayout.LayoutParams.MATCH_PARENT);
		flp.addRule(RelativeLayout.CENTER_VERTICAL);
		mFavorBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-in users toggle the favorite through the server; others go to
				// UserLoginActivity with request code 0, and onActivityResult refreshes the login
				// and the star when it returns RESULT_OK.
				if( mLoginUserEntity != null)
				{
					mProgressDialog.show();
					JSONObject params = new JSONObject();
					try {
						params.put("fid", mFid);
						// The whole user entity goes into the request; a JSONException only prints
						// a trace, and the request is still sent with whatever keys were added.
						params.put("userentity", mLoginUserEntity);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mDoFavorForumAction.startRequest(params);
				}
				else
				{
					Util.go2ActivityForResult(mContext, UserLoginActivity.class, null, 0);
				}
			}
		});
		mSimplePageView.getPageToolBar().addView(mFavorBtn, flp);
		// Sets the starting star colour from the cached favorite list before any request is made.
		checkFavorite();
	}
	
	/**
	 * 初始化DoFavorForumAction
	 */
	private void setupDoFavorForumAction()
	{
		mDoFavorForumAction = new DoFavorForumAction(mContext, mHandler);
		mDoFavorForumAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> map) {
				// The dialog is dismissed on both outcomes, so it cannot stay open after a reply.
				mProgressDialog.dismiss();
				if( map.containsKey("success"))
				{
					// success 1 means the forum was added and turns the star gold, 2 means it was
					// removed and turns it gray; any other value or a missing key leaves the icon
					// unchanged.
					int success = (Integer) map.get("success");
					if( success == 1 )
					{
						favorButtonAnimation("收藏成功");
						mFavorBtn.setImageResource(R.drawable.ic_star_goldern);
					}
					else if ( success ==2)
					{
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
	
	/**
	 * 检查该版块是否已收藏
	 */
	private void checkFavorite() {
		if (mLoginUserEntity != null
				&& !Util.isEmptyString(mLoginUserEntity.getFavorForums()) )
		{
			boolean isFavor = false;
			// The list is ';'-separated and each entry starts with a fid before the first ',';
			// e.g. "12,News;7,Talk" gives fids 12 and 7, so an mFid of 7 turns the star gold.
			String[] favorForums = mLoginUserEntity.getFavorForums().split(";");
			for( int i = 0; i < favorForums.length; i++ )
			{
				int favorFid = Integer.valueOf(favorForums[i].split(",")[0]);
				if( favorFid == mFid )
				{
					isFavor = true;
					break;
				}
			}
			if( isFavor )
			{
				mFavorBtn.setImageResource(R.drawable.ic_star_goldern);
			}
			else
			{
				mFavorBtn.setImageResource(R.drawable.ic_star_gray);
			}
		}
		else 
		{
			// With no login or an empty favorite list the star is always gray.
			mFavorBtn.setImageResource(R.drawable.ic_star_gray);
		}
	}

	@Override
	protected void load() {
		JSONObject params = new JSONObject();
		try {
			params.put("fid", mFid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Requests the first page, index 0, for this forum id.
		mSimplePageView.load(params,0);
	}

	/**
	 * 收藏按钮动画
	 * 
	 * @param tipText
	 */
	private void favorButtonAnimation(String tipText) {
		mTipTextView.setText(tipText);
		// The tip text is set before the animation starts; the listener shows the view only while
		// tip_favorforum runs and hides it with GONE at the end.
		Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.tip_favorforum);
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
		// Re-checks login and the star each time the screen comes back, so a login or favorite
		// change made on another screen shows here.
		checkLogin();
		checkFavorite();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK refreshes login and the star whatever the requestCode; the only request
		// started here is the login screen with code 0.
		if (resultCode == RESULT_OK) {
			checkLogin();
			checkFavorite();
		}
	}
}
