/*
 * Lists browsing history from the HistoryTableEntity table in pages of 20. The whole table is read
 * once, split into sublists, and one sublist is appended for each tap on the more footer. load
 * shows the first sublist. loadMore appends the next one, with position indexing the next sublist
 * and page counting how many are still to add. Tapping a row opens PostActivity with that row's
 * tid and subject, and clear deletes all rows after the user confirms.
 */
package com.zalnovex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.BrowserHistoryAdapter;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.HistoryTableEntity;
import com.zalnovex.widget.CustomDialog;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListViewAndMore;
import com.nordeto.R;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 浏览历史界面
 */
public class BrowserHistoryActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private PullToRefreshListViewAndMore mPullListView;

	private BrowserHistoryAdapter mAdapter;
	private List<List<HistoryTableEntity>> mSubList;

	/**
	 * After load this holds the number of sublists not yet shown.
	 */
	private int page = 1;
	private int pageSize = 20;
	/**
	 * Index into mSubList of the next sublist to display.
	 */
	private int position = 0;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_history);

		setupPullListView();
	}

	private void setupPullListView() {
		mPullListView.setPullToRefreshEnabled(false);
		mPullListView
				.setOnMoreViewClickListener(new PullToRefreshListViewAndMore.OnMoreViewClickListener() {

					@Override
					public void OnClick(View v) {
						loadMore();
					}
				});
		mPullListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						long tid = mAdapter.getItemTid(position);
						String subject = mAdapter.getItemSubject(position);

						Bundle param = new Bundle();
						param.putLong("tid", tid);
						param.putString("subject", subject);
						Util.go2Activity(mContext, PostActivity.class, param);
					}
				});
	}

	@Override
	protected void load() {
		FinalDb finalDb = DataBaseUtil.getFinalDB(mContext);
		// All rows are read at once, ordered by the timestamp column.
		List<HistoryTableEntity> historyList = finalDb
				.findAll(HistoryTableEntity.class, "timestamp");
		if (historyList.size() > 0) {
			// For example, 45 rows split into sublists of 20, 20 and 5, giving page 3. That sets
			// more to true and page to 2.
			mSubList = Util.splitList(historyList, pageSize);
			page = mSubList.size();
			boolean more = false;
			// A single sublist means everything fits on one page, so no more footer is shown.
			if (page > 1) {
				more = true;
				page -= 1;
			}

			// position is 0 on the first call, so the first sublist is shown; afterwards it points
			// loadMore at the second.
			List<HistoryTableEntity> subHistoryList = mSubList.get(position);
			mAdapter = new BrowserHistoryAdapter(mContext, subHistoryList);
			mPullListView.setAdapter(mAdapter, more);
			position += 1;
		} else {
			// With no history only the refresh state ends, and mAdapter stays null.
			mPullListView.onRefreshComplete();
		}
	}

	/**
	 * Continuing the 45-row example, the first tap finds page 2: it resets the footer, sets page
	 * to 1 and appends the second 20. The second tap finds page 1: it removes the footer and
	 * appends the last 5, leaving position at 3.
	 */
	protected void loadMore() {
		if (page > 1) {
			mPullListView.resetFooterView();
			page -= 1;
		} else {
			mPullListView.removeFooterView();
		}

		List<HistoryTableEntity> subHistoryList = mSubList.get(position);
		mAdapter.addData(subHistoryList);
		position += 1;
	}

	/**
	 * 清楚浏览记录
	 * 
	 * @param view
	 */
	public void clear(View view) {
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialogTheme);
		dialog.showInfo("是否清除浏览记录", "清除", "取消");
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FinalDb finalDb = DataBaseUtil.getFinalDB(mContext);
				// The condition is null. Afterwards the list is hidden, not refreshed, so mAdapter
				// and mSubList still hold the old rows in memory.
				finalDb.deleteByWhere(HistoryTableEntity.class, null);
				dialog.dismiss();
				// 清楚浏览
				mPullListView.setVisibility(View.GONE);
			}
		});
		dialog.getCancelButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}
}
