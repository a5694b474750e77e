package com.zalnovex.widget.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordeto.R;

/**
 * A vertical container: pull header, the refreshable view, and (when the mode allows pull-up) a
 * pull header below it. The headers are siblings of the refreshable view, never its children.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int MODE_PULL_DOWN = 1;
	private static final int MODE_PULL_UP = 2;

	private T mRefreshableView;
	private View mTopHeader;
	private View mBottomHeader;
	private int mHeaderHeight;
	private int mMode;
	private int mCurrentMode = MODE_PULL_DOWN;
	private boolean mPullEnabled = true;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mStartX, mStartY;
	private int mTouchSlop;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mMode = a.getInt(R.styleable.PullToRefresh_mode, MODE_PULL_DOWN);
		mRefreshableView = createRefreshableView(context);
		if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
			mRefreshableView.setBackground(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
		}
		mTopHeader = createHeader(a);
		addView(mTopHeader);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		if ((mMode & MODE_PULL_UP) != 0) {
			mBottomHeader = createHeader(a);
			addView(mBottomHeader);
		}
		a.recycle();
		resetHeaders();
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	private View createHeader(TypedArray a) {
		View header = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderHeight = header.getLayoutParams().height;
		if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
			header.setBackground(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
		}
		if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
			((TextView) header.findViewById(R.id.pull_to_refresh_text))
					.setTextColor(a.getColorStateList(R.styleable.PullToRefresh_headerTextColor));
		}
		return header;
	}

	private void showHeader(View header, int height, int labelRes) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = height;
		header.setLayoutParams(lp);
		((TextView) header.findViewById(R.id.pull_to_refresh_text)).setText(labelRes);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(
				labelRes == R.string.pull_to_refresh_refreshing_label ? VISIBLE : GONE);
	}

	private void resetHeaders() {
		showHeader(mTopHeader, 0, R.string.pull_to_refresh_pull_down_label);
		if (mBottomHeader != null) {
			showHeader(mBottomHeader, 0, R.string.pull_to_refresh_pull_up_label);
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		mPullEnabled = enabled;
	}

	/**
	 * 1 while the current (or last) refresh came from pulling down, 2 from pulling up.
	 */
	public int getCurrentMode() {
		return mCurrentMode;
	}

	/**
	 * Shows the top header as refreshing. The listener is not called.
	 */
	public void setRefreshing() {
		if (!mRefreshing) {
			mRefreshing = true;
			mCurrentMode = MODE_PULL_DOWN;
			showHeader(mTopHeader, mHeaderHeight, R.string.pull_to_refresh_refreshing_label);
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		resetHeaders();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mPullEnabled || mRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = ev.getX();
			mStartY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mStartY;
			if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mStartX)) {
				if (dy > 0 && (mMode & MODE_PULL_DOWN) != 0 && isReadyForPullDown()) {
					mCurrentMode = MODE_PULL_DOWN;
					mPulling = true;
				} else if (dy < 0 && (mMode & MODE_PULL_UP) != 0 && isReadyForPullUp()) {
					mCurrentMode = MODE_PULL_UP;
					mPulling = true;
				}
				if (mPulling) {
					mStartY = ev.getY();
				}
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			// Reached when the refreshable view leaves the gesture to this layout.
			return onInterceptTouchEvent(ev) || ev.getAction() == MotionEvent.ACTION_DOWN;
		}
		boolean up = mCurrentMode == MODE_PULL_UP;
		View header = up ? mBottomHeader : mTopHeader;
		int idleLabel = up ? R.string.pull_to_refresh_pull_up_label : R.string.pull_to_refresh_pull_down_label;
		// The header follows the finger at half its travel.
		int distance = (int) Math.max(0, (up ? mStartY - ev.getY() : ev.getY() - mStartY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(header, distance, distance >= mHeaderHeight ? R.string.pull_to_refresh_release_label : idleLabel);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			if (ev.getAction() == MotionEvent.ACTION_UP && distance >= mHeaderHeight) {
				mRefreshing = true;
				showHeader(header, mHeaderHeight, R.string.pull_to_refresh_refreshing_label);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				resetHeaders();
			}
			break;
		}
		return true;
	}
}
