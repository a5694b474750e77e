package com.zalnovex.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 可缩放的图片：两指缩放（1到4倍），放大后单指拖动。The picture is fitted and centred whenever it or
 * the view size changes. While it is not zoomed, a parent pager keeps its swipes.
 */
public class TouchImageView extends AsyImageView implements ScaleGestureDetector.OnScaleGestureListener {

	private static final float MAX_ZOOM = 4f;

	private ScaleGestureDetector mScaleDetector;
	private float mFitScale;
	private float mLastX, mLastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, this);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		Matrix m = new Matrix();
		m.setScale(mFitScale, mFitScale);
		m.postTranslate((getWidth() - d.getIntrinsicWidth() * mFitScale) / 2,
				(getHeight() - d.getIntrinsicHeight() * mFitScale) / 2);
		setImageMatrix(m);
	}

	private float getScale() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		return mFitScale > 0 && getScale() > mFitScale * 1.01f;
	}

	/**
	 * Applies m after keeping the picture on screen: centred along a side that is smaller than the
	 * view, otherwise with no gap at its edges.
	 */
	private void applyMatrix(Matrix m) {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		m.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(m);
	}

	private static float offset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null || mFitScale == 0) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Drag on with the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && isZoomed()) {
				Matrix m = new Matrix(getImageMatrix());
				m.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				applyMatrix(m);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		getParent().requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = getScale();
		float target = Math.max(mFitScale, Math.min(scale * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
		Matrix m = new Matrix(getImageMatrix());
		m.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
		applyMatrix(m);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
