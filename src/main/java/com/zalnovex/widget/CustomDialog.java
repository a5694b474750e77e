package com.zalnovex.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordeto.R;

/**
 * 确定/取消对话框。The buttons do not dismiss it; callers set their listeners after showInfo.
 */
public class CustomDialog extends Dialog {

	private Button mOkButton, mCancelButton;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 显示模式对话框
	 */
	public void showInfo(String content, String ok, String cancel) {
		showInfo(null, content, ok, cancel);
	}

	/**
	 * 显示模式对话框，title为null时不显示标题
	 */
	public void showInfo(String title, String content, String ok, String cancel) {
		setContentView(R.layout.dialog_custom);
		show();
		if (title != null) {
			TextView titleTextView = (TextView) findViewById(R.id.title);
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(title);
		}
		TextView contentTextView = (TextView) findViewById(R.id.content);
		contentTextView.setText(content);
		contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		mOkButton = (Button) findViewById(R.id.ok);
		mOkButton.setText(ok);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mCancelButton.setText(cancel);
	}

	/**
	 * 获取确定按钮，showInfo之后有效
	 */
	public Button getOkButton() {
		return mOkButton;
	}

	/**
	 * 获取取消按钮，showInfo之后有效
	 */
	public Button getCancelButton() {
		return mCancelButton;
	}
}
