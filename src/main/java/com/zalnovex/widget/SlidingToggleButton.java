package com.zalnovex.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.nordeto.R;

/**
 * 滑动开关，使用btn_sliding_*图片
 */
public class SlidingToggleButton extends BaseSlidingToggleButton {

	public SlidingToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs, R.drawable.btn_sliding_frame, R.drawable.btn_sliding_state_normal,
				R.drawable.btn_sliding_slider_normal);
	}
}
