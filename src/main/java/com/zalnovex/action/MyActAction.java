/*
 * Loads one page of a user's activity list from the mobile site's server2 endpoint. The
 * constructor builds the URL from Util.getMobileUrl plus a fixed path. startRequest posts uid and
 * page, and the callback maps each entry of items into ActPushdataEntity. The reply carries no ret
 * code. A body with items and total goes to loadFinished as a map with data and total, and a
 * network or parse failure ends in loadFailed with nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ActPushdataEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的活动Action
 * 
 *
 */
public class MyActAction extends BaseAction {

	/**
	 * Start at uid 0 and page 1; if reading uid fails, page is not read either.
	 */
	private long mUid = 0;
	private int mPage = 1;

	public MyActAction(Context mContext, Handler mHandler) {
		super(mContext, mHandler);
		// Computed once here, so each instance keeps the base URL it saw when it was created.
		mUrl = Util.getMobileUrl(mContext) + "server2/"
				+ "index.php?a=bbs&m=activity&f=myactivity";
	}

	@Override
	public void startRequest(JSONObject jsobjStringData) {
		// json获取数据
		try {
			mUid = jsobjStringData.getLong("uid");
			mPage = jsobjStringData.getInt("page");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("uid", String.valueOf(mUid));
		params.put("page", String.valueOf(mPage));
		mHttpRequest = new FinalHttp();
		// No timeout is configured on this instance; FinalHttp's default applies.
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);

				try {
					JSONObject response = new JSONObject(t);
					// 获取data数据
					JSONArray jsarrayData = response.getJSONArray("items");
					// An empty items array yields an empty list that still reaches loadFinished.
					ArrayList<ActPushdataEntity> actPushdataArray = new ArrayList<ActPushdataEntity>();
					for (int i = 0; i < jsarrayData.length(); i++) {
						JSONObject jsobjData = jsarrayData.getJSONObject(i);
						ActPushdataEntity actPushdata = new ActPushdataEntity();
						actPushdata.setTid(jsobjData.getLong("tid"));
						actPushdata.setAuthor(jsobjData.getString("author"));
						actPushdata.setStartdate(jsobjData
								.getString("startdate"));
						// 没有sex字段时默认为1
						try {
							// A missing sex defaults to 1 instead of failing the whole list; any
							// other missing item field sends the parse to the catch.
							actPushdata.setSex(jsobjData.getInt("sex"));
						} catch (JSONException e) {
							actPushdata.setSex(1);
						}
						actPushdata.setSubject(jsobjData.getString("subject"));
						actPushdata.setSignupnum(jsobjData.getInt("signupnum"));
						actPushdata.setFaceurl(jsobjData.getString("faceurl"));
						actPushdataArray.add(actPushdata);
					}
					// 总共多少item
					int total = response.getInt("total");
					// total is the server's overall count across pages, not the size of this list;
					// callers can use it with page to decide whether more pages exist.
					Map<String, Object> actPushdataMap = new HashMap<String, Object>();
					actPushdataMap.put("data", actPushdataArray);
					actPushdataMap.put("total", total);
					loadFinished(actPushdataMap);

				} catch (JSONException e) {
					e.printStackTrace();
					// Any missing items or total, or a body that is not JSON, reports failure with
					// no message.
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
