/*
 * A ViewPager for browsing photos that adds no behaviour; both constructors pass straight through,
 * so it can be created in code or from XML.
 */
package com.zalnovex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class PhotoBrowserPager extends ViewPager {

	public PhotoBrowserPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoBrowserPager(Context context) {
		super(context);
	}
}
