/*
 * Shows the photos of one album in a grid and lets the user tick photos, up to
 * Config.MAX_PHOTO_NUM counting photos chosen earlier. Grid actions arrive as broadcasts carrying
 * a position, and SelectedPhotoReceiver turns them into changes to mPhotoUriMap (photo id to uri)
 * and currentSelectedSize, then toggles the buttons and the badge. The browser and preview screens
 * are started with request code 1001 and hand back the map, count and album, which replace the
 * local state. Submit appends the new uris to the earlier list and goes to the post or reply
 * screen. The receiver is registered in setup and unregistered in onDestroy.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.PhotoAdapter;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.PhotoAlbumEntity;
import com.zalnovex.entity.PhotoItemEntity;
import com.zalnovex.widget.BadgeView;
import com.zalnovex.widget.CustomToast;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("HandlerLeak")
public class PhotoActivity extends BaseActivity {
	
	/**
	 * The three actions the receiver listens for; each broadcast must carry an Integer "position"
	 * extra that indexes the album's photo list.
	 */
	public static final String ACTION_CHECKED_TRUE  = "check_true";
	public static final String ACTION_CHECKED_FALSE = "check_false";
	public static final String ACTION_TOUCH_IMAGE   = "touch_image";
	
	private ImageLoader mImageLoader;

	private BadgeView mBadgeView  = null;

	private PhotoAlbumEntity album= null;
	
	/**
	 * Holds only photos picked on this screen, keyed by photo id as a string; a second put for the
	 * same id replaces the entry rather than adding one.
	 */
	private HashMap<String, String> mPhotoUriMap = new HashMap<String, String>();
	
	private PhotoAdapter adapter  = null;
	
	/**
	 * Uris chosen before this screen opened, passed in under "imageUriArray"; they count toward
	 * the limit but never enter the map.
	 */
	private ArrayList<String> mSelectedPhotoList = null;
	
	// 已选择的照片数量
	private int currentSelectedSize;
	
	@ViewInject(id=R.id.gridview)
	private GridView mGridView;
	@ViewInject(id=R.id.complete)
	private Button mBtnComplete;
	@ViewInject(id=R.id.preview)
	private Button mBtnPreview;
	
	private SelectedPhotoReceiver mSelectedPhotoReceiver = null;
	
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_photoselect);
		
		Bundle params = getIntent().getExtras();
		if (params != null) {
			if (params.containsKey("ablumEntity")) {
				album = (PhotoAlbumEntity) params.get("ablumEntity");
			}
			if (params.containsKey("imageUriArray")) {
				mSelectedPhotoList = params.getStringArrayList("imageUriArray");
			}
		}

		// The map is still empty here, so the count starts at the number of earlier photos, e.g. 2
		// earlier picks start it at 2 and the badge later shows totals that include them.
		currentSelectedSize = mPhotoUriMap.size() + mSelectedPhotoList.size();
		
		mImageLoader = ImageLoader.getInstance();
		adapter = new PhotoAdapter(this, album, mImageLoader);
		mGridView.setAdapter(adapter);
		
		boolean pauseOnScroll  = false;		// 滚动时暂停加载图片
		boolean pauseOnFling   = true;		// 快速滚动时暂停加载图片
		// Images keep loading during a normal scroll and pause only during a fling.
		mGridView.setOnScrollListener(new PauseOnScrollListener(mImageLoader, pauseOnScroll, pauseOnFling));

		// The badge is built before setButtonDefault so that it can be hidden there; setButton
		// calls show on it with no null check.
		initBadgeView();
		
		setButtonDefault();
		
		// Registered last, after the album, adapter and badge exist, because every handled action
		// uses them.
		initReceiver();
	}
	
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CHECKED_TRUE);
		filter.addAction(ACTION_CHECKED_FALSE);
		filter.addAction(ACTION_TOUCH_IMAGE);
		mSelectedPhotoReceiver = new SelectedPhotoReceiver();
		registerReceiver(mSelectedPhotoReceiver, filter);
	}

	/**
	 * Resets both labels and chooses the enabled or disabled look from the map size; it runs on
	 * each onResume and after a 1001 result.
	 */
	private void setupButton() {
		mBtnComplete.setText(getResources().getString(R.string.BUTTON_COMPLETE));
		mBtnPreview.setText(getResources().getString(R.string.BUTTON_PREVIEW));
		
		// Only photos picked on this screen enable the buttons; earlier selections alone leave
		// them disabled.
		if (mPhotoUriMap.size() == 0)
			setButtonDefault();
		else if (mPhotoUriMap.size() > 0)
			setButton();
	}
	
	/**
	 * Gray, unclickable state; the badge is hidden too, guarded because it may not exist yet.
	 */
	private void setButtonDefault() {
		mBtnPreview.setClickable(false);
		mBtnPreview.setBackgroundResource(R.drawable.btn_photoselected_default);
		mBtnPreview.setTextColor(getResources().getColor(R.color.MyGray));
		
		mBtnComplete.setClickable(false);
		mBtnComplete.setBackgroundResource(R.drawable.btn_photoselected_default);
		mBtnComplete.setTextColor(getResources().getColor(R.color.MyGray));
		
		if (mBadgeView != null)
			mBadgeView.hide();
	}
	
	private void setButton() {
		mBtnPreview.setClickable(true);
		mBtnPreview.setBackgroundResource(R.drawable.bg_selector_photoselected);
		mBtnPreview.setTextColor(getResources().getColor(R.color.White));
		
		mBtnComplete.setClickable(true);
		mBtnComplete.setBackgroundResource(R.drawable.bg_selector_photoselected);
		mBtnComplete.setTextColor(getResources().getColor(R.color.White));
		
		mBadgeView.show();
	}

	private void initBadgeView() {
		mBadgeView = new BadgeView(mContext, mBtnComplete);
		mBadgeView.setBadgeMargin(-3);
		mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mBadgeView.setTextSize(16);
		mBadgeView.setGravity(Gravity.CENTER);
		mBadgeView.setBadgeBackgroundDrawable(R.drawable.bg_photoselected_num);
	}
	
	/**
	 * Returns a checked index into the album's photo list, or -1 when extras, album or list are
	 * missing, "position" is not an Integer, or it is out of range, e.g. a list of 10 with
	 * position 10 gives -1; every caller returns early on -1.
	 */
	private int getPosition(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || album == null)
			return -1;
		List<?> photoList = album.getPhotoList();
		Object value = extras.get("position");
		if (photoList == null || !(value instanceof Integer))
			return -1;
		int position = (Integer) value;
		return (position >= 0 && position < photoList.size()) ? position : -1;
	}
	
	class SelectedPhotoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 选择了某块
			if (ACTION_CHECKED_TRUE.equals(intent.getAction())) {
				int position = getPosition(intent);
				if (position < 0)
					return;
				PhotoItemEntity photo = album.getPhotoList().get(position);
				
				// 已达到最多可选数量
				if (currentSelectedSize == Config.MAX_PHOTO_NUM) {
					CustomToast.showText("你最多只能选择" + Config.MAX_PHOTO_NUM + "张照片。");
					CheckBox cbx = (CheckBox) mGridView.findViewWithTag(position);
					cbx.setChecked(false);
					return;
				}
				photo.setSeleted(true);
				mPhotoUriMap.put(String.valueOf(photo.getPhotoId()), photo.getPhotoUri());
				currentSelectedSize ++;
				
				// The first photo put into the map switches the buttons on; later picks only
				// refresh the badge number.
				if (mPhotoUriMap.size() == 1)
					setButton();
				
				mBadgeView.setText(String.valueOf(currentSelectedSize));
			} else if(ACTION_CHECKED_FALSE.equals(intent.getAction())) {		// 取消了某块
				int position = getPosition(intent);
				if (position < 0)
					return;
				PhotoItemEntity photo = album.getPhotoList().get(position);
				photo.setSeleted(false);
				
				// The count drops only when the id was in the map, so unticking a photo not picked
				// here leaves the count unchanged.
				if (mPhotoUriMap.containsKey(String.valueOf(photo.getPhotoId()))) {
					mPhotoUriMap.remove(String.valueOf(photo.getPhotoId()));
					currentSelectedSize --;
				}
				
				// An empty map disables the buttons and hides the badge; the badge text is still
				// updated below.
				if (mPhotoUriMap.size() == 0)
					setButtonDefault();
				
				mBadgeView.setText(String.valueOf(currentSelectedSize));
			} else if (ACTION_TOUCH_IMAGE.equals(intent.getAction())) {		// 点击了图片
				int position = getPosition(intent);
				if (position < 0)
					return;
				// The browser receives the count, position, album, map and earlier list; its
				// answer comes back to onActivityResult under request code 1001.
				Intent mTouchIntent = new Intent(PhotoActivity.this, PhotoBrowserActivity.class);
				mTouchIntent.putExtra("currentSelectedNum", currentSelectedSize);
				mTouchIntent.putExtra("position", position);
				mTouchIntent.putExtra("album", album);
				mTouchIntent.putExtra("currentSelectedMap", mPhotoUriMap);
				mTouchIntent.putExtra("selectedPhotoList", mSelectedPhotoList);
				PhotoActivity.this.startActivityForResult(mTouchIntent, 1001);
			}
		}
	}
	
	@Override
	protected void load() {
		
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume so that the buttons match the map each time the screen
		// returns, such as after the browser closes.
		setupButton();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		if (mBadgeView != null)
			mBadgeView.hide();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration from initReceiver, then clears both the memory and disc caches
		// of the shared image loader.
		if (mSelectedPhotoReceiver != null)
			unregisterReceiver(mSelectedPhotoReceiver);
		
		// Clear image cache
		if (mImageLoader != null) {
			mImageLoader.clearMemoryCache();
			mImageLoader.clearDiscCache();
		}
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			if (resultCode == RESULT_OK) {
				// Browser and preview both use 1001, so either result replaces the map, album and
				// count wholesale before the buttons, badge and grid are refreshed from them.
				HashMap<String, String> mPhotoUriMap = (HashMap<String, String>) data.getExtras().get("currentSelectedMap");
				int currentSelectedNum = (Integer) data.getExtras().get("currentSelectedNum");
				PhotoAlbumEntity albumEntity = (PhotoAlbumEntity) data.getExtras().get("album");
				
				this.mPhotoUriMap     = mPhotoUriMap;
				this.album            = albumEntity;
				this.currentSelectedSize = currentSelectedNum;
				
				setupButton();
				
				mBadgeView.setText(String.valueOf(currentSelectedSize));
				
				adapter.setData(albumEntity);
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/**
	 * Collects the uris in the map's iteration order, which for a HashMap is not the order of
	 * picking; a null map yields an empty list.
	 */
	public ArrayList<String> getSelectedList() {
		ArrayList<String> list = new ArrayList<String>();
		if(mPhotoUriMap != null) {
			Iterator<?> it = mPhotoUriMap.keySet().iterator();
		    while (it.hasNext()) {
		      Object key = it.next();
		      list.add(mPhotoUriMap.get(key));
		    }
		    return list;
		} else
			return list;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//				OnClick Event
	/////////////////////////////////////////////////////////////////////////////////////
	
	public void doSubmit(View v) {
		// Picks the screen to return to: ReplyActivity if AppManager holds it, otherwise
		// CreatePostActivity, otherwise the click does nothing. When both are held ReplyActivity
		// wins, since it is checked second.
		Class<?> lastActivityCls = null;
		if (AppManager.getAppManager().contains(CreatePostActivity.class))
			lastActivityCls = CreatePostActivity.class;
		if (AppManager.getAppManager().contains(ReplyActivity.class))
			lastActivityCls = ReplyActivity.class;
		
		if (lastActivityCls != null) {
			ArrayList<String> list = getSelectedList();
			// Earlier uris plus the new picks go out under "imageuri"; the map is then emptied so
			// the same picks are not added twice.
			mSelectedPhotoList.addAll(list);
			
			mPhotoUriMap.clear();
			mPhotoUriMap = new HashMap<String, String>();
			
			Bundle params = new Bundle();
			params.putStringArrayList("imageuri", mSelectedPhotoList);
			Util.go2Activity(mContext, lastActivityCls, params);
		}
	}
	
	public void doPreview(View v) {
		// Sends the same extras as the browser intent except the position.
		Intent mIntent = new Intent(this, PhotoPreviewActivity.class);
		mIntent.putExtra("album", album);
		mIntent.putExtra("currentSelectedNum", currentSelectedSize);
		mIntent.putExtra("currentSelectedMap", mPhotoUriMap);
		mIntent.putExtra("selectedPhotoList", mSelectedPhotoList);
		startActivityForResult(mIntent, 1001);
	}

}
