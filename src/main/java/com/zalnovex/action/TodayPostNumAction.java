/*
 * Fetches today's post count text from the mobile server with a POST that has no parameters, and
 * saves the raw reply string in the app's private shared preferences under
 * Config.TODAY_POST_NUM_KEY. Success is visible only through that stored value, not through
 * loadFinished. Failures go to loadFailed with no message.
 */
package com.zalnovex.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONObject;

public class TodayPostNumAction extends BaseAction {

    public TodayPostNumAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=forum&f=todayPostNum";
    }

    /**
     * parameterJson is not read, and the request carries no form fields.
     */
    @Override
    public void startRequest(JSONObject parameterJson) {
        mHttpRequest = new FinalHttp();
        mHttpRequest.post(mUrl, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                        Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The response is stored unparsed, so readers of TODAY_POST_NUM_KEY must handle
                // whatever text the server returned.
                editor.putString(Config.TODAY_POST_NUM_KEY, response);
                // commit writes synchronously and returns whether it succeeded. Its result is not
                // checked.
                editor.commit();
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                loadFailed(null, null);
            }
        });
    }
}
