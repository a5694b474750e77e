/*
 * Sends a user registration to the server and reports the outcome through the BaseAction
 * callbacks. startRequest copies six fields out of the given JSON into instance fields and posts
 * them as form parameters. The asynchronous callback turns the JSON reply into a map holding
 * statusCode and text for loadFinished. A network error or an unparsable reply goes to loadFailed
 * instead. mUrl is fixed in the constructor, so each instance always posts to the same endpoint.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;

import java.util.HashMap;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistAction extends BaseAction {

	private String username;
	private String password;
	private String phone;
	private int gender;
	private String xzkey;
	private String randomStr;

	public UserRegistAction(Context context, Handler handler) {
		super(context, handler);
		this.mUrl = "http://my.portal.example/index.php?r=api/regist";
	}

	public void startRequest(JSONObject params) {
		try {
			this.username = params.getString("username");
			this.password = params.getString("password");
			this.phone = params.getString("phone");
			this.gender = params.getInt("gender");
			this.xzkey = params.getString("xzkey");
			this.randomStr = params.getString("randomStr");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AjaxParams param = new AjaxParams();
		param.put("username", this.username);
		param.put("password", this.password);
		param.put("phone", this.phone);
		// AjaxParams takes strings, so the int gender is sent as its decimal text, e.g. 2 becomes
		// "2".
		param.put("gender", String.valueOf(this.gender));
		param.put("xzkey", this.xzkey);
		// The value read from the JSON key randomStr goes out under the form name random.
		param.put("random", this.randomStr);

		mHttpRequest = new FinalHttp();

		mHttpRequest.post(mUrl, param, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// {"ret":0,"text":"..."} -1失败，0成功，101用户名已存在，102手机已被绑定
				try {
					JSONObject object = new JSONObject(t);
					HashMap<String, Object> obj = new HashMap<String, Object>();
					obj.put("statusCode", object.getInt("ret"));
					obj.put("text", object.getString("text"));
					loadFinished(obj);
				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(null, null);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				loadFailed(strMsg, null);
			}
		});
	}
}
