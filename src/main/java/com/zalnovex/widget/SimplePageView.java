/*
 * Ties a paged list screen together: it inflates the page layout into a parent, wires a
 * pull-to-refresh list and a page toolbar to one load method, and feeds results from a BaseAction
 * into a BaseAdapter. load stores the params, shows the refreshing state, sets the page, starts
 * the request and disables the toolbar. The action's listener then stops the refresh and
 * re-enables the toolbar on both success and failure, and fills the adapter on success. Refresh
 * and every toolbar button reuse the last params with page 0, so load must have run once before
 * them.
 */
package com.zalnovex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.widget.pulltorefresh.PullToRefreshBase;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListView;
import com.nordeto.R;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SimplePageView {

	public interface OnSimplePageViewListener {
		public void OnListItemClick(BaseAdapter adapter,int position);
	}
	
	private Context mContext;										//上下文环境
	private BaseAction mAction;										//数据源
	private BaseAdapter mAdapter;									//视图适配器
	private LinearLayout mRootLayout;								//根布局
	private PullToRefreshListView mPullListView;					//列表
	private PageToolBar mPageToolBar;								//页面工具条
	private JSONObject mRequestParams;								//请求参数表
	private OnSimplePageViewListener mOnSimplePageViewListener;		//页面组件监听器
	
	/**
	 * 构造函数
	 * @param context
	 */
	public SimplePageView(Context context, BaseAction action,BaseAdapter adapter, ViewGroup parent) {
		mContext = context;
		mAction = action;
		mAdapter = adapter;
		
		//视图初始化
		setup(parent);
	}
	
	/**
	 * 视图初始化
	 */
	private void setup(ViewGroup parent) {
		// With a non-null parent, inflate attaches the layout to it and returns the parent itself.
		// So parent must be a LinearLayout, and the lookups below search within it.
		mRootLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.widget_simplepage, parent);
		
		setupPullListView();
		setupPageToolBar();
		setupAction();
	}
	
	/**
	 * 设置下拉刷新列表
	 */
	private void setupPullListView() {
		mPullListView = (PullToRefreshListView)mRootLayout.findViewById(R.id.listview);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				load(mRequestParams,0);
			}
		});
		
		mPullListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Item clicks are forwarded with their position only when both an adapter and a
				// listener are set.
				if (mAdapter != null && mOnSimplePageViewListener != null) {
					mOnSimplePageViewListener.OnListItemClick(mAdapter, position);
				}
			}
		});
	}
	
	/**
	 * 设置页面工具条
	 */
	private void setupPageToolBar() {
		mPageToolBar = (PageToolBar)mRootLayout.findViewById(R.id.pagetoolbar);
		mPageToolBar.setOnPrevBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each of the three toolbar buttons reloads with page 0, which load turns into the
				// toolbar's current page.
				load(mRequestParams,0);
			}
		});
		mPageToolBar.setOnNextBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				load(mRequestParams,0);
			}
		});
		mPageToolBar.setOnTopageBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				load(mRequestParams,0);
			}
		});
	}
	
	private void setupAction() {
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			@Override
			public void loadFinished(Map<String, Object> returnData) {
				// The total value must be an Integer, or the cast throws. The adapter is set on
				// the list again after every successful load.
				if (returnData.containsKey("total")) {
					//设置页码
					mPageToolBar.setPageText((Integer)returnData.get("total"));
				}
				if (returnData.containsKey("data")) {
					mAdapter.setData(returnData.get("data"));
				}
				mPullListView.getRefreshableView().setAdapter(mAdapter);
				mPullListView.onRefreshComplete();
				mPageToolBar.setPageEnable(true);
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				// On failure the adapter keeps its previous data.
				mPullListView.onRefreshComplete();
				mPageToolBar.setPageEnable(true);
			}
		});
	}
	
	public void load(JSONObject params,int page) {
		mRequestParams = params;//记录查询参数
		mPullListView.setRefreshing();
		try {
			// A page of 0 or less uses the toolbar's current page: load(p, 0) while page 3 shows
			// sends 3, and load(p, 2) sends 2. The params object itself is changed and kept for
			// later reloads.
			params.put("page",page <= 0 ? mPageToolBar.getCurrentPage() : page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAction.startRequest(params);
		mPageToolBar.setPageEnable(false);//禁用工具条，防止重复提交
	}

	/**
	 * 返回根布局
	 * @return
	 */
	public LinearLayout getRootLayout() {
		return mRootLayout;
	}
	
	/**
	 * 返回页面工具条
	 * @return
	 */
	public RelativeLayout getPageToolBar() {
		return mPageToolBar;
	}

	public void setOnSimplePageViewListener(OnSimplePageViewListener listener) {
		this.mOnSimplePageViewListener = listener;
	}

}
