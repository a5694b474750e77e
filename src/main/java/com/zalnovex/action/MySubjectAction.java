/*
 * Loads one page of threads a user has started from the mobile site's server2 endpoint. The
 * request and reply flow matches the reply-list action: the constructor fixes the URL, and
 * startRequest posts uid and page. The callback turns items into DefaultThreadEntity objects and
 * passes them with total to loadFinished. Any missing field, a non-JSON body or a network error
 * leads to loadFailed with nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.zalnovex.entity.DefaultThreadEntity;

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
 * 我的主题Action
 * 
 *
 */
public class MySubjectAction extends BaseAction {

	/**
	 * Defaults used when nothing is read; a missing uid also skips reading page.
	 */
	private long mUid = 0;
	private int mPage = 1;

	public MySubjectAction(Context mContext, Handler mHandler) {
		super(mContext, mHandler);
		// Built once from the mobile base URL; only the trailing f value differs from the
		// reply-list endpoint.
		mUrl = Util.getMobileUrl(mContext) + "server2/"
				+ "index.php?a=bbs&m=thread&f=mysubject";
	}

	@Override
	public void startRequest(JSONObject jsobjStringData) {
		// json获取数据
		try {
			mUid = jsobjStringData.getLong("uid");
			mPage = jsobjStringData.getInt("page");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("uid", String.valueOf(mUid));
		params.put("page", String.valueOf(mPage));
		mHttpRequest = new FinalHttp();
		// No timeout is set, so the library default applies.
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);

				try {
					JSONObject response = new JSONObject(t);
					// 获取data数据
					JSONArray jsarrayData = response.getJSONArray("items");
					ArrayList<DefaultThreadEntity> defaultThreadArray = new ArrayList<DefaultThreadEntity>();
					// The length is read once because the array is not changed while looping.
					int len = jsarrayData.length();
					for (int i = 0; i < len; i++) {
						JSONObject jsobjData = jsarrayData.getJSONObject(i);
						DefaultThreadEntity defaultThread = new DefaultThreadEntity();
						// 帖子id
						defaultThread.setTid(jsobjData.getLong("tid"));
						// 是不是有附件
						defaultThread.setIfupload(jsobjData.getInt("ifupload") == 1);
						// 是否置顶
						defaultThread.setTopped(jsobjData.getInt("topped"));
						// 是否精华
						defaultThread.setDigest(jsobjData.getInt("digest"));
						// 标题
						defaultThread.setSubject(jsobjData.getString("subject"));
						// 作者
						defaultThread.setAuthor(jsobjData.getString("author"));
						// 回复数量
						defaultThread.setReplyNum(jsobjData.getInt("replies"));
						// Kept as the string the server sent; no date parsing happens here.
						defaultThread.setPostdate(jsobjData
								.getString("postdate"));
						defaultThreadArray.add(defaultThread);
					}
					// 总共多少item
					int total = response.getInt("total");
					// data holds the entities in server order; total is the server's overall
					// count, not the list size.
					Map<String, Object> defaultThreadMap = new HashMap<String, Object>();
					defaultThreadMap.put("data", defaultThreadArray);
					defaultThreadMap.put("total", total);
					loadFinished(defaultThreadMap);

				} catch (JSONException e) {
					e.printStackTrace();
					// Any item missing a required field drops the whole page.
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
