/*
 * Fetches a forum member's profile by uid and refreshes the stored row of the logged-in user when
 * the uids match. It then delivers a flat map of profile fields to the listener. The constructor
 * builds the URL from Util.getMobileUrl and opens the FinalDb. The success callback parses the
 * reply, updates the database and builds the map in one pass. UserLoginAction runs this class as
 * its follow-up step after a login.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.UserTableEntity;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoAction extends BaseAction {

	/**
	 * Holds the uid last requested; if params lack an integer uid it keeps its previous value,
	 * starting at 0, and that is what gets posted.
	 */
	private int mUid = 0;

	private FinalDb mFinalDb;

	private UserTableEntity mLoginUserEntity;

	public UserInfoAction(Context context, Handler handler) {
		super(context, handler);
		this.mUrl = Util.getMobileUrl(mContext)
				+ "server2/index.php?a=bbs&m=member&f=memberInfo";
		mFinalDb = DataBaseUtil.getFinalDB(mContext);
	}

	@Override
	public void startRequest(JSONObject params) {

		try {
			// A null params throws NullPointerException here, which the JSONException catch does
			// not handle.
			mUid = params.getInt("uid");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AjaxParams param = new AjaxParams();
		param.put("uid", String.valueOf(mUid));
		mHttpRequest = new FinalHttp();
		mHttpRequest.post(mUrl, param, new AjaxCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// {"success":1,"info":{"username":"...","uid":"...","faceurl":"...",
				// "regdate":"...","postnum":"...","sex":"...","digests":"...","onlinetime":"...", ...}}
				try {
					JSONObject object = new JSONObject(t);
					int success = object.getInt("success");

					// Any success value other than 1 counts as failure, and the listener gets no
					// message text.
					if (success == 1) {
						JSONObject info = object.getJSONObject("info");
						String uid = info.getString("uid"); // /uid
						String faceUrl = info.getString("faceurl"); // 头像
						String handle = info.getString("membername"); // 昵称
						// sex is read with optInt, so a missing or non-integer value becomes "1".
						// The other info fields use getString, and any missing one sends the whole
						// reply to the catch below.
						String sex = String.valueOf(info.optInt("sex", 1)); // 性别，缺省值1
						String weiwan = info.getString("rvrc"); // 威望
						String money = info.getString("money"); // 金币
						String flower = info.getString("flowers"); // 鲜花
						String favorForums = info.getString("favorForums"); // 收藏的问答贴JSON格式，如：<br/>{"44604":{"titile":"dfh","tid":"44604","fid":"50"},"44583":{"titile":"fhsh","tid":"44583","fid":"55"}}

						// 存储到数据库
						mLoginUserEntity = UserTableEntity.checkLogin(mContext);
						if (mLoginUserEntity != null) {
							// The uid string is parsed and compared with the stored user's uid.
							// Only the logged-in user's own row is rewritten; viewing another
							// member leaves the database alone.
							if (Long.valueOf(uid) == mLoginUserEntity.getUid()) {
								mLoginUserEntity.setFaceUrl(faceUrl);
								mLoginUserEntity.setHandle(handle);
								mLoginUserEntity.setSex(Integer.valueOf(sex));
								mLoginUserEntity
										.setFavorForums(favorForums);
								mLoginUserEntity.setWeiwan(weiwan);
								mLoginUserEntity.setMoney(money);
								mLoginUserEntity.setFlower(flower);

								// The update matches rows by uid, so every row with that uid takes
								// the new face URL, nickname, sex, favourites and balances.
								mFinalDb.update(mLoginUserEntity, "uid="
										+ mLoginUserEntity.getUid());
							}
						}

						Map<String, Object> map = new HashMap<String, Object>();

						// These values come from info.get and keep their JSON type, while the
						// others were read as strings above; a missing key among them throws into
						// the catch.
						map.put("faceurl", info.get("faceurl"));// 头像
						map.put("uid", uid);// /uid
						map.put("username", info.get("username"));
						map.put("handle", handle);// 昵称
						map.put("sex", sex);// 性别
						map.put("weiwan", weiwan);// 威望
						map.put("jinbi", money);// 金币
						map.put("flower", flower);// 鲜花
						map.put("regdate", info.get("regdate"));// 日期
						map.put("postnum", info.get("postnum"));// 帖子数
						map.put("digest3num", info.get("digests"));// 精华帖
						map.put("onlinetime", info.get("onlinetime"));// 在线时间

						loadFinished(map);
					} else {
						// All three failure paths report null text, so listeners cannot tell a
						// server refusal from a parse or network error.
						loadFailed(null, null);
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
