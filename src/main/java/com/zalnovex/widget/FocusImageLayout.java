/*
 * A banner that shows focus images in a PageGallery above a row of radio buttons used as position
 * dots, and moves to the next image on a timer. A HandlerThread runs MyRunnable once a second; it
 * counts seconds and posts message 4096 to mHandler on the creating thread, which advances the
 * gallery. Any selection resets the count. setFocusImageArray builds the gallery and dots, and
 * gallery positions map to list entries by modulo in both listeners and the dot ids.
 */
package com.zalnovex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalnovex.activity.BrowserActivity;
import com.zalnovex.activity.PostActivity;
import com.zalnovex.adapter.HomeFocusImageAdapter;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.common.XiziApplication;
import com.zalnovex.entity.HomeFocusImageEntity;
import com.nordeto.R;

import java.util.ArrayList;

/**
 * 焦点图片（用户可以手动切换）
 */
public class FocusImageLayout extends LinearLayout {
	private PageGallery mGallery;
	private RadioGroup mRadioGroup;
	private ArrayList<HomeFocusImageEntity> mFocusImageArray;
	private HandlerThread mHandlerThread;
	private MyRunnable myRunnable;
	private Handler mWorkHandler;
	
	public FocusImageLayout(Context context) {
		this(context, null);
	}

	@SuppressLint("HandlerLeak")
	public FocusImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initTimer();
	}
	
	
	/**
	 * 初始化定时器
	 */
	private void initTimer() {

		// Runs from the constructor and again on a reattach. mHandler, a field initializer, is
		// already set here because field initializers run before the constructor body.
		mHandlerThread = new HandlerThread("WorkThread");
		mHandlerThread.start();
		myRunnable = new MyRunnable();

		// 创建工作线程的消息队列
		mWorkHandler = new Handler(mHandlerThread.getLooper());
		mWorkHandler.post(myRunnable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach: the timer starts anew.
		if (mHandlerThread == null) {
			initTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The timer thread ends when the layout leaves the window.
		mHandlerThread.quit();
		mHandlerThread = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Counts ticks on the work thread. With a switch time of N, the count reaches N after N
	 * seconds, sends the switch message, drops to 0 and is incremented to 1, so the next switch
	 * comes N seconds later.
	 */
	class MyRunnable implements Runnable {
		int seconds = 0;

		@Override
		public void run() {
			if (seconds == Config.FOCUSIMAGE_AUTOSWITCH_TIME) {
				seconds = 0;

				mHandler.obtainMessage(4096)
						.sendToTarget();
			}

			seconds++;
			// Reposts itself, so the tick continues until the thread's looper quits.
			mWorkHandler.postDelayed(this, 1000);
		}

		public int getSeconds() {
			return seconds;
		}

		public void setSeconds(int seconds) {
			this.seconds = seconds;
		}

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4096:// 焦点图自动切换

				// Without a list there is no gallery to switch.
				if (mGallery != null) {
					int currentPos = mGallery.getSelectedItemPosition();
					// Advances one position, for example from 20000 to 20001, which the modulo
					// maps to the next entry.
					mGallery.setSelection(++currentPos);
				}
				break;

			default:
				break;
			}
		}
	};

	public void setFocusImageArray(ArrayList<HomeFocusImageEntity> focusImageArray) {
		mFocusImageArray = focusImageArray;
		if(mFocusImageArray != null){
			// 添加焦点图
			mGallery = new PageGallery(this.getContext());
			LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			HomeFocusImageAdapter galleryAdapter = new HomeFocusImageAdapter(this.getContext(), mFocusImageArray);
			mGallery.setAdapter(galleryAdapter);
			mGallery.setLayoutParams(gLp);
			mGallery.setFadingEdgeLength(0);// 去除阴影
			mGallery.setSpacing(0);
			// Starts at position 20000; with three images the listeners map it to entry 20000 % 3
			// = 2.
			mGallery.setSelection(20000);
			
			//选中索引
			mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Radio ids equal their index, so this checks the dot for entry position %
					// size. removeCallbacks before the repost keeps a single pending tick, so the
					// reset never doubles the rate.
					mRadioGroup.check(position % mFocusImageArray.size());
					if(myRunnable != null){
						mWorkHandler.removeCallbacks(myRunnable);
						myRunnable.setSeconds(0);
						mWorkHandler.post(myRunnable);
					}
				}
			
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}				
			});
			
			//点击事件
			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HomeFocusImageAdapter adapter = (HomeFocusImageAdapter) parent.getAdapter();
					HomeFocusImageEntity entity = (HomeFocusImageEntity)adapter.getItem(position % mFocusImageArray.size());
					// A positive tid opens the post; otherwise a non-empty URI opens the browser;
					// an entry with neither does nothing.
					if(entity.getTid() > 0){
						Bundle param = new Bundle();
						param.putLong("tid", entity.getTid());
						param.putString("subject", entity.getSubject());	
						Util.go2Activity(getContext(), PostActivity.class, param);
					}else if(!Util.isEmptyString(entity.getUri())){
						Bundle param = new Bundle();
						param.putString("toBrowserUrl", entity.getUri());
						Util.go2Activity(getContext(), BrowserActivity.class, param);
					}
				}				
			});
			addView(mGallery);
	
			// 添加焦点图下面的点
			mRadioGroup = new RadioGroup(this.getContext());
			LinearLayout.LayoutParams rgLp = new LinearLayout.LayoutParams(
					XiziApplication.DEVICE_SCREEN_WIDTH,
					Util.dp2px(this.getContext(), 3));

			mRadioGroup.setLayoutParams(rgLp);
			mRadioGroup.setOrientation(RadioGroup.HORIZONTAL);

			int count = focusImageArray.size();
			// Each dot is an eighth of the screen width, for example 90 px on a 720 px screen, in
			// a row 3 dp high.
			int radioWidthPixels = XiziApplication.DEVICE_SCREEN_WIDTH / 8;

			for (int i = 0; i < count; i++) {
				RadioButton radio = new RadioButton(this.getContext());
				radio.setId(i);
				RadioGroup.LayoutParams rbLp = new RadioGroup.LayoutParams(
						radioWidthPixels,
						LayoutParams.WRAP_CONTENT);
				radio.setLayoutParams(rbLp);
				radio.setBackgroundResource(R.drawable.radiobutton_focusimage);
				// A transparent button drawable hides the radio circle, so only the background
				// drawable shows the checked state.
				radio.setButtonDrawable(android.R.color.transparent);

				mRadioGroup.addView(radio);
			}
			addView(mRadioGroup);
		}
	}

}
