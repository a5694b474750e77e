package com.zalnovex.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnovex.common.Util;

/**
 * 数字角标。The target is wrapped in a FrameLayout that takes its place, its layout params and its
 * id, so siblings anchored to the target keep their anchor. The badge starts hidden.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;

	private int mBadgePosition = POSITION_TOP_RIGHT;
	private int mBadgeMargin;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		int padding = Util.dp2px(context, 4);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		container.setId(target.getId());
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this);
		parent.addView(container, index, lp);
		applyLayoutParams();
	}

	public void setBadgePosition(int position) {
		mBadgePosition = position;
		applyLayoutParams();
	}

	/**
	 * Margin in dp from the two edges of the badge's corner.
	 */
	public void setBadgeMargin(int margin) {
		mBadgeMargin = Util.dp2px(getContext(), margin);
		applyLayoutParams();
	}

	public void setBadgeBackgroundDrawable(int resId) {
		setBackgroundResource(resId);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void applyLayoutParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | (mBadgePosition == POSITION_TOP_LEFT ? Gravity.LEFT : Gravity.RIGHT);
		lp.setMargins(mBadgeMargin, mBadgeMargin, mBadgeMargin, mBadgeMargin);
		setLayoutParams(lp);
	}
}
