/*
 * Asks a server to send a verification text message. startRequest takes phone and smsContent from
 * the caller's JSON and posts them as phone and message, showing a toast when the request starts.
 * On success, the raw response body is returned under "statusCode" without any parsing. On a
 * network error, the library's message string goes to loadFailed.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.widget.CustomToast;

import java.util.HashMap;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyCodeAction extends BaseAction {

    private String message;
    private String phone;

    public IdentifyCodeAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = "http://my.portal.example/index.php?r=api/sendtelmsg";
    }

    @Override
    public void startRequest(JSONObject jObj){

        mHttpRequest = new FinalHttp();
        // A null jObj or a missing key leaves phone and message at their earlier values, which are
        // null before the first successful read.
        if(jObj != null){
            try {
                message = jObj.getString("smsContent");
                phone = jObj.getString("phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AjaxParams params = new AjaxParams();
        params.put("phone", phone);
        params.put("message", message);
        mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                CustomToast.showText("验证码发送中……");
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);

            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                HashMap<String,Object> data = new HashMap<String, Object>();
                // The body is handed over unchanged, and interpreting it as a status is up to the
                // receiver of the map.
                data.put("statusCode", t);
                loadFinished(data);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                loadFailed(strMsg, null);
            }
        });
    }
}
