/*
 * Lets the user page through every photo of one album full-screen and tick or untick the one
 * shown, keeping a running count and an id-to-URI map that both arrive in the caller's intent
 * extras. setup reads the extras and builds the badge, check box, pager, bottom bar and button in
 * that order. The check box handler and the page listener share the position field, and both read
 * the album's selection flags. finish(View) hands the map, count and album back as the result,
 * while doSubmit forwards the chosen URIs to a post or reply screen.
 */
package com.zalnovex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.PhotoBrowserPagerAdapter;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.PhotoAlbumEntity;
import com.zalnovex.entity.PhotoItemEntity;
import com.zalnovex.widget.BadgeView;
import com.zalnovex.widget.CustomToast;
import com.zalnovex.widget.PhotoBrowserPager;
import com.nordeto.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.annotation.view.ViewInject;

public class PhotoBrowserActivity extends BaseActivity{
	
	@ViewInject(id=R.id.pager)
	private PhotoBrowserPager mViewPager;
	@ViewInject(id=R.id.photoselect)
	private CheckBox mCheckBox;
	@ViewInject(id=R.id.complete)
	private Button mBtnComplete;
	@ViewInject(id=R.id.bottombar)
	private RelativeLayout mBottombar;
	private BadgeView mBadgeView = null; 
	/**
	 * Kept in step with mCurrentSelectedMap: it goes up on each put and goes down only when a key
	 * is actually removed.
	 */
	private int mCurrentSelectedNum;
	/**
	 * Selected photos keyed by photo id as a decimal string, with the photo URI as value; it comes
	 * from the caller's extras and is returned by finish(View).
	 */
	private HashMap<String,String> mCurrentSelectedMap = null;
	private PhotoAlbumEntity album;
	/**
	 * Index of the page shown; it starts from the extras, is updated by the page listener, and is
	 * read by the check box handler to find the photo to toggle.
	 */
	private int position;
	private List<String> mPhotoList;
	/**
	 * URIs chosen earlier; doSubmit appends the current selection to this list before passing it
	 * on.
	 */
	private ArrayList<String> mSelectedPhotoList = null;
	private PhotoBrowserPagerAdapter adapter ;

