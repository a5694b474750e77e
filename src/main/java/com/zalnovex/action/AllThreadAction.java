/*
 * Fetches one page of threads for a forum by POSTing fid, ordertype and page. Each returned item
 * becomes a DefaultThreadEntity. Each item is marked read when the local history table already
 * holds a row with its tid. The request values are kept in fields between calls. The result goes
 * to loadFinished as "data" (the list) and "total", and any network or parse error calls
 * loadFailed(null, null).
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.DefaultThreadEntity;
import com.zalnovex.entity.finaldb.HistoryTableEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllThreadAction extends BaseAction {

	private FinalDb mFinalDb = null;
	/**
	 * These fields keep the last request's values. When a later request omits ordertype, the
	 * previous order is sent again.
	 */
	private int mFid = 0;
	private int mOrdertype = 0;
	private int mPage = 1;
	
	public AllThreadAction(Context context, Handler handler) {
		super(context, handler);
		
		mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=allthread";
		
		// The local database handle is opened once here and used in the callback for the read
		// check.
		mFinalDb = DataBaseUtil.getFinalDB(mContext);
	}

	@Override
	public void startRequest(JSONObject json) {
		// If fid or page is missing, the exception is logged, the untouched fields keep their
		// earlier values, and the request is still sent.
		try {
			mFid = json.getInt("fid");
			if (json.has("ordertype")) {
				mOrdertype = json.getInt("ordertype");
			}
			mPage = json.getInt("page");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		AjaxParams params = new AjaxParams();
		params.put("fid", String.valueOf(mFid));
		params.put("ordertype", String.valueOf(mOrdertype));
		params.put("page", String.valueOf(mPage));
		
		mHttpRequest = new FinalHttp();
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject items = new JSONObject(t);
					JSONArray itemsArray = items.getJSONArray("items");
					ArrayList<DefaultThreadEntity> threadEntityArray = new ArrayList<DefaultThreadEntity>();
					
					for (int i = 0, len = itemsArray.length(); i < len; i++) {
						JSONObject item = itemsArray.getJSONObject(i);
						DefaultThreadEntity entity = new DefaultThreadEntity();
						entity.setTid(item.getLong("tid"));
						// Only ifupload == 1 counts as having an upload; 0 or any other number
						// gives false.
						entity.setIfupload(item.getInt("ifupload") == 1 ? true : false);
						entity.setTopped(item.getInt("topped"));
						entity.setDigest(item.getInt("digest"));
						entity.setSubject(item.getString("subject"));
						entity.setAuthor(item.getString("author"));
						entity.setReplyNum(item.getInt("replies"));
						entity.setPostdate(item.getString("postdate"));
						//判断是否已读
						List<HistoryTableEntity> historyList = mFinalDb.findAllByWhere(HistoryTableEntity.class, "tid = " + item.getLong("tid"));
						// A single matching history row marks the thread read. This means one
						// database query runs per item in the response.
						if (historyList.size() > 0) {
							entity.setIsReaded(true);
						} else {
							entity.setIsReaded(false);
						}
						threadEntityArray.add(entity);
					}
					
					// total must be an integer in the reply, otherwise the whole page fails.
					int total = items.getInt("total");
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("data", threadEntityArray);
					map.put("total", total);
					
					
					loadFinished(map);
				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(null, null);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				loadFailed(null, null);
			}
		});
	}

}
