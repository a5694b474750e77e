/*
 * Declares two view factories: a normal "more" view and a loading view.
 */
package com.zalnovex.adapter;

import android.view.View;

public interface IMoreAdapter {
	
	public View getMoreView();
	
	public View getMoreLoadingView();
	
}
