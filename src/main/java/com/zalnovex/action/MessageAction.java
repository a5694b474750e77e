/*
 * Loads one page of the user's message list. startRequest copies uid, username, password, page,
 * xzkey and randomStr from the caller's JSON into fields and posts them with a 30-second timeout.
 * The reply carries a ret code and a text. ret 0 yields a list of MessageEntity objects, sent with
 * total and text through loadFinished, while 101, 102 and 103 pass the server's text to
 * loadFailed. Malformed replies and network errors call loadFailed with nulls.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.entity.MessageEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAction extends BaseAction {

    private long                   mUid = 0;
    private String   mUsername = null;
    private String   mPassword = null;
    /**
     * These fields hold the values of the last request and persist across calls.
     */
    private int                    mPage = 1;
    private String                  xzkey;
    private String randomStr;
    public MessageAction(Context context, Handler handler) {

        super(context, handler);
        mUrl = "https://my.community.example/index.php?r=apiauth/messagelist";
    }

    @Override
    public void startRequest(JSONObject jObj){
        // The six keys are read in order inside one try block, so the first missing key stops the
        // rest. For example, with no xzkey, both xzkey and randomStr keep their earlier values.
        try {
            mUid = jObj.getLong("uid");
            mUsername = jObj.getString("username");
            mPassword = jObj.getString("password");
            mPage = jObj.getInt("page");
            xzkey = jObj.getString("xzkey");
            randomStr = jObj.getString("randomStr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AjaxParams params = new AjaxParams();
        params.put("uid", String.valueOf(mUid));
        params.put("username", mUsername);
        params.put("password", mPassword);
        params.put("page", String.valueOf(mPage));
        params.put("xzkey", xzkey);
        // randomStr is sent under the key random.
        params.put("random",randomStr);

        mHttpRequest = new FinalHttp();
        // The timeout is in milliseconds, so 30000 is 30 seconds. The other actions here do not
        // set a timeout.
        mHttpRequest.configTimeout(30000);
        mHttpRequest.post(mUrl, params, new AjaxCallBack<String>(){

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int ret = jsonObject.getInt("ret");
                    // text is required for every ret, so a reply without it fails through the
                    // catch even when ret is 0.
                    String text = jsonObject.getString("text");
                    // Only 0, 101, 102 and 103 have branches; any other ret value calls neither
                    // loadFinished nor loadFailed.
                    switch (ret) {
                        case 0:
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            ArrayList<MessageEntity> messageEntityArray = new ArrayList<MessageEntity>();
                            for (int i = 0, len =  dataArray.length(); i< len; i++) {
                                JSONObject dataObjcet = dataArray.getJSONObject(i);
                                MessageEntity messageEntity = new MessageEntity();
                                messageEntity.setMid(dataObjcet.getLong("mid"));
                                messageEntity.setUsername(dataObjcet.getString("username"));
                                messageEntity.setFaceurl(dataObjcet.getString("faceurl"));
                                // A missing or non-integer sex defaults to 1, and every other
                                // field in the item is required.
                                try{
                                    messageEntity.setSex(dataObjcet.getInt("sex"));
                                }catch (JSONException e){
                                    messageEntity.setSex(1);//缺省值
                                }
                                messageEntity.setContent(dataObjcet.getString("content"));
                                messageEntity.setMessageNum(dataObjcet.getInt("messages"));
                                // midify_time is stored as the raw string, with no date parsing.
                                messageEntity.setMidifyTime(dataObjcet.getString("midify_time"));
                                messageEntity.setNotReadNum(dataObjcet.getInt("not_read"));
                                messageEntityArray.add(messageEntity);
                            }
                            int total = jsonObject.getInt("total");
                            Map<String, Object> map= new HashMap<String, Object>();
                            map.put("data", messageEntityArray);
                            map.put("total", total);
                            map.put("text", text);
                            loadFinished(map);
                            break;
                        /**
                         * 加载失败的返回信息
                         */
                        case 101:
                            // Codes 101 to 103 are handled identically, each forwarding the
                            // server's text as the failure message.
                            loadFailed(text, null);
                            break;
                        case 102:
                            loadFailed(text, null);
                            break;
                        case 103:
                            loadFailed(text, null);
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
                loadFailed(null, null);
            }
        });
    }
}
