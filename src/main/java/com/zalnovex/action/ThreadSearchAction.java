/*
 * Searches forum threads by keyword on the mobile server and returns the matches as
 * DefaultThreadEntity objects, along with the total count and a more-results flag. startRequest
 * posts the keyword and count. The callback builds one entity per element of "items", copying
 * eight fields. When "items" is the empty string, the list is null rather than empty, so consumers
 * must check for null.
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

public class ThreadSearchAction extends BaseAction {
    // 参数
    private String keyword;
    /**
     * Read with getInt, so a numeric string is also accepted. If the key is missing, the earlier
     * value (initially 0) is sent.
     */
    private int count;

    public ThreadSearchAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=search";
    }

    @Override
    public void startRequest(JSONObject parameterJson) {
        try {
            keyword = parameterJson.getString("keyword");
            count = parameterJson.getInt("count");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("keyword", keyword);
        ajaxParams.put("count", String.valueOf(count));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    ArrayList<DefaultThreadEntity> pushdataArray = new ArrayList<DefaultThreadEntity>();
                    // getString turns any value into text, so this check works whether "items" is
                    // an array or the empty string. A missing "items" throws and fails the
                    // request.
                    if ("".equals(jsonObject.getString("items"))) {
                        pushdataArray = null;
                    } else {
                        JSONArray pushdata = jsonObject.getJSONArray("items");
                        for (int i = 0; i < pushdata.length(); i++) {
                            JSONObject data = pushdata.getJSONObject(i);
                            DefaultThreadEntity threadData = new DefaultThreadEntity();
                            threadData.setTid(data.getLong("tid"));
                            // ifupload becomes true only for exactly 1. topped and digest keep
                            // their integer values.
                            threadData.setIfupload(data.getInt("ifupload") == 1);
                            threadData.setTopped(data.getInt("topped"));
                            threadData.setDigest(data.getInt("digest"));
                            threadData.setSubject(data.getString("subject"));
                            threadData.setAuthor(data.getString("author"));
                            threadData.setReplyNum(data.getInt("replies"));
                            threadData.setPostdate(data.getString("postdate"));
                            // Each item must carry all eight fields. One missing field fails the
                            // whole search, not just that item.
                            pushdataArray.add(threadData);
                        }
                    }

                    // total is required even when items is empty. A missing total fails the whole
                    // request.
                    int total = jsonObject.getInt("total");
                    // "hasmore" is optional: if it is absent, or has any value other than 1, more
                    // is false.
                    boolean more = (jsonObject.has("hasmore") && jsonObject.getInt("hasmore") == 1);

                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    // The keys are "pushdata" (a list or null), "total" (Integer) and "more"
                    // (Boolean).
                    resultMap.put("pushdata", pushdataArray);
                    resultMap.put("total", total);
                    resultMap.put("more", more);

                    loadFinished(resultMap);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    loadFailed(null, null);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Network errors fail with no message, the same as a malformed reply.
                loadFailed(null, null);
            }
        });
    }
}
