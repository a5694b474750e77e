/*
 * Shows a password reset page in a WebView and closes with RESULT_OK once navigation reaches a URL
 * containing "reset=1". Every link loads in the same WebView, and the dialog opened in setup is
 * dismissed when a page finishes.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Util;
import com.nordeto.R;

import java.util.regex.Matcher;

import net.tsz.afinal.annotation.view.ViewInject;

public class UserForgetActivity extends BaseActivity {

	@ViewInject(id = R.id.webview)
	private WebView mWebView;

	private ProgressDialog mProgressDialog;

	private String mUrl;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_userforget);
		// The dialog is created and shown before the WebView client exists, because onPageFinished
		// dismisses it.
		setupProgressDialog();
		setupWebView();
	}
	
	private void setupProgressDialog(){
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在加载中，请稍候……");
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	@Override
	protected void load() {
		mUrl = "https://my.forum.example/index.php?r=members/resetbyphone";
		mWebView.loadUrl(mUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		WebSettings webSetting = mWebView.getSettings();
		
		webSetting.setJavaScriptEnabled(true);

		mWebView.setFocusable(true);
		mWebView.setClickable(true);
		mWebView.setHapticFeedbackEnabled(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.requestFocus(View.FOCUS_DOWN);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading here and returning true keeps navigation inside this WebView; the reset
				// check then runs on the same URL.
				mWebView.loadUrl(url);
				if(overrideResetSuccess(url)){
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressDialog.dismiss();
			}
		});
	}
	
	private boolean overrideResetSuccess(String url){
		boolean isResetSuccess = false;
		// find() matches anywhere in the URL, so a link ending in "&reset=1" sets RESULT_OK and
		// finishes.
		Matcher m = Util.pattern(url, "reset=1");
		if(m.find()){
			setResult(RESULT_OK);
			finish();
			isResetSuccess = true;
		}
		return isResetSuccess;
	}

}
