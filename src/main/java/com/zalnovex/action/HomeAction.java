/*
 * Loads the home screen in one GET: focus images, one headline, one image-text recommendation, a
 * page of pushed threads and a has-more flag, all parsed from a single JSON object. setSortUrl
 * must be called before startRequest to choose the feed, because startRequest reads mUrl at call
 * time and ignores its argument. Each pushed thread is looked up in the local history table
 * through mFinalDb so the list can mark threads already read. Parse errors call loadFailed with
 * nulls, while network errors pass the connection-timeout label.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.HomeFocusImageEntity;
import com.zalnovex.entity.HomeHeadllineEntity;
import com.zalnovex.entity.HomePushdataEntity;
import com.zalnovex.entity.HomeRecommendEntity;
import com.zalnovex.entity.finaldb.HistoryTableEntity;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAction extends BaseAction {

    /**
     * Database handle from DataBaseUtil, used here only to look up read history while parsing.
     */
    private FinalDb mFinalDb;

    public HomeAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=newhome";
        mFinalDb = DataBaseUtil.getFinalDB(mContext);
    }

    /**
     * cid 4353 restores the default feed and 4352 switches to the alternate one. Any other cid
     * leaves mUrl unchanged, so the last chosen feed stays in effect.
     */
    public void setSortUrl(int cid) {
        switch (cid) {
            case 4353:
                mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=newhome";
                break;
            case 4352:
                mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=thread&f=newhomehot";
                break;
        }
    }

    @Override
    public void startRequest(JSONObject jObj){
        // A new FinalHttp is made for each call. The GET carries no parameters, so jObj is never
        // read and may be null.
        mHttpRequest = new FinalHttp();
        mHttpRequest.get(mUrl, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    // hotimage, headline, imagetext and pushdata are all required arrays. If any
                    // one is missing, the whole load fails even when the others parsed.
                    JSONArray focusImageArray = jsonObject.getJSONArray("hotimage");
                    ArrayList<HomeFocusImageEntity>  focusImageData= new ArrayList<HomeFocusImageEntity>();
                    for(int i = 0; i<focusImageArray.length(); i++){
                        JSONObject focusImageObject = focusImageArray.getJSONObject(i);
                        HomeFocusImageEntity focusImageEntity = new HomeFocusImageEntity();
                        focusImageEntity.setTid(focusImageObject.getLong("tid"));
                        // In this section the JSON key title fills subject, while the headline and
                        // pushdata sections read a key named subject.
                        focusImageEntity.setSubject(focusImageObject.getString("title"));
                        focusImageEntity.setImageUrl(focusImageObject.getString("image"));
                        focusImageEntity.setUri(focusImageObject.getString("url"));
                        focusImageData.add(focusImageEntity);
                    }

                    JSONArray headlineArray = jsonObject.getJSONArray("headline");
                    HomeHeadllineEntity headlineEntity = null;
                    // Only the first headline element is used. An empty array leaves
                    // headlineEntity null, and the map then carries that null under "headline".
                    if(headlineArray.length()>0){
                        JSONObject headlineObject  = headlineArray.getJSONObject(0);
                        headlineEntity = new HomeHeadllineEntity();
                        headlineEntity.setTid(headlineObject.getLong("tid"));
                        headlineEntity.setSubject(headlineObject.getString("subject"));
                    }

                    JSONArray recommendimageArray = jsonObject.getJSONArray("imagetext");
                    HomeRecommendEntity homeRecommendEntity = null;
                    if(recommendimageArray.length()>0){
                        JSONObject recommendObject = recommendimageArray.getJSONObject(0);
                        homeRecommendEntity = new HomeRecommendEntity();
                        // Every recommendation field is optional: a missing tid becomes 0 and
                        // missing strings become null, so even an empty object still yields an
                        // entity.
                        homeRecommendEntity.setTid(recommendObject.has("tid") ? recommendObject.getLong("tid") : 0);
                        homeRecommendEntity.setSubject(recommendObject.has("subject") ? recommendObject.getString("subject") : null);
                        homeRecommendEntity.setDescript(recommendObject.has("descript") ? recommendObject.getString("descript") : null);
                        homeRecommendEntity.setImage(recommendObject.has("image") ? recommendObject.getString("image") : null);
                        homeRecommendEntity.setUrl(recommendObject.has("url") ? recommendObject.getString("url") : null);
                    }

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
                        // The where clause is built from the tid. One or more stored history rows
                        // for that tid mark the thread as read, and no rows mark it unread.
                        List<HistoryTableEntity> historyList = mFinalDb.findAllByWhere(HistoryTableEntity.class, "tid = " + pushdataObject.getLong("tid"));
                        if (historyList.size() > 0) {
                            pushdataEntity.setIsReaded(true);
                        } else {
                            pushdataEntity.setIsReaded(false);
                        }
                        pushdataList.add(pushdataEntity);
                    }

                    boolean hasMore = false;
                    // hasmore is optional, and only the integer 1 sets the flag; absent, 0 or 2
                    // all give false.
                    if(jsonObject.has("hasmore") && jsonObject.getInt("hasmore") == 1){
                        hasMore = true;
                    }

                    // The caller reads these keys: focusimage and pushdata are lists that may be
                    // empty, headline and recommend may be null, and more is a Boolean.
                    Map<String, Object> returnData = new HashMap<String, Object>();
                    returnData.put("focusimage",   focusImageData);
                    returnData.put("headline",     headlineEntity);
                    returnData.put("recommend",    homeRecommendEntity);
                    returnData.put("pushdata",     pushdataList);
                    returnData.put("more",         hasMore);
                    /*********
                     * hasmore事否含有更多数据
                     *********/
                    loadFinished(returnData);

                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed(null, null);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Unlike parse failures, a network failure passes a user-facing message taken from
                // the string resources.
                loadFailed(mContext.getString(R.string.LABEL_CONNECTION_TIME_OUT), null);
            }
        });
    }

}
