/*
 * Searches threads by keyword and shows the results in a pull-to-refresh list with a "more" footer
 * for paging. search(View) rebuilds the list listeners and the ThreadSearchAction, then requests
 * the first page. The count field is both the request offset and the page state: 0 means a fresh
 * search that replaces the adapter, and any other value means appending a later page. mKeyword is
 * read from the box only when count is 0, so later pages keep the first page's keyword. Tapping a
 * result with a positive tid opens PostActivity.
 */
package com.zalnovex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnovex.action.ThreadSearchAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.DefaultThreadAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.DefaultThreadEntity;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListViewAndMore;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadSearchActivity extends BaseActivity {
	
	@ViewInject(id = R.id.content)
	private EditText mContentEditText;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListViewAndMore mPullListView;
	private DefaultThreadAdapter mAdapter;
	/**
	 * Number of results loaded so far; sent as the "count" offset and reset to 0 to start over.
	 */
	private int count = 0;
	/** The keyword of the first page, which later pages keep even if the box is edited. */
	private String mKeyword;
	private ProgressDialog mProgressDialog;
	private ThreadSearchAction mAction;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_threadsearch);
	}
	
	public void search(View view){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
        // Hides the keyboard before searching; getCurrentFocus() supplies the window token, so a
        // view must have focus when this runs.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
		setupPullListView();
		setupAction();
		count = 0;
		loadData();
		setupProgressDialog();
		// The progress dialog is shown only when the box has text; for an empty box loadData has
		// already shown the empty-input toast.
		if (!Util.isEmptyString(mContentEditText.getText().toString())) {
			mProgressDialog.show();
		}
	}

	private void setupPullListView() {
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull refresh reloads from offset 0 with the box's current text; an empty box
				// hides the list instead of sending a request.
				if (!Util.isEmptyString(mContentEditText.getText().toString())) {
					count = 0;
					loadData();
				} else {
					mPullListView.setVisibility(View.GONE);
					Toast.makeText(mContext, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mPullListView.setOnMoreViewClickListener(new PullToRefreshListViewAndMore.OnMoreViewClickListener() {
			@Override
			public void OnClick(View v) {
				// Loads the next page at the current offset with the saved mKeyword, so editing
				// the box does not change the paging query.
				loadData();
			}
		});
		
		mPullListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						long tid = mAdapter.getItemTid(position);
						String subject = mAdapter.getItemSubject(position);
						// Only rows with a positive tid open a post; other positions are ignored.
						if (tid > 0) {
							Bundle param = new Bundle();
							param.putLong("tid", tid);
							param.putString("subject", subject);
							Util.go2Activity(mContext, PostActivity.class, param);
						}
					}
				});
	}
	
	private void setupAction(){
		mAction = new ThreadSearchAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			@Override
			public void loadFinished(Map<String, Object> map) {
				mProgressDialog.dismiss();
				// A null "pushdata" is treated as no results, even when count is non-zero, and
				// hides the whole list.
				if (map.get("pushdata") == null) {
					mPullListView.setVisibility(View.GONE);
					Toast.makeText(mContext, "搜索结果为空", Toast.LENGTH_LONG).show();
				} else {
					mPullListView.setVisibility(View.VISIBLE);
					ArrayList<DefaultThreadEntity> array = (ArrayList<DefaultThreadEntity>) map.get("pushdata");
					boolean more = (Boolean) map.get("more");
					// Offset 0 means a new search or refresh, so the adapter is replaced and the
					// refresh indicator is closed; otherwise the page is appended and the footer
					// is kept only while "more" is true.
					if (count == 0) {
						mAdapter = new DefaultThreadAdapter(mContext, array);
						mPullListView.setAdapter(mAdapter, more);
						mPullListView.onRefreshComplete();
					} else {
						mAdapter.addPushData(array);
						if (more) {
							mPullListView.resetFooterView();
						} else {
							mPullListView.removeFooterView();
						}
					}
					// The offset becomes the adapter's row count. For example, 20 results on the
					// first page give count 20, and the next "more" click requests from 20.
					count = mAdapter.getCount();
				}
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				// On failure, a first-page request only closes the refresh indicator; a later page
				// restores the footer so the user can click "more" again.
				if (count == 0) {
					mPullListView.onRefreshComplete();
				} else {
					mPullListView.resetFooterView();
				}
			}
		});
		
	}
	
	private void loadData(){
		// Only a fresh search reads the box; later pages reuse the stored keyword.
		if (count == 0) {
			mKeyword = mContentEditText.getText().toString();
		}
		if (!Util.isEmptyString(mKeyword)) {
			JSONObject params = new JSONObject();
			try {
				params.put("keyword", mKeyword);
				params.put("count", count);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAction.startRequest(params);
		} else {
			Toast.makeText(mContext, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("数据加载中，请稍候……");
		// Cancelable, so the user can dismiss the spinner with back; the request itself still
		// runs.
		mProgressDialog.setCancelable(true);
	}
	@Override
	protected void load() {
		
	}

}
