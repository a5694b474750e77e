/*
 * Fetches one post's author and body from the mobile server for a given thread id and post id, and
 * returns them through the base class's finish or fail callbacks. startRequest reads both ids from
 * the parameter JSON and posts them as form fields. The asynchronous callback then parses the
 * reply into a map keyed "author" and "postcontent".
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PostContentAction extends BaseAction {
	// 参数
	private long mTid = 0;
	private long mPid = 0;
	
	public PostContentAction(Context context, Handler handler) {
		super(context, handler);
		mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=post&f=postcontent";
	}
	@Override
	public void startRequest(JSONObject parameterJson) {
		try {			
			mTid = parameterJson.getLong("tid");
			mPid = parameterJson.getLong("pid");
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
		
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("tid", String.valueOf(mTid));
		ajaxParams.put("pid", String.valueOf(mPid));
		
		mHttpRequest = new FinalHttp();
		mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					// Both "author" and "post" must be present as strings; getString throws on
					// either missing key.
					JSONObject jsonObject = new JSONObject(response);
					String author = jsonObject.getString("author");
					String postContent = jsonObject.getString("post");
					Map<String, Object> resultMap = new HashMap<String, Object>();
					resultMap.put("author", author);
					resultMap.put("postcontent", postContent);
					
					loadFinished(resultMap);
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					// A missing key or an unparsable body ends as a failure with no message, so
					// callers never receive a partial map.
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
