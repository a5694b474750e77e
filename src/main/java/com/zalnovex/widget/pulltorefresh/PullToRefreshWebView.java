/*
 * Supplies a WebView as the refreshable child. It allows a pull down only at the page's top, and a
 * pull up only at its bottom while mReadyForPullUp is set.
 */
package com.zalnovex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	/**
	 * Starts true, so pulling up works until setReadyForPullUp(false) is called.
	 */
	private boolean mReadyForPullUp = true;

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context) {
		return new WebView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return !getRefreshableView().canScrollVertically(-1);
	}

	@Override
	protected boolean isReadyForPullUp() {
		return mReadyForPullUp && !getRefreshableView().canScrollVertically(1);
	}

	/**
	 * false forbids pulling up (e.g. on the last page) even when the mode allows it.
	 */
	public void setReadyForPullUp(boolean ready) {
		mReadyForPullUp = ready;
	}
}
