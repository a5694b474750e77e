/*
 * Sets a forum as a favourite for the logged-in user by POSTing fid, uid and the API key. When the
 * server reports success with a favorForums string, that string is stored on the user entity and
 * written to the local user row. The success value is then passed to loadFinished. A zero result
 * with a "msg" fails with the server's message, and other outcomes fail with a fixed generic
 * message.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.nordeto.R;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class DoFavorForumAction extends BaseAction {
	private FinalDb mFinalDb = null;
	private int mFid = 0;
	private UserTableEntity mLoginUserEntity = null;

	public DoFavorForumAction(Context context, Handler handler) {
		super(context, handler);

		mUrl = Util.getMobileUrl(mContext)
				+ "server2/index.php?a=bbs&m=member&f=setFavorForum";

		mFinalDb = DataBaseUtil.getFinalDB(mContext);
	}

	@Override
	public void startRequest(JSONObject json) {
		try {
			mFid = json.getInt("fid");
			// The caller must put the UserTableEntity object itself under "userentity". Its uid is
			// read on the next steps, so this key must be present.
			mLoginUserEntity = (UserTableEntity) json.get("userentity");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("fid", String.valueOf(mFid));
		params.put("uid", String.valueOf(mLoginUserEntity.getUid()));
		params.put("bbsApiKey", mContext.getString(R.string.BBS_API_KEY));

		mHttpRequest = new FinalHttp();
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject items = new JSONObject(t);

					int success = items.getInt("success");

					// Any positive value counts as success; zero and negative values take the
					// failure branch.
					if (success > 0) {
						if (items.has("favorForums")) {
							String favorForums = items.getString("favorForums");
							mLoginUserEntity.setFavorForums(favorForums);
							// The local row with the same uid is overwritten, so the stored
							// favourites match the list the server returned.
							mFinalDb.update(mLoginUserEntity,
									"uid = " + mLoginUserEntity.getUid());

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("success", success);
							loadFinished(map);
						} else {
							loadFailed("未知错误", null);
						}

					} else {
						// A server "msg" is shown only when success is exactly 0. A negative
						// value, or 0 without a message, gets the generic text.
						if (success == 0 && items.has("msg")) {
							String msg = (String)items.get("msg");
							loadFailed(msg, null);
						} else {
							loadFailed("未知错误", null);
						}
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
