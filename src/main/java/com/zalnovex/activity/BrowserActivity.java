/*
 * Hosts a pull-to-refresh WebView that opens the URL passed in the toBrowserUrl extra, appending
 * night=1 when the night theme is active. setup only prepares the view, and load or a pull gesture
 * loads mCurrentUrl. Links tapped inside the page load in the same view with the refresh indicator
 * showing. next and prev walk the WebView history and show a toast when there is nowhere to go.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshWebView;
import com.nordeto.R;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 内置浏览器
 */
public class BrowserActivity extends BaseActivity {

	@ViewInject(id = R.id.webview)
	private PullToRefreshWebView mPullWebView;

	private WebView mWebView;
	private String mCurrentUrl;

	@Override
	protected void setup(Bundle savedInstanceState) {
		// 载入网页视图
		setContentView(R.layout.activity_browser);

		// The extras must carry toBrowserUrl; without it mCurrentUrl stays null.
		Bundle param = getIntent().getExtras();
		if (param.containsKey("toBrowserUrl")) {
			mCurrentUrl = param.getString("toBrowserUrl");
			if (theme == R.style.NightTheme) {
				// For example, "page" becomes "page?night=1", while "page?id=3" becomes
				// "page?id=3&night=1".
				mCurrentUrl += (mCurrentUrl.contains("?") ? "&" : "?") + "night=1";
			}
		}

		setupWebView();
	}

	/**
	 * 初始化网络视图
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		mWebView = mPullWebView.getRefreshableView();
		// 设置支持JS
		// 若网站含有JS时，要设置支持JS
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 设置网站加载时的视图
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The indicator is cleared at 20 percent rather than on full load, so the page
				// keeps loading after the spinner is gone.
				if (newProgress >= 20) {
					mPullWebView.onRefreshComplete();
				}
			}
		});
		// 处理网站内部子页面的跳转
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after an explicit loadUrl keeps navigation inside this view.
				// mCurrentUrl is not updated, so a later pull refresh goes back to the starting
				// URL.
				mPullWebView.setRefreshing();
				mWebView.loadUrl(url);
				return true;
			}
		});
		// 设置下拉移动刷新事件
		mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				load();
			}
		});
	}

	/**
	 * 加载网址
	 */
	@Override
	protected void load() {
		// This is the single reload path, shared by the pull listener.
		mPullWebView.setRefreshing();
		mWebView.loadUrl(this.mCurrentUrl);
	}

	/**
	 * 下一页
	 * 
	 * @param view
	 */
	public void next(View view) {
		if (mWebView.canGoForward()) {
			mWebView.goForward();
		} else {
			Toast.makeText(this, "没有下一页", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 前一页
	 * 
	 * @param view
	 */
	public void prev(View view) {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			Toast.makeText(this, "没有上一页", Toast.LENGTH_SHORT).show();
		}
	}

}
