/*
 * Polls for the user's unread reply-notice and private-message counts and compares them with the
 * counts saved on the previous poll. startRequest posts uid, credentials, xzkey and the random
 * string with a 30-second timeout. On ret 0 the callback reads the old counts from the app's
 * SharedPreferences, stores the new ones in their place, and passes both old and new to
 * loadFinished. Codes 102 to 105 report the server text through loadFailed, and network or parse
 * errors report with nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Config;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户未读私信和回复数Action
 * 
 *
 */
public class MessageNotifyAction extends BaseAction {

	private long mUid = 0;
	private String mUsername = null;
	private String mPassword = null;
	private String xzkey = null;
	private String randomStr = null;

	public MessageNotifyAction(Context mContext, Handler mHandler) {
		super(mContext, mHandler);
		mUrl = "https://my.community.example/index.php?r=apiauth/localnotice";
	}

	@Override
	public void startRequest(JSONObject jsobjStringData) {
		// json获取数据
		try {
			mUid = jsobjStringData.getLong("uid");
			mUsername = jsobjStringData.getString("username");
			mPassword = jsobjStringData.getString("password");
			xzkey = jsobjStringData.getString("xzkey");
			randomStr = jsobjStringData.getString("randomStr");
		} catch (JSONException e) {
			// A missing key stops reading there, so the later fields keep their earlier values and
			// the request is still sent.
			e.printStackTrace();
		}

		// 请求参数拼装
		AjaxParams params = new AjaxParams();
		params.put("uid", String.valueOf(mUid));
		params.put("username", mUsername);
		params.put("password", mPassword);
		params.put("xzkey", xzkey);
		// Sent under the form name random, though the input key is randomStr.
		params.put("random", randomStr);
		mHttpRequest = new FinalHttp();
		mHttpRequest.configTimeout(30000);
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
						// The server's replynotice becomes notify both in the result map and in
						// preferences.
						int notify = jsobjData.getInt("replynotice");
						int message = jsobjData.getInt("message");
						
						//将这条数据记录到sharedpreferences中
						SharedPreferences setting = mContext.getSharedPreferences(
								Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = setting.edit();
						// Both default to 0, so on the first poll, with nothing saved, the
						// previous counts come back as 0.
						int spMessageCount = 0, spNotifyCount = 0;
						//取出上次查看时的消息数量
						spMessageCount = setting.getInt(Config.USER_MESSAGE_COUNT_KEY, 0);
						// The old values must be read before the commit below, or they would
						// already be replaced. Example: saved message count 3, server now says 5,
						// so the result gets spMessage 3 and message 5, and 5 is stored for the
						// next poll.
						spNotifyCount = setting.getInt(Config.USER_NOTIFY_COUNT_KEY, 0);
						//更新最新的消息数量
						editor.putInt(Config.USER_MESSAGE_COUNT_KEY, message);
						editor.putInt(Config.USER_NOTIFY_COUNT_KEY, notify);
						// commit writes synchronously, so the next poll compares against these
						// values.
						editor.commit();
						
						// Consumers can compare spMessage with message and spNotify with notify to
						// find what arrived since the last poll.
						Map<String, Object> resultMap = new HashMap<String, Object>();
						resultMap.put("spMessage", spMessageCount);
						resultMap.put("spNotify", spNotifyCount);
						resultMap.put("message", message);
						resultMap.put("notify", notify);
						resultMap.put("text", text);
						loadFinished(resultMap);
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
					// Other ret values call neither loadFinished nor loadFailed.
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The saved counts are not changed when the reply cannot be parsed, unless the
					// failure comes after the commit.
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
