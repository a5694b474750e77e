/*
 * Asks the server whether a phone number is already registered by posting it to the checkphone
 * endpoint. The raw reply, passed through Util.unicodeToUtf8, goes to the listener under "status".
 * The body is not parsed as JSON here, so whoever handles loadFinished gets the whole response
 * string and must find the y/n flag in it.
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

public class UserCheckPhoneAction extends BaseAction {

	public static final int CHECKPHONEACTION_START = 1000;

	private String phone;

	public UserCheckPhoneAction(Context context, Handler handler) {
		super(context, handler);
		this.mUrl = "http://my.portal.example/index.php?r=api/checkphone";
	}

	public void startRequest(JSONObject params) {
		// Without a phone key the field keeps its previous value (null on first use), and that
		// value is still posted.
		if (params != null && params.has("phone")) {
			try {
				this.phone = params.getString("phone");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AjaxParams param = new AjaxParams();
		param.put("phone", this.phone);

		mHttpRequest = new FinalHttp();

		mHttpRequest.post(mUrl, param, new AjaxCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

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
				// Network failures forward the library's message text to loadFailed, with no
				// response object.
				loadFailed(strMsg, null);
			}
		});
	}
}
