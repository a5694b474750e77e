/*
 * Loads one page of reply notifications for a user. startRequest copies uid, credentials, page,
 * xzkey and the random string from the input JSON and posts them without setting a timeout. On ret
 * 0 the callback turns each data entry into a NotifyEntity and passes the list with total and text
 * to loadFinished. Codes 101 to 104 send the server text to loadFailed, and network or parse
 * errors call loadFailed with nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.entity.NotifyEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户回复通知Action
 * 
 *
 */
public class NotifyAction extends BaseAction {

	private long mUid = 0;
	private String mUsername = null;
	private String mPassword = null;
	/**
	 * Held as a String and sent unchanged; org.json's getString also accepts a numeric page and
	 * yields its text form.
	 */
	private String mPage = "1";
	private String xzkey;
	private String randomStr;

	public NotifyAction(Context mContext, Handler mHandler) {
		super(mContext, mHandler);
		mUrl = "https://my.community.example/index.php?r=apiauth/replynotice";
	}

	@Override
	public void startRequest(JSONObject jsobjStringData) {
		// json获取数据
		try {
			mUid = jsobjStringData.getLong("uid");
			mUsername = jsobjStringData.getString("username");
			mPassword = jsobjStringData.getString("password");
			mPage = jsobjStringData.getString("page");
			xzkey = jsobjStringData.getString("xzkey");
			randomStr = jsobjStringData.getString("randomStr");
		} catch (JSONException e) {
			// A missing key stops reading there; later fields keep their earlier values and the
			// request is still sent.
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("uid", String.valueOf(mUid));
		params.put("username", mUsername);
		params.put("password", mPassword);
		params.put("page", mPage);
		params.put("xzkey", xzkey);
		// Sent under the form name random, though the input key is randomStr.
		params.put("random", randomStr);
		mHttpRequest = new FinalHttp();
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
						JSONArray jsarrayData = response.getJSONArray("data");
						ArrayList<NotifyEntity> notifyEntityArray = new ArrayList<NotifyEntity>();
						// Read once; the array does not change during the loop.
						int len = jsarrayData.length();
						for (int i = 0; i < len; i++) {
							JSONObject jsobjData = jsarrayData.getJSONObject(i);
							NotifyEntity notify = new NotifyEntity();
							notify.setTid(jsobjData.getLong("tid"));
							notify.setUid(jsobjData.getLong("uid"));
							notify.setUsername(jsobjData.getString("username"));
							// 没有sex字段时默认为1
							try {
								// A missing sex defaults to 1 instead of failing the whole page.
								notify.setSex(jsobjData.getInt("sex"));
							} catch (JSONException e) {
								notify.setSex(1);
							}
							notify.setSubject(jsobjData.getString("subject"));
							notify.setFaceurl(jsobjData.getString("faceurl"));
							notify.setContent(jsobjData.getString("content"));
							notify.setDateline(jsobjData.getString("dateline"));
							// The type number is stored as given; it is not interpreted here.
							notify.setType(jsobjData.getInt("type"));

							notifyEntityArray.add(notify);
						}
						// 总共多少item
						int total = response.getInt("total");
						// The keys data, total and text are what consumers read; total is the
						// server's overall count.
						Map<String, Object> notifyMap = new HashMap<String, Object>();
						notifyMap.put("data", notifyEntityArray);
						notifyMap.put("total", total);
						notifyMap.put("text", text);
						loadFinished(notifyMap);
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
				// Network errors reach the caller only as a failure with null message.
				loadFailed(null, null);
			}
		});

	}

}
