/*
 * Loads further pages of the home feed: startRequest posts the count supplied by the caller, and
 * the callback parses only the pushdata list and the has-more flag. It uses the same field mapping
 * and read-history lookup as the full home load. setSortUrl picks the default or alternate feed.
 * Results reach loadFinished under "pushdata" and "more", and any parse or network error calls
 * loadFailed with nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.HomePushdataEntity;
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

public class HomeMoreAction extends BaseAction {

    private FinalDb mFinalDb;
    /**
     * The last count sent. It starts at 0 and is kept when a later request lacks the key.
     */
    private int mCount                   = 0;

    public HomeMoreAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=newhomemore";
        mFinalDb = DataBaseUtil.getFinalDB(mContext);
    }

    /**
     * This is the same cid switch as the first-page load: 4353 and 4352 select the two feeds, and
     * any other value keeps the current URL.
     */
    public void setSortUrl(int cid) {
        switch (cid) {
            case 4353:
                mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=newhomemore";
                break;
            case 4352:
                mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=newhomemorehot";
                break;
        }
    }
    @Override
    public void startRequest(JSONObject jObj){
        try {
            // If count is missing, the error is only printed and the post sends the previous
            // mCount, which is 0 on the first call.
            mCount = jObj.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AjaxParams params = new AjaxParams();
        // count travels as text, so 20 is sent as "20".
        params.put("count", String.valueOf(mCount));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    JSONArray pushdataArray = jsonObject.getJSONArray("pushdata");
                    ArrayList<HomePushdataEntity>  pushdataList= new ArrayList<HomePushdataEntity>();
                    for(int i = 0; i<pushdataArray.length(); i++){
                        JSONObject pushdataObject = pushdataArray.getJSONObject(i);
                        HomePushdataEntity pushdataEntity = new HomePushdataEntity();
                        pushdataEntity.setTid(pushdataObject.getLong("tid"));
                        pushdataEntity.setSubject(pushdataObject.getString("subject"));
                        pushdataEntity.setForum(pushdataObject.getString("forumtwoname"));
                        pushdataEntity.setAuthor(pushdataObject.getString("author"));
                        pushdataEntity.setPostdate(pushdataObject.getString("postdate"));
                        pushdataEntity.setHits(pushdataObject.getInt("hits"));
                        // Any history row for the tid flags the thread as read, and no row leaves
                        // it unread.
                        List<HistoryTableEntity> historyList = mFinalDb.findAllByWhere(HistoryTableEntity.class, "tid = " + pushdataObject.getLong("tid"));
                        if (historyList.size() > 0) {
                            pushdataEntity.setIsReaded(true);
                        } else {
                            pushdataEntity.setIsReaded(false);
                        }
                        pushdataList.add(pushdataEntity);
                    }

                    boolean hasMore = false;
                    // Only hasmore equal to 1 reports more pages, so a missing key reads as no
                    // further pages.
                    if(jsonObject.has("hasmore") && jsonObject.getInt("hasmore") == 1){
                        hasMore = true;
                    }

                    Map<String, Object> returnData = new HashMap<String, Object>();
                    returnData.put("pushdata",     pushdataList);
                    returnData.put("more",         hasMore);
                    /*********
                     * hasmore事否含有更多数据
                     *********/
                    loadFinished(returnData);

                } catch (JSONException e) {
                    // Here the exception is not printed, so a parse failure shows only through
                    // loadFailed.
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
