/*
 * Asks the forum API to remove a favourite by posting the caller's "data" string with the app key
 * string resource, and reports plain success or failure with no payload. Only whether the reply
 * JSON contains a "success" key is checked.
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

public class PostUnfavorAction extends BaseAction {
    /**
     * Filled from the "data" parameter. If that key is missing, an earlier call's value, or null
     * on the first call, is posted.
     */
    private String mData = null;

    public PostUnfavorAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getBBSUrl(mContext) + "api/xz_phone_api.php?action=unfavor";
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
        // The server expects the app key with each call. It is read from resources at request
        // time.
        ajaxParams.put("xzkey", mContext.getResources().getString(R.string.BBS_KEY));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Presence alone decides: {"success":false} still calls loadFinished(null).
                    // Any other body, including one with "error", fails with no message.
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
                // Network errors give the same message-less failure as a bad reply.
                loadFailed(null, null);
            }
        });
    }
}
