/*
 * Supplies a plain ListView as the refreshable child of PullToRefreshBase. It lets a pull down
 * start only at the list's top and a pull up start only at its bottom.
 */
package com.zalnovex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		// canScrollList(-1) asks whether the list can scroll toward its top. False means the first
		// row is fully shown or the list is empty.
		return !getRefreshableView().canScrollList(-1);
	}

	@Override
	protected boolean isReadyForPullUp() {
		return !getRefreshableView().canScrollList(1);
	}
}
