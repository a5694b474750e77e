/*
 * Fetches one private-message conversation for a given mid. startRequest copies the caller's JSON
 * values into fields, posts them as form data through FinalHttp with a 30-second timeout, and
 * returns at once. The async callback turns the reply's data array into MessageDetailEntity
 * objects. On ret 0 it hands a map with pushdata, hasmore and text to loadFinished. Codes 101 to
 * 104 pass the server text to loadFailed, and network or JSON parse errors call loadFailed with
 * nulls. Each call overwrites the fields, so an instance holds only the latest request's values.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.entity.MessageDetailEntity;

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
 * 根据mid获取与某个组sender相关的私信详情Action
 * 
 *
 */
public class MessageDetailAction extends BaseAction {

	/**
	 * Filled from the input JSON at the start of each startRequest call and then copied into the
	 * form body.
	 */
	private long mid;
	private long uid;
	private String username;
	private String password;
	private int count;
	private String xzkey;
	private String randomStr;

	public MessageDetailAction(Context mContext, Handler mHandler) {
		super(mContext, mHandler);
		mUrl = "https://my.community.example/index.php?r=apiauth/messagedetail";
	}

	@Override
	public void startRequest(JSONObject jsobjStringData) {
		// json获取数据
		try {
			mid = jsobjStringData.getLong("mid");
			uid = jsobjStringData.getLong("uid");
			username = jsobjStringData.getString("username");
			password = jsobjStringData.getString("password");
			count = jsobjStringData.getInt("count");
			xzkey = jsobjStringData.getString("xzkey");
			randomStr = jsobjStringData.getString("randomStr");
		} catch (JSONException e) {
			// All seven keys are expected. Reading stops at the first missing key, so that field
			// and the ones after it keep their earlier values (or Java defaults), and the post is
			// still sent.
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("mid", String.valueOf(mid));
		params.put("uid", String.valueOf(uid));
		params.put("username", username);
		params.put("password", password);
		params.put("count", String.valueOf(count));
		params.put("xzkey", xzkey);
		// The input key is randomStr, but the form field sent to the server is named random.
		params.put("random", randomStr);
		mHttpRequest = new FinalHttp();
		// Milliseconds, so 30000 is 30 seconds.
		mHttpRequest.configTimeout(30000);
		// The callback runs after the reply arrives; startRequest has already returned by then.
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);

				try {
					JSONObject response = new JSONObject(t);
					// 获取return code
					int ret = response.getInt("ret");
					// Read before the switch so both the success and failure branches can use it;
					// a reply without text goes to the catch and reports failure with no message.
					String text = response.getString("text");
					switch (ret) {
					case 0:// 数据获取成功
						// 获取data数据
						JSONArray jsarrayData = response.getJSONArray("data");
						// One entity per array element, in server order; an empty array still
						// reaches loadFinished as an empty list.
						ArrayList<MessageDetailEntity> messageDetailArray = new ArrayList<MessageDetailEntity>();
						for (int i = 0; i < jsarrayData.length(); i++) {
							JSONObject jsobjData = jsarrayData.getJSONObject(i);
							MessageDetailEntity messageDetail = new MessageDetailEntity();
							messageDetail.setUid(jsobjData.getLong("uid"));
							messageDetail.setUsername(jsobjData
									.getString("username"));
							messageDetail.setContent(jsobjData
									.getString("content"));
							messageDetail.setCreatedtime(jsobjData
									.getString("created_time"));
							// 没有sex字段时默认为1
							try {
								// A missing sex is caught here and set to 1, so it does not abort
								// the whole reply; any other missing key in an item sends the
								// parse to the outer catch.
								messageDetail.setSex(jsobjData.getInt("sex"));
							} catch (JSONException e) {
								messageDetail.setSex(1);
							}
							messageDetail.setFaceurl(jsobjData
									.getString("faceurl"));

							messageDetailArray.add(messageDetail);

						}
						// 是否有更多数据可以加载
						int hasmore = response.getInt("hasmore");
						// Consumers read the list under pushdata, the paging flag under hasmore
						// and the server message under text.
						Map<String, Object> messageDetailMap = new HashMap<String, Object>();
						messageDetailMap.put("pushdata", messageDetailArray);
						messageDetailMap.put("hasmore", hasmore);
						messageDetailMap.put("text", text);
						loadFinished(messageDetailMap);
						break;
					// Codes 101 through 104 are handled alike: the server's text goes to
					// loadFailed with no second argument.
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
					// Any other ret value calls neither loadFinished nor loadFailed.
					default:
						break;
					}
				} catch (JSONException e) {
					// Covers a body that is not JSON as well as a missing ret, text, data or item
					// field.
					e.printStackTrace();
					loadFailed(null, null);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Transport errors are reported like parse errors; errorNo and strMsg are not
				// passed on.
				loadFailed(null, null);
			}
		});

	}

}
