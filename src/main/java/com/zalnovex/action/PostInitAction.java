/*
 * Loads the starting state for a thread view: its post total and, for a signed-in user, whether
 * the thread is already favourited and pinged. startRequest always sends tid, but sends uid and
 * username only when a non-zero uid was read. The reply's "total" is required, while "favor" and
 * "good" are read only when "favor" is present. The result map always carries all three keys, and
 * both flags are false when the reply has no "favor".
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.nordeto.R;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

// uid
// username
// tid
public class PostInitAction extends BaseAction {
    // 参数
    private long mUid = 0;
    /**
     * Set together with mUid, and only when the parameters contain "uid". The username is sent
     * only while mUid is non-zero.
     */
    private String mUsername;
    private long mTid = 0;

    public PostInitAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getMobileUrl(context) + "server2/index.php?a=bbs&m=post&f=postinit";
    }

    @Override
    public void startRequest(JSONObject parameterJson) {

        try {
            if (parameterJson.has("uid")) {
                mUid = parameterJson.getLong("uid");
                mUsername = parameterJson.getString("username");
            }
            // "tid" is read even when "uid" is absent. However, a JSON error in the uid branch
            // skips this line, and the old mTid is then sent.
            mTid = parameterJson.getLong("tid");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        AjaxParams ajaxParams = new AjaxParams();
        if (mUid != 0) {
            ajaxParams.put("uid", String.valueOf(mUid));
            ajaxParams.put("username", mUsername);
        }
        ajaxParams.put("tid", String.valueOf(mTid));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int total = jsonObject.getInt("total");
                    boolean favor = false; // 收藏
                    boolean good = false; // 顶
                    // The presence of "favor" is taken to mean "good" is there too. If "good" is
                    // missing, getInt throws and the whole reply becomes a failure. Any non-zero
                    // number, such as 2, counts as true.
                    if (jsonObject.has("favor")) {
                        favor = jsonObject.getInt("favor") == 0 ? false : true;
                        good = jsonObject.getInt("good") == 0 ? false : true;
                    }
                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("total", total);
                    resultMap.put("favor", favor);
                    resultMap.put("good", good);
                    loadFinished(resultMap);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // A malformed reply fails with no message.
                    loadFailed(null, null);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Unlike the parse error path, a network failure reports the connection-timeout
                // string resource.
                loadFailed(mContext.getString(R.string.LABEL_CONNECTION_TIME_OUT), null);
            }
        });
    }
}
