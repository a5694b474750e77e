/*
 * Binds a third-party account to a site account by posting the third-party id and name, with an
 * optional site username or uid, to a login endpoint. The result goes to the BaseAction listener.
 * setUrl chooses between two endpoints and must run before startRequest, because the post reads
 * mUrl when it is sent. startRequest copies the JSON arguments into fields, builds the form and
 * posts it. On success the ret/text/data reply becomes a map for loadFinished, while parse and
 * network failures go to loadFailed.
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

public class UserBinderAction extends BaseAction {

	public UserBinderAction(Context context, Handler handler) {
		super(context, handler);
		this.mUrl = "http://my.portal.example/index.php?r=apiauth/weibologin";
	}

	private String username;

	private long uid;

	private String binderId;

	private String binderUsername;

	private String xzkey;

	private String randomStr;

	/**
	 * Type 4096 selects the qqlogin endpoint and 4097 the weibologin one; any other value keeps
	 * the current URL, which the constructor sets to weibologin.
	 */
	public void setUrl(int type) {
		switch (type) {
		case 4096:
			this.mUrl = "http://my.portal.example/index.php?r=apiauth/qqlogin";
			break;

		case 4097:
			this.mUrl = "http://my.portal.example/index.php?r=apiauth/weibologin";
			break;
		}
	}

	public void startRequest(JSONObject param) {
		mHttpRequest = new FinalHttp();

		// With a null param the fields keep the values from the previous call, so a reused
		// instance posts them again. username and uid are optional here (empty string and 0), but
		// a missing one of the four getString keys throws and stops the copy at that key.
		if (param != null) {
			try {
				this.username = param.optString("username");
				this.uid = param.optLong("uid");
				this.binderId = param.getString("weiboid");
				this.binderUsername = param.getString("weiboname");
				this.xzkey = param.getString("xzkey");
				this.randomStr = param.getString("randomStr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AjaxParams params = new AjaxParams();
		// An empty username or a uid of 0 is left out of the form, so the server receives only the
		// identifiers that were supplied.
		if (!Util.isEmptyString(username)) {
			params.put("username", this.username);
		}
		if (this.uid != 0) {
			params.put("uid", String.valueOf(this.uid));
		}
		params.put("weiboid", this.binderId);
		params.put("weiboname", this.binderUsername);
		params.put("xzkey", this.xzkey);
		params.put("random", this.randomStr);

		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				// Message 1001 reaches the handler as the request starts, before any reply.
				mHandler.sendEmptyMessage(1001);
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// {"ret":0,"text":"...","data":{"uid":...,"username":"...","auth":"..."}}
				try {
					JSONObject object = new JSONObject(t);
					int retcode = object.getInt("ret");
					String text = object.getString("text");

					HashMap<String, Object> obj = new HashMap<String, Object>();
					obj.put("ret", retcode);
					obj.put("text", text);

					// data is optional; when it is absent the map holds only ret and text, so
					// listeners must check for uid before reading it.
					if (object.has("data")) {
						JSONObject objcetData = object.getJSONObject("data");
						long uid = objcetData.getLong("uid");
						String username = objcetData.getString("username");
						String auth = objcetData.getString("auth");
						obj.put("uid", uid);
						obj.put("username", username);
						obj.put("auth", auth);
					}
					loadFinished(obj);
				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(e.toString(), null);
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
