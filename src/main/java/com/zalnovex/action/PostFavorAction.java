/*
 * Asks the forum API to add a favourite, sending the caller's opaque "data" string together with
 * the app key string resource, and reports only success or failure. The reply body is parsed as
 * JSON, and the mere presence of a "success" key decides the outcome; its value is never read.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.nordeto.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFavorAction extends BaseAction {
    /**
     * Holds the caller's "data" value between reading it and posting it. If the key is missing,
     * the value from an earlier call is used, or null on the first call.
     */
    private String mData = null;

    public PostFavorAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getBBSUrl(mContext) + "api/xz_phone_api.php?action=favor";
    }

    @Override
    public void startRequest(JSONObject parameterJson) {
        try {
            mData = parameterJson.getString("data");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("data", mData);
        // The key is read from resources on every request rather than cached in a field.
        ajaxParams.put("xzkey", mContext.getResources().getString(R.string.BBS_KEY));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only the presence of "success" matters, so a body like {"success":0} still
                    // counts as finished. loadFinished receives no payload, and a reply with only
                    // "error" is treated like any other failure.
                    if (jsonObject.has("success")) {
                        loadFinished(null);
                    } else {
                        loadFailed(null, null);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    loadFailed(null, null);
                }
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                // Network failures and bad replies look the same to callers: both pass no message.
                loadFailed(null, null);
            }
        });
    }
}
