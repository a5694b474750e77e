/*
 * A one-button dialog whose layout is set and shown on each showInfo call, which fills an optional
 * title, a scrollable content text and the button label. Callers fetch the button afterwards to
 * attach their own click handling.
 */
package com.zalnovex.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordeto.R;

/**
 * 设置对话框
 */
public class CustomDialogOneBtn extends Dialog {
	
	private Button mOkButton;
	
	private TextView mTitleTextView, mContentTextView;
	
	public CustomDialogOneBtn(Context context) {
		super(context);
	}
	
	public CustomDialogOneBtn(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 显示模式对话框
	 */
	public void showInfo(String content, String ok) {
		showInfo(null, content, ok);
	}

	/**
	 * 显示模式对话框
	 */
	public void showInfo(String title, String content, String ok) {
		setContentView(R.layout.dialog_custom_one_btn);
		show();
		// A null title leaves the title view as the layout has it; only a given title is made
		// visible and filled.
		if(title != null){
			mTitleTextView = (TextView) findViewById(R.id.title);
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(title);
		}
		mContentTextView = (TextView) findViewById(R.id.content);
		mOkButton = (Button) findViewById(R.id.ok);
		
		mContentTextView.setText(content);
		mContentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());//设置滚动		
		mOkButton.setText(ok);
	}
	
	/**
	 * 获取确定按钮
	 */
	public Button getOkButton(){
		// Null until showInfo has run, since the views are only looked up there.
		return mOkButton;
	}
}
