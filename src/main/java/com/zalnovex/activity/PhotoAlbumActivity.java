/*
 * Reads every image from the device media store on a worker thread, groups the images into albums
 * by bucket id and shows the albums in a grid. The worker passes the list to the main thread in
 * message 4098, where each album's photos are reversed and the adapter is set. An album click
 * arrives as a broadcast with a position and opens PhotoActivity with that album and the earlier
 * selected uris. mAlbumList is written by the worker and read by the receiver, which ignores
 * clicks until it is set.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.PhotoAlbumAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.PhotoAlbumEntity;
import com.zalnovex.entity.PhotoItemEntity;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("HandlerLeak")
public class PhotoAlbumActivity extends BaseActivity {
	
	/**
	 * Broadcast action for an album tap; it must carry an Integer "position" into mAlbumList.
	 */
	public static final String ACTION_ALBUM_CLICK = "album_item_click";
	
	/**
	 * getAblumFromSd reads columns by index, so this order fixes 0 as image id, 1 as bucket id, 2
	 * as bucket name and 3 as file path.
	 */
	private final String[] IMAGE_PARAMS = {MediaStore.Images.Media._ID,
										   MediaStore.Images.Media.BUCKET_ID,
										   MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
										   MediaStore.Images.Media.DATA};
	
	private ImageLoader   mImageLoader;
	
	private ItemClickReceiver receiver;
	
	/**
	 * Null until the worker thread finishes loading, so clicks before then are dropped by the
	 * receiver.
	 */
	private List<PhotoAlbumEntity> mAlbumList = null;
	
	@ViewInject(id=R.id.gridview)
	private GridView    mGridView;
	@ViewInject(id=R.id.progressBar1)
	private ProgressBar mProgressBar;
	
	/**
	 * Earlier chosen uris from "imageUriArray", forwarded unchanged to PhotoActivity.
	 */
	private ArrayList<String> mSelectedList = null;
	
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_photoalbum);

		// Created before the thread starts so that the thread can post to it; it runs on the main
		// thread, where the views may be touched.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 4098:
					@SuppressWarnings("unchecked")
					List<PhotoAlbumEntity> albumList = (List<PhotoAlbumEntity>) msg.obj;
					// 倒序加载图片
					for (PhotoAlbumEntity album : albumList) {
						// Reverses in place, e.g. [a,b,c] becomes [c,b,a], so the photo used as
						// thumbnail, the last one added, comes first in the grid.
						Collections.reverse(album.getPhotoList());
					}
					// 加载图片
					mImageLoader = ImageLoader.getInstance();
					PhotoAlbumAdapter adapter = new PhotoAlbumAdapter(mContext, albumList, mImageLoader);
					mGridView.setAdapter(adapter);
					
					// Binds the listener of scroll state to the GridView.
					boolean pauseOnScroll  = false;		// 滚动时暂停加载图片
					boolean pauseOnFling   = true;		// 快速滚动时暂停加载图片
					mGridView.setOnScrollListener(new PauseOnScrollListener(mImageLoader, pauseOnScroll, pauseOnFling));
					
					// Hidden only once the adapter is set, so the bar covers the whole media
					// query.
					mProgressBar.setVisibility(View.GONE);
					break;
				}
			}
		};

		// The query runs off the main thread; its result reaches the UI only through the 4098
		// message.
		new Thread() {
			public void run() {
				mAlbumList =  getAblumFromSd();
				mHandler.obtainMessage(4098, mAlbumList).sendToTarget();
			};
		}.start();
		
		Bundle params = getIntent().getExtras();
		if (params != null) {
			if (params.containsKey("imageUriArray")) {
				mSelectedList = params.getStringArrayList("imageUriArray");
			}
		}
		
		initReceiver();
	}

	private void initReceiver() {
		receiver = new ItemClickReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ALBUM_CLICK);
		registerReceiver(receiver, filter);
	}
	
	class ItemClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_ALBUM_CLICK.equals(action)) {
				Bundle extras = intent.getExtras();
				// Read once into a local, then checked for null and for a position within the
				// list, before indexing.
				List<PhotoAlbumEntity> albumList = mAlbumList;
				if (extras == null || albumList == null)
					return;
				Object value = extras.get("position");
				if (!(value instanceof Integer))
					return;
				int position = (Integer) value;
				if (position < 0 || position >= albumList.size())
					return;
				PhotoAlbumEntity album = albumList.get(position);
				
				Bundle params = new Bundle();
				// Key spelled as PhotoActivity reads it.
				params.putSerializable("ablumEntity", album);
				if (mSelectedList != null)
					params.putStringArrayList("imageUriArray", mSelectedList);
				Util.go2Activity(mContext, PhotoActivity.class, params);
			}
		}
	}
	
	@Override
	protected void load() {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (receiver != null)
			unregisterReceiver(receiver);
		
		// Clear image cache
		if (mImageLoader != null) {
			mImageLoader.clearMemoryCache();
			mImageLoader.clearDiscCache();
		}
	}
	
	/**
	 * 加载手机中所有的照片
	 * @return 返回相册对象集合
	 */
	@SuppressWarnings("deprecation")
	private List<PhotoAlbumEntity> getAblumFromSd() {
		// One entity per bucket id. The count is kept as a string and bumped per row, e.g. a
		// bucket's third image moves it from "2" to "3"; photos are appended in cursor order.
		HashMap<String, PhotoAlbumEntity> ablumMap = new HashMap<String, PhotoAlbumEntity>();
		List<PhotoAlbumEntity> ablumList = new ArrayList<PhotoAlbumEntity>();
        Cursor c = MediaStore.Images.Media.query(
                    getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PARAMS);
        
        while (c.moveToNext()) {
        	String photo_id = c.getString(0);		// 图片ID
        	String ablum_id = c.getString(1);		// 相册ID
        	String ablum_name = c.getString(2);		// 相册名称
        	String photo_uri = c.getString(3);		// 图片路径
        	
        	if (!ablumMap.containsKey(ablum_id)) {
        		PhotoAlbumEntity ablumEntity = new PhotoAlbumEntity();
        		ablumEntity.setPhotoCount("1");
        		ablumEntity.getPhotoList().add(new PhotoItemEntity(Integer.parseInt(photo_id), photo_uri));
        		ablumEntity.setAlbumName(ablum_name);
        		
        		ablumMap.put(ablum_id, ablumEntity);
        	} else {
        		PhotoAlbumEntity ablumEntity = ablumMap.get(ablum_id);
        		ablumEntity.setPhotoCount(String.valueOf(Integer.parseInt(ablumEntity.getPhotoCount()) + 1));
        		
        		ablumEntity.getPhotoList().add(new PhotoItemEntity(Integer.parseInt(photo_id), photo_uri));
        	}
        }
        // Closed once every row has been grouped; the loop below works only on the map.
        c.close();
        
        Iterator<?> it = ablumMap.keySet().iterator();
        while (it.hasNext()) {
          Object key = it.next();
          
          PhotoAlbumEntity album = ablumMap.get(key);
          List<PhotoItemEntity> photoList = album.getPhotoList();
          // Each album was created with one photo, so the list is never empty; the last photo
          // added becomes the thumbnail. The albums follow the map's key order, not the cursor
          // order.
          album.setThumbnailResUri(photoList.get(photoList.size() - 1).getPhotoUri());
          
          ablumList.add(ablumMap.get(key));
        }
        return ablumList;
	}
}
