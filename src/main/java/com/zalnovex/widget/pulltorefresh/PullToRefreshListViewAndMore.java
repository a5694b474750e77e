/*
 * Adds to the pull-to-refresh list a single footer whose views come from an IMoreAdapter.
 * setAdapter stores the adapter and, when asked, installs the adapter's more view. Tapping that
 * view swaps in the adapter's loading view and then notifies the OnMoreViewClickListener. Every
 * footer change goes through setFooterView, which keeps mFooterView as the one footer attached.
 * Once loading ends, callers bring back the more view with resetFooterView or drop it with
 * removeFooterView.
 */
package com.zalnovex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.zalnovex.adapter.IMoreAdapter;

/**
 * A pull-to-refresh list with a "more" footer taken from the adapter. The footer is not
 * selectable, so item click positions stay adapter positions.
 */
public class PullToRefreshListViewAndMore extends PullToRefreshListView {

	public interface OnMoreViewClickListener {
		public void OnClick(View v);
	}

	private IMoreAdapter mMoreAdapter;
	private View mFooterView;
	private OnMoreViewClickListener mOnMoreViewClickListener;

	public PullToRefreshListViewAndMore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMoreViewClickListener(OnMoreViewClickListener listener) {
		mOnMoreViewClickListener = listener;
	}

	/**
	 * Sets the list's adapter; with more, a "more" footer from the adapter follows the rows.
	 */
	public <A extends ListAdapter & IMoreAdapter> void setAdapter(A adapter, boolean more) {
		// Drops the previous adapter's footer before the adapter changes, so at most one footer is
		// ever attached.
		removeFooterView();
		mMoreAdapter = adapter;
		getRefreshableView().setAdapter(adapter);
		if (more) {
			resetFooterView();
		}
	}

	/**
	 * Puts a fresh "more" footer in place. Tapping it swaps in the loading footer, then calls the
	 * listener.
	 */
	public void resetFooterView() {
		// Needs setAdapter first, because mMoreAdapter is null until then.
		View moreView = mMoreAdapter.getMoreView();
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading view replaces the more view before the listener runs, so a second
				// tap cannot reach the more view's handler.
				setFooterView(mMoreAdapter.getMoreLoadingView());
				if (mOnMoreViewClickListener != null) {
					mOnMoreViewClickListener.OnClick(v);
				}
			}
		});
		setFooterView(moreView);
	}

	public void removeFooterView() {
		setFooterView(null);
	}

	private void setFooterView(View footer) {
		// Removing the current footer before adding the new one keeps the list at one footer.
		// Passing null only removes it.
		if (mFooterView != null) {
			getRefreshableView().removeFooterView(mFooterView);
		}
		mFooterView = footer;
		if (footer != null) {
			// Added with null data and as not selectable.
			getRefreshableView().addFooterView(footer, null, false);
		}
	}
}
