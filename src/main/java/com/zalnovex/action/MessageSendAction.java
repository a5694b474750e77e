/*
 * Sends a private message from the logged-in user to tousername. startRequest copies uid,
 * credentials, recipient, content, xzkey and the random string from the input JSON into fields and
 * posts them. On ret 0 the new message id and the server text go to loadFinished. Code -1 and
 * codes 101 to 107 pass the text to loadFailed, and network or parse errors call loadFailed with
 * nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  发送私信Action
 * 
 *
 */
public class MessageSendAction extends BaseAction {

	private long uid;
	private String username;
	private String password;
	private String tousername;
	private String content;
	private String xzkey;
	private String randomStr;

	public MessageSendAction(Context mContext, Handler mHandler) {
		super(mContext, mHandler);
		mUrl = "https://my.community.example/index.php?r=apiauth/sendmessage";
	}

	@Override
	public void startRequest(JSONObject jsobjStringData) {
		// json获取数据
		try {
			uid = jsobjStringData.getLong("uid");
			username = jsobjStringData.getString("username");
			password = jsobjStringData.getString("password");
			tousername = jsobjStringData.getString("tousername");
			content = jsobjStringData.getString("content");
			xzkey = jsobjStringData.getString("xzkey");
			randomStr = jsobjStringData.getString("randomStr");
			
		} catch (JSONException e) {
			// A missing key stops reading there; the later fields keep their earlier values and
			// the message is still posted.
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("uid", String.valueOf(uid));
		params.put("username", username);
		params.put("password", password);
		params.put("tousername", tousername);
		params.put("content", content);
		params.put("xzkey", xzkey);
		// The input key randomStr is sent under the form name random.
		params.put("random", randomStr);
		mHttpRequest = new FinalHttp();
		// No configTimeout call here, so the FinalHttp instance keeps its own default timeout.
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);

				try {
					JSONObject response = new JSONObject(t);
					// 获取return code
					int ret = response.getInt("ret");
					String text = response.getString("text");
					switch (ret) {
					case 0:// 数据获取成功
						// 获取data数据
						JSONObject jsobjData = response.getJSONObject("data");
						// Read with getInt and widened, so the map holds a Long under mid.
						long mid = jsobjData.getInt("mid");

						Map<String, Object> resultMap = new HashMap<String, Object>();
						resultMap.put("mid", mid);
						resultMap.put("text", text);
						loadFinished(resultMap);

						break;
					// -1 is handled the same as codes 101 to 107: the server text goes to
					// loadFailed.
					case -1:
						loadFailed(text, null);
						break;
					case 101:
						loadFailed(text, null);
						break;
					case 102:
						loadFailed(text, null);
						break;
					case 103:
						loadFailed(text, null);
						break;
					case 104:
						loadFailed(text, null);
						break;
					case 105:
						loadFailed(text, null);
						break;
					case 106:
						loadFailed(text, null);
						break;
					case 107:
						loadFailed(text, null);
						break;
					// Other ret values call neither loadFinished nor loadFailed.
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(null, null);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The network error details are dropped; the caller gets nulls.
				loadFailed(null, null);
			}
		});

	}

}
