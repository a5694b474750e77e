/*
 * Posts the caller's "data" string and the app key to the forum API's unping action, then builds a
 * map of a success flag and a message. A server refusal still goes through loadFinished, with
 * success false and the server's "error" text. Only unparsable bodies and network errors call
 * loadFailed, each with the same fixed cancel-failure text.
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

public class PostUngoodAction extends BaseAction {
    /**
     * Copied from the "data" parameter. If the key is missing, an earlier call's value, or null,
     * is sent.
     */
    private String mData = null;

    public PostUngoodAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getBBSUrl(mContext) + "api/xz_phone_api.php?action=unping";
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
                    // "success" is checked first and wins over "error". {"error":"x"} yields false
                    // with msg "x". A body with neither key yields false with the fixed
                    // cancel-failure text.
                    if (jsonObject.has("success")) {
                        resultBoolean = true;
                        msg = "已取消顶";
                    } else if (jsonObject.has("error")) {
                        resultBoolean = false;
                        msg = jsonObject.getString("error");
                    } else {
                        resultBoolean = false;
                        msg = "取消顶失败";
                    }

                    // This has the same shape as the ping result: "success" holds a Boolean and
                    // "msg" a String, and both are always set here.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("success", resultBoolean);
                    map.put("msg", msg);

                    loadFinished(map);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // A body that is not JSON ends here, not in loadFinished.
                    loadFailed("取消顶失败", null);
                }
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                loadFailed("取消顶失败", null);
            }
        });
    }
}
