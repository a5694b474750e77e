package com.zalnovex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑动开关。A tap toggles it and notifies the listener; setChecked does not notify. Subclasses give
 * the frame, the "on" state and the slider drawables; the slider sits on the left when off and on
 * the right when on.
 */
public abstract class BaseSlidingToggleButton extends View {

	private boolean mChecked;
	private OnCheckedChanageListener mListener;
	private Drawable mFrame, mState, mSlider;

	public BaseSlidingToggleButton(Context context, AttributeSet attrs, int frameRes, int stateRes, int sliderRes) {
		super(context, attrs);
		mFrame = context.getResources().getDrawable(frameRes);
		mState = context.getResources().getDrawable(stateRes);
		mSlider = context.getResources().getDrawable(sliderRes);
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setOnCheckedChanageListener(OnCheckedChanageListener listener) {
		mListener = listener;
	}

	@Override
	public boolean performClick() {
		setChecked(!mChecked);
		if (mListener != null) {
			mListener.onCheckedChanage(this, mChecked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mFrame.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(mFrame.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		mFrame.setBounds(0, 0, w, h);
		mFrame.draw(canvas);
		if (mChecked) {
			mState.setBounds(0, 0, w, h);
			mState.draw(canvas);
		}
		int left = mChecked ? w - h : 0;
		mSlider.setBounds(left, 0, left + h, h);
		mSlider.draw(canvas);
	}

	public interface OnCheckedChanageListener {
		void onCheckedChanage(BaseSlidingToggleButton slidingToggleButton, boolean checked);
	}
}
