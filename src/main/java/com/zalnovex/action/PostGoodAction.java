/*
 * Posts the caller's "data" string and the app key to the forum API's ping action, then turns the
 * reply into a map holding a success flag and a message. A server-side refusal is still delivered
 * through loadFinished, with success false and the server's "error" text. Only unparsable bodies
 * and network errors go to loadFailed, and both carry the same fixed failure text.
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

public class PostGoodAction extends BaseAction {
    /**
     * Copied from the "data" parameter on each call. If that key is missing, an earlier call's
     * value, or null, is sent.
     */
    private String mData = null;

    public PostGoodAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getBBSUrl(mContext) + "api/xz_phone_api.php?action=ping";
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
        ajaxParams.put("xzkey", mContext.getResources().getString(R.string.BBS_KEY));

        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    // data的值
                    JSONObject jsonObject = new JSONObject(response);
                    boolean resultBoolean = false;
                    String msg = null;
                    // The keys are checked in order, and "success" wins even if "error" is also
                    // present. A body of {"error":"x"} gives false with msg "x". A body with
                    // neither key gives false with the fixed failure text.
                    if (jsonObject.has("success")) {
                        resultBoolean = true;
                        msg = "顶成功";
                    } else if (jsonObject.has("error")) {
                        resultBoolean = false;
                        msg = jsonObject.getString("error");
                    } else {
                        resultBoolean = false;
                        msg = "顶失败";
                    }

                    // Callers read "success" as a Boolean and "msg" as a String from this map. On
                    // this path both keys are always set.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("success", resultBoolean);
                    map.put("msg", msg);

                    loadFinished(map);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // A body that is not JSON, or an "error" value that cannot be read as a
                    // string, ends here instead of producing a map.
                    loadFailed("顶失败", null);
                }
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                loadFailed("顶失败", null);
            }
        });
    }
}
