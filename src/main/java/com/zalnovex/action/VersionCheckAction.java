/*
 * Sends the installed version code to the androidversion endpoint and hands the server's
 * latest-version description to the listener. It arrives as a VersionEntity under "pushdata".
 * startRequest posts the code as version_code, and the success callback fills the entity from the
 * four reply fields.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.zalnovex.entity.VersionEntity;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckAction extends BaseAction {

	private int versioncode;

	public VersionCheckAction(Context context, Handler handler) {
		super(context, handler);
		this.mUrl = Util.getMobileUrl(mContext)
				+ "server2/index.php?a=bbs&m=extend&f=androidversion";
	}

	public void startRequest(JSONObject params) {
		try {
			// If params lacks an integer versioncode the field keeps its previous value, 0 on
			// first use, and that is posted; a null params throws NullPointerException.
			versioncode = params.getInt("versioncode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AjaxParams param = new AjaxParams();
		param.put("version_code", String.valueOf(versioncode));

		mHttpRequest = new FinalHttp();
		mHttpRequest.post(mUrl, param, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// {"version_code":...,"version_name":...,"url":"...","content":"..."}
				VersionEntity entity = new VersionEntity();
				try {
					JSONObject object = new JSONObject(t);

					entity.setVersioncode(object.getInt("version_code"));
					entity.setVersionname(object.getString("version_name"));
					entity.setUrl(object.getString("url"));
					entity.setContent(object.getString("content"));

				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(null, null);
					// After a parse error the entity is set to null, and the map below still goes
					// to loadFinished, so listeners must accept a null pushdata.
					entity = null;
				}

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pushdata", entity);
				loadFinished(map);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Network failures report null text and no response.
				loadFailed(null, null);
			}

		});

	}

}