	@SuppressWarnings("unchecked")
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_photobrowser_pager);
		
		// Each extra is read with an unchecked cast, so the caller must supply all five keys with
		// these types; a missing Integer would throw when unboxed.
		album = (PhotoAlbumEntity) getIntent().getExtras().get("album");
		mCurrentSelectedNum = (Integer) getIntent().getExtras().get("currentSelectedNum");
		position = (Integer) getIntent().getExtras().get("position");
		mCurrentSelectedMap = (HashMap<String, String>) getIntent().getExtras().get("currentSelectedMap");
		mSelectedPhotoList = (ArrayList<String>) getIntent().getExtras().get("selectedPhotoList");
		try {
			// setupBadgeView has to run first because the check box handler and setupButton call
			// methods on mBadgeView, and setButton does so without a null check.
			setupBadgeView();
			setupCheckBox();
			setupViewPager();
			setupBottombar();
			setupButton();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void load() {
		
	}

	/**
	 * 设置底部导航栏透明度
	 */
	protected void setupBottombar() {
		// Alpha runs from 0 to 255, so 100 leaves the bar's background about 39% opaque over the
		// photo.
		mBottombar.getBackground().setAlpha(100);
	}

	/**
	 * CheckBox点击事件
	 */
	protected void setupCheckBox() {
		// Starts the box from the photo the pager opens on; later pages are synced by the page
		// listener.
		mCheckBox.setChecked(album.getPhotoList().get(position).isSeleted());
		
		mCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cbx = (CheckBox) v;
				PhotoItemEntity photo = album.getPhotoList().get(position);
				if(cbx.isChecked()){
					// The CheckBox has already flipped itself before onClick runs, so a new tick
					// at the cap is undone here by setting it back to false.
					if(mCurrentSelectedNum == Config.MAX_PHOTO_NUM){
						cbx.setChecked(false);
						CustomToast.showText("你最多只能选择"+Config.MAX_PHOTO_NUM+"张照片。");
					}else{
						photo.setSeleted(true);
						mCurrentSelectedMap.put(photo.getPhotoId()+"", photo.getPhotoUri());
						mCurrentSelectedNum++;
						if(mCurrentSelectedNum > 0){
							setButton();
						}
						mBadgeView.setText(mCurrentSelectedNum+"");
					}
				}else{
					photo.setSeleted(false);
					// The count drops only if the id was in the map, so unticking a photo that the
					// map lacks leaves the count unchanged.
					if(mCurrentSelectedMap.containsKey(photo.getPhotoId()+"")){
						mCurrentSelectedMap.remove(photo.getPhotoId()+"");
						mCurrentSelectedNum--;
					}
					// Example: with one photo selected, unticking it brings the count to 0, which
					// greys out and disables the button and hides the badge; the text is still set
					// to 0 below.
					if(mCurrentSelectedNum == 0){
						setButtonDefault();
					}
					mBadgeView.setText(mCurrentSelectedNum+"");
				}
			}
		});
		
	}

	protected void setupViewPager() throws FileNotFoundException {
		mPhotoList = new ArrayList<String>();
		for(PhotoItemEntity photo:album.getPhotoList()){
			mPhotoList.add(photo.getPhotoUri());
		}
		// Pages are the album's URIs in list order, so a page index is also an index into
		// album.getPhotoList().
		adapter = new PhotoBrowserPagerAdapter(mPhotoList,mContext);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(position);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The outer field is written explicitly because the parameter shadows it; the
				// check box handler then toggles the photo on this page.
				PhotoBrowserActivity.this.position = position;
				boolean selected = album.getPhotoList().get(position).isSeleted();
				mCheckBox.setChecked(selected);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	private void setupButton(){
		mBtnComplete.setText(getResources().getString(R.string.BUTTON_COMPLETE));
		if(mCurrentSelectedNum == 0){
			setButtonDefault();
		}else if(mCurrentSelectedNum > 0){
			setButton();
			mBadgeView.setText(mCurrentSelectedNum+"");
		}
	}
	
	private void setButtonDefault(){
		mBtnComplete.setClickable(false);
		mBtnComplete.setBackgroundResource(R.drawable.btn_photoselected_default);
		mBtnComplete.setTextColor(getResources().getColor(R.color.MyGray));
		if(mBadgeView != null){
			mBadgeView.hide();
		}
	}
	
	private void setButton(){
		mBtnComplete.setClickable(true);
		mBtnComplete.setBackgroundResource(R.drawable.bg_selector_photoselected);
		mBtnComplete.setTextColor(getResources().getColor(R.color.White));
		mBadgeView.show();
	}
	
	private void setupBadgeView(){
		mBadgeView = new BadgeView(mContext, mBtnComplete);
		mBadgeView.setBadgeMargin(-3);
		mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mBadgeView.setTextSize(16);
		mBadgeView.setGravity(Gravity.CENTER);
		mBadgeView.setBadgeBackgroundDrawable(R.drawable.bg_photoselected_num);
	}
	
	
	@Override
	public void finish(View view) {
		// The result carries the map, count and album, as changed on this screen, back to the
		// caller before the activity closes.
		Intent intent = new Intent(this,PhotoActivity.class);
		intent.putExtra("currentSelectedMap", mCurrentSelectedMap);
		intent.putExtra("currentSelectedNum", mCurrentSelectedNum);
		intent.putExtra("album", album);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Collects the map's URIs in HashMap iteration order, which need not match the order of
	 * selection; a null map gives an empty list.
	 */
	public ArrayList<String> getSelectedList(){
        ArrayList<String> list = new ArrayList<String>();
        if(mCurrentSelectedMap != null){
            Set<String> ids = mCurrentSelectedMap.keySet();
            for(String photoId:ids){
            	list.add(mCurrentSelectedMap.get(photoId));
            }
            return list;
        }else{
            return list;
        }
    }
	
	/**
	 * 将选择的图片完成选择
	 */
	public void doSubmit(View view) {
		Class<?> clazz = null;
		// When AppManager holds both screens, the second check wins and ReplyActivity is chosen;
		// when it holds neither, nothing happens.
		if(AppManager.getAppManager().contains(CreatePostActivity.class)){
			clazz = CreatePostActivity.class;
		}
		if (AppManager.getAppManager().contains(ReplyActivity.class)){
			clazz = ReplyActivity.class;
		}
		if(clazz != null){
			ArrayList<String> list = getSelectedList();
			mSelectedPhotoList.addAll(list);
			// The map is emptied after its URIs are appended, so a later getSelectedList
			// returns an empty list.
			mCurrentSelectedMap.clear();
			mCurrentSelectedMap = new HashMap<String, String>();
			Bundle params = new Bundle();
			// The target screen receives the earlier URIs plus the current selection under the key
			// imageuri.
			params.putStringArrayList("imageuri", mSelectedPhotoList);
			Util.go2Activity(mContext,clazz,params);
		}
	}
}
