/*
 * Base for one network request: a subclass implements startRequest and reports its outcome through
 * loadFinished or loadFailed. Both forward to the single registered OnActionLoadListener and do
 * nothing when none is set. cancelRequest shuts down the HTTP client's connection manager, so it
 * only acts once a subclass has assigned mHttpRequest.
 */
package com.zalnovex.action.base;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import net.tsz.afinal.FinalHttp;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class BaseAction {
	protected String mUrl;
	protected FinalHttp mHttpRequest;
	protected Context mContext;
	protected Handler mHandler;
	protected OnActionLoadListener mOnActionLoadListener;

	public BaseAction(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	public void cancelRequest() {
		if (mHttpRequest != null) {
			mHttpRequest.getHttpClient().getConnectionManager().shutdown();
		}
	}

	public void setOnActionLoadListener(OnActionLoadListener listener) {
		this.mOnActionLoadListener = listener;
	}

	protected void loadFinished(Map<String, Object> result) {
		if (mOnActionLoadListener != null) {
			mOnActionLoadListener.loadFinished(result);
		}
	}

	protected void loadFailed(String errMessage, HttpResponse rep) {
		if (mOnActionLoadListener != null) {
			mOnActionLoadListener.loadFailed(errMessage, rep);
		}
	}

	/**
	 * Params may be null; ActActivity passes null here.
	 */
	public abstract void startRequest(JSONObject params);

	/**
	 * Define data loading listener
	 *
	 */
	public interface OnActionLoadListener {
		public abstract void loadFinished(Map<String, Object> resMap);

		public abstract void loadFailed(String errMessage, HttpResponse rep);
	}
}
