/*
 * Loads one page of a user's favourite threads by POSTing uid and page. Each item is parsed into a
 * DefaultThreadEntity with the same fields as AllThreadAction but without the read check, so
 * isReaded is never set here. The result map holds "data" (the list) and "total", and any network
 * or parse error calls loadFailed(null, null).
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.zalnovex.entity.DefaultThreadEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavorThreadAction extends BaseAction {

	/**
	 * These defaults apply only if the first request lacks the keys. After that, the fields hold
	 * the previous request's values.
	 */
	private long mUid = 0;
	private int mPage = 1;
	
	public FavorThreadAction(Context context, Handler handler) {
		super(context, handler);
		
		mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=favorthread";
	}

	@Override
	public void startRequest(JSONObject json) {
		// If uid is missing, page is not read either. The logged exception then leaves both fields
		// at their earlier values, and the request is still sent.
		try {
			mUid = json.getLong("uid");
			mPage = json.getInt("page");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		AjaxParams params = new AjaxParams();
		params.put("uid", String.valueOf(mUid));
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
						// Only ifupload == 1 maps to true.
						entity.setIfupload(item.getInt("ifupload") == 1 ? true : false);
						entity.setTopped(item.getInt("topped"));
						entity.setDigest(item.getInt("digest"));
						entity.setSubject(item.getString("subject"));
						entity.setAuthor(item.getString("author"));
						entity.setReplyNum(item.getInt("replies"));
						entity.setPostdate(item.getString("postdate"));
						threadEntityArray.add(entity);
					}
					
					// total must be an integer in the reply; otherwise nothing is delivered and
					// the load fails.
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
