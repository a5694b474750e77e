/*
 * Shows only the photos already marked selected in an album, paged full-screen, and lets the user
 * untick or retick them while updating the count and the id-to-URI map received in the intent
 * extras. setup filters the album into mSelectedPhoto, then builds the badge, pager, check box,
 * bottom bar and button. The pager and the check box both index into mSelectedPhoto through the
 * shared position field. finish(View) returns the map, count and album to the caller, and doSubmit
 * sends the collected URIs on to a post or reply screen.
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
import com.zalnovex.common.Util;
import com.zalnovex.entity.PhotoAlbumEntity;
import com.zalnovex.entity.PhotoItemEntity;
import com.zalnovex.widget.BadgeView;
import com.zalnovex.widget.PhotoBrowserPager;
import com.nordeto.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 点击按钮 预览
 *
 */
public class PhotoPreviewActivity extends BaseActivity{
	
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
	 * Selection count from the caller; it goes up and down alongside changes to mPhotoUriMap.
	 */
	private int currentSelectedNum;
	private List<String> mPhotoList = null;
	/**
	 * Album photos whose selected flag was set when the screen opened, in album order; the list is
	 * not shrunk when a photo is unticked, so that page stays and can be ticked again.
	 */
	private List<PhotoItemEntity> mSelectedPhoto = null;
	private PhotoBrowserPagerAdapter adapter = null;
	/**
	 * Photo id, as a decimal string, mapped to the photo URI; it comes from the currentSelectedMap
	 * extra and goes back out under the same key.
	 */
	private HashMap<String, String> mPhotoUriMap = null;
	private ArrayList<String> mSelectedPhotoList = null;
	private PhotoAlbumEntity album = null;
	/**
	 * Page index into mSelectedPhoto, starting at 0 to match the pager's first page.
	 */
	private int position = 0;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_photobrowser_pager);
		
		album = (PhotoAlbumEntity) getIntent().getExtras().get("album");
		currentSelectedNum = (Integer) getIntent().getExtras().get("currentSelectedNum");
		mPhotoUriMap = (HashMap<String, String>) getIntent().getExtras().get("currentSelectedMap");
		mSelectedPhotoList = (ArrayList<String>) getIntent().getExtras().get("selectedPhotoList");

		// Built before any setup call because the pager and the check box both read it.
		mSelectedPhoto = new ArrayList<PhotoItemEntity>();
		for(PhotoItemEntity photo:album.getPhotoList()){
			if(photo.isSeleted()){
				mSelectedPhoto.add(photo);
			}
		}
		try {
			// The badge is created first because the check box handler and setupButton call
			// methods on mBadgeView.
			setupBadgeView();
			setupViewPager();
			setupCheckBox();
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
	 * CheckBox点击事件
	 */
	protected void setupCheckBox() {
		// Starts from the first selected photo, the page the pager opens on; this needs at least
		// one photo flagged selected in the album.
		mCheckBox.setChecked(mSelectedPhoto.get(0).isSeleted());
		mCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cbx = (CheckBox) v;
				// position indexes mSelectedPhoto, not the album, so the entity toggled is the one
				// whose URI is on the current page.
				PhotoItemEntity photo = mSelectedPhoto.get(position);
				// The box has already flipped by the time onClick runs, so isChecked gives the new
				// state.
				if(cbx.isChecked()){
					photo.setSeleted(true);
					mPhotoUriMap.put(photo.getPhotoId()+"", photo.getPhotoUri());
					currentSelectedNum++;
					if(currentSelectedNum > 0){
						setButton();
					}
					mBadgeView.setText(currentSelectedNum+"");
				}else{
					photo.setSeleted(false);
					// Example: with three selected, unticking a photo whose id is in the map
					// removes it and the count falls to 2; if the id is absent, the count stays as
					// it is.
					if(mPhotoUriMap.containsKey(photo.getPhotoId()+"")){
						mPhotoUriMap.remove(photo.getPhotoId()+"");
						currentSelectedNum--;
					}
					if(currentSelectedNum == 0){
						setButtonDefault();
					}
					mBadgeView.setText(currentSelectedNum+"");
				}
			}
		});
	}
	
	protected void setupViewPager() throws FileNotFoundException {
		mPhotoList = new ArrayList<String>();
		// URIs are added in mSelectedPhoto order, which keeps page index and list index aligned.
		for(PhotoItemEntity photo:mSelectedPhoto){
			mPhotoList.add(photo.getPhotoUri());
		}
		adapter = new PhotoBrowserPagerAdapter(mPhotoList,mContext);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The outer field is written explicitly because the parameter shadows it.
				PhotoPreviewActivity.this.position = position;
				boolean selected = mSelectedPhoto.get(position).isSeleted();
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
	
	/**
	 * 设置底部导航栏透明度
	 */
	protected void setupBottombar() {
		// Alpha runs from 0 to 255, so 100 leaves the bar about 39% opaque.
		mBottombar.getBackground().setAlpha(100);
	}
	
	private void setupButton(){
		mBtnComplete.setText(getResources().getString(R.string.BUTTON_COMPLETE));
		if(currentSelectedNum == 0){
			setButtonDefault();
		}else if(currentSelectedNum > 0){
			setButton();
			mBadgeView.setText(currentSelectedNum+"");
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
		// The result hands the map, count and album, as changed on this screen, back to the caller
		// before closing.
		Intent intent = new Intent(this,PhotoActivity.class);
		intent.putExtra("currentSelectedMap", mPhotoUriMap);
		intent.putExtra("currentSelectedNum", currentSelectedNum);
		intent.putExtra("album", album);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * URIs come out in HashMap iteration order rather than selection order; a null map gives an
	 * empty list.
	 */
	public ArrayList<String> getSelectedList(){
        ArrayList<String> list = new ArrayList<String>();
        if(mPhotoUriMap != null){
            Set<String> ids = mPhotoUriMap.keySet();
            for(String photoId:ids){
            	list.add(mPhotoUriMap.get(photoId));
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
		// When AppManager holds both screens, the later check makes ReplyActivity the target; when
		// it holds neither, nothing happens.
		if(AppManager.getAppManager().contains(CreatePostActivity.class)){
			clazz = CreatePostActivity.class;
		}
		if (AppManager.getAppManager().contains(ReplyActivity.class)){
			clazz = ReplyActivity.class;
		}
		if(clazz != null){
			ArrayList<String> list = getSelectedList();
			mSelectedPhotoList.addAll(list);
			// Cleared after use, so getSelectedList returns an empty list from then on.
			mPhotoUriMap.clear();
			mPhotoUriMap = new HashMap<String, String>();
			Bundle params = new Bundle();
			// The target screen receives the earlier URIs plus the current selection under the key
			// imageuri.
			params.putStringArrayList("imageuri", mSelectedPhotoList);
			Util.go2Activity(mContext,clazz,params);
		}
	}
}
