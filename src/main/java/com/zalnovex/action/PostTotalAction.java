/*
 * Fetches the post count of one thread from the mobile server by posting its tid, and returns the
 * count as the only "total" entry of the result map. A reply that is not JSON, one without an
 * integer "total", and any network error all end in loadFailed with no message.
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

public class PostTotalAction extends BaseAction {
	// 参数
	private long mTid = 0;
	
	public PostTotalAction(Context context, Handler handler) {
		super(context, handler);
		mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=post&f=posttotal";
	}
	@Override
	public void startRequest(JSONObject parameterJson) {
		try {			
			// If "tid" is missing, the error is printed and mTid keeps its earlier value, starting
			// at 0, which is still sent.
			mTid = parameterJson.getLong("tid");
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
		
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("tid", String.valueOf(mTid));
		
		mHttpRequest = new FinalHttp();
		mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// org.json's getInt also converts a numeric string such as "12". A non-numeric
					// or missing value throws and leads to loadFailed.
					int total = jsonObject.getInt("total");
					
					Map<String, Object> resultMap = new HashMap<String, Object>();
					resultMap.put("total", total);

					loadFinished(resultMap);
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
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
