/*
 * Loads one page of activities for a given type by POSTing typeid and page. Each item is parsed
 * into an ActPushdataEntity with the same rules as ActAction. The result map carries the list
 * under "data" and the overall count under "total", and any failure calls loadFailed(null, null).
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

public class ActivityListAction extends BaseAction {
	
	public ActivityListAction(Context context, Handler handler) {
		super(context, handler);
		
		mUrl = Util.getMobileUrl(context) + "server2/index.php?a=bbs&m=activity&f=newactivitylist";
	}

	@Override
	public void startRequest(JSONObject json) {
		mHttpRequest = new FinalHttp();
		AjaxParams params = new AjaxParams();
		// Both values are read as strings. If typeid is missing, neither parameter is set. If only
		// page is missing, only typeid is sent. In both cases the exception is logged and the POST
		// still goes out.
		try {
			params.put("typeid", json.getString("typeid"));
			params.put("page", json.getString("page"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				
				try {
					JSONObject items = new JSONObject(t);
					JSONArray pushdata = items.getJSONArray("items");
					ArrayList<ActPushdataEntity> pushdataArray = new ArrayList<ActPushdataEntity>();
							
					for (int i = 0; i < pushdata.length(); i++) {
						JSONObject item = pushdata.getJSONObject(i);
						ActPushdataEntity entity = new ActPushdataEntity();
						entity.setTid(item.getLong("tid"));
						entity.setAuthor(item.getString("author"));
						entity.setStartdate(item.getString("startdate"));
						// A missing or non-integer sex defaults to 1, while the other item fields
						// are required.
						try {
							entity.setSex(item.getInt("sex"));
						} catch (JSONException e1) {
							entity.setSex(1);
						}
						entity.setSubject(item.getString("subject"));
						entity.setSignupnum(item.getInt("signupnum"));
						entity.setFaceurl(item.getString("faceurl"));
						pushdataArray.add(entity);
					}
					// getString also accepts a numeric total; for example 37 becomes "37" and is
					// then parsed back to 37.
					String totalStr = items.getString("total");
					int total = Integer.parseInt(totalStr);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("data", pushdataArray);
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
