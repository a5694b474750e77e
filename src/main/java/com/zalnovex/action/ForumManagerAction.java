/*
 * Fetches the managers of one forum: startRequest reads fid from the caller's JSON and posts it to
 * the forum-manager endpoint. The callback then turns the returned JSON array into
 * ForumManagerEntity objects. The caller gets the list only through loadFinished, under the key
 * "data", or gets loadFailed with two nulls on a network or parse error.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ForumManagerEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumManagerAction extends BaseAction {
    /**
     * Holds the last fid requested. It stays 0 until a request supplies one and is kept when a
     * later request lacks the key.
     */
    private int          mFid = 0;

    public ForumManagerAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=forummanager";
    }

    @Override
    public void startRequest(JSONObject jObj){
        try {
            // If fid is missing or not an integer, the exception is only printed and the request
            // still goes out with the previous mFid, which is 0 on the first call.
            mFid = jObj.getInt("fid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AjaxParams params = new AjaxParams();
        params.put("fid", String.valueOf(mFid));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    // The body must be a bare JSON array; an object or malformed text throws here
                    // and ends in loadFailed, so no partial list is ever delivered.
                    JSONArray array = new JSONArray(t);
                    ArrayList<ForumManagerEntity> managerEntityArray = new ArrayList<ForumManagerEntity>();
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject forumManagerObj = array.getJSONObject(i);
                        ForumManagerEntity managerEntity = new ForumManagerEntity();
                        managerEntity.setUid(forumManagerObj.getLong("uid"));
                        managerEntity.setUsername(forumManagerObj.getString("username"));
                        managerEntity.setFaceurl(forumManagerObj.getString("faceurl"));
                        managerEntity.setHandle(forumManagerObj.getString("handle"));
                        // sex is the only optional field, and a missing or non-integer value
                        // defaults to 1. Any other missing field aborts the whole parse.
                        try {
                            managerEntity.setSex(forumManagerObj.getInt("sex"));
                        } catch (JSONException e) {
                            managerEntity.setSex(1); // 缺省值
                        }
                        managerEntityArray.add(managerEntity);
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("data", managerEntityArray);
                    loadFinished(map);

                } catch (JSONException e) {
                    e.printStackTrace();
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
