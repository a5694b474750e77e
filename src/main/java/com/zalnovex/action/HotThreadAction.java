/*
 * Fetches one page of hot threads for a forum: startRequest posts fid and page from the caller's
 * JSON, and the callback turns the items array into DefaultThreadEntity objects. Each thread is
 * marked read or unread by looking up its tid in the local history table. The list goes to
 * loadFinished under "data" along with the server's "total", and parse or network errors call
 * loadFailed with nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.DefaultThreadEntity;
import com.zalnovex.entity.finaldb.HistoryTableEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotThreadAction extends BaseAction {

    private int          mFid = 0;
    /**
     * Page defaults to 1. fid and page are read in one try block, so a missing fid means page is
     * not read either, and both keep their previous values.
     */
    private int          mPage = 1;
    private FinalDb      mFinalDb;

    public HotThreadAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=hotthread";
        mFinalDb = DataBaseUtil.getFinalDB(mContext);
    }

    @Override
    public void startRequest(JSONObject jObj){
        try {
            mFid = jObj.getInt("fid");
            mPage = jObj.getInt("page");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AjaxParams params = new AjaxParams();
        params.put("fid", String.valueOf(mFid));
        params.put("page", String.valueOf(mPage));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    JSONArray items = jsonObject.getJSONArray("items");
                    ArrayList<DefaultThreadEntity> threadEntityArray = new ArrayList<DefaultThreadEntity>();
                    for (int i = 0, len = items.length(); i < len; i++) {
                        JSONObject threadObject = items.getJSONObject(i);
                        DefaultThreadEntity threadEntity = new DefaultThreadEntity();
                        threadEntity.setTid(threadObject.getLong("tid"));
                        // ifupload becomes true only for the integer 1, while topped and digest
                        // are stored as raw integers.
                        threadEntity.setIfupload((threadObject.getInt("ifupload") == 1) ? true : false);
                        threadEntity.setTopped(threadObject.getInt("topped"));
                        threadEntity.setDigest(threadObject.getInt("digest"));
                        threadEntity.setSubject(threadObject.getString("subject"));
                        threadEntity.setAuthor(threadObject.getString("author"));
                        // The JSON key replies fills replyNum.
                        threadEntity.setReplyNum(threadObject.getInt("replies"));
                        threadEntity.setPostdate(threadObject.getString("postdate"));
                        // Any history row for this tid marks the thread read.
                        List<HistoryTableEntity> historyList = mFinalDb.findAllByWhere(HistoryTableEntity.class, "tid = " + threadObject.getLong("tid"));
                        if (historyList.size() > 0) {
                            threadEntity.setIsReaded(true);
                        } else {
                            threadEntity.setIsReaded(false);
                        }
                        threadEntityArray.add(threadEntity);
                    }
                    // total is required and read after the loop, so a missing total discards the
                    // list already built and fails the whole load.
                    int total = jsonObject.getInt("total");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("data", threadEntityArray);
                    map.put("total", total);
                    loadFinished(map);

                } catch (JSONException e) {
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
