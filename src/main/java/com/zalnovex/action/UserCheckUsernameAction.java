/*
 * Posts a username to the checkusername endpoint and hands the raw reply, converted with
 * Util.unicodeToUtf8, to the listener under "status". The reply is not parsed, so the y/n decision
 * is left to the loadFinished handler.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;

import java.util.HashMap;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCheckUsernameAction extends BaseAction {

	private String username;

	public UserCheckUsernameAction(Context context, Handler handler) {
		super(context, handler);
		this.mUrl = "http://my.portal.example/index.php?r=api/checkusername";
	}

	public void startRequest(JSONObject params) {
		// Without a username key the previous value, or null on first use, is what gets posted.
		if (params != null && params.has("username")) {
			try {
				this.username = params.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AjaxParams param = new AjaxParams();
		param.put("username", this.username);

		mHttpRequest = new FinalHttp();

		mHttpRequest.post(mUrl, param, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// {"status":"y"} y代表已经存在，n代表可用
				HashMap<String, Object> obj = new HashMap<String, Object>();
				obj.put("status", Util.unicodeToUtf8(t));
				loadFinished(obj);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Network failures pass the library's message to loadFailed, with no response
				// object.
				loadFailed(strMsg, null);
			}
		});
	}
}
