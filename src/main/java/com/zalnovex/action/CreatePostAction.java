/*
 * Publishes a post. It takes a serialized "data" string and an optional list of photo paths,
 * re-encodes each photo in memory as JPEG, and sends everything as a multipart POST with the BBS
 * key and a 30-second timeout. A reply holding "error" is passed to loadFailed with that message.
 * A reply holding "items" gives loadFinished a map with the new "tid". Anything else, and any
 * parse error, fails without a message.
 */
package com.zalnovex.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Util;
import com.zalnovex.widget.CustomToast;
import com.nordeto.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostAction extends BaseAction {

	private String mData = null;
	private ArrayList<ByteArrayInputStream> mByteInputStreamArray = null;
	private ArrayList<String> mPhotoUriArray = null;

	public CreatePostAction(Context context, Handler handler) {
		super(context, handler);
		mUrl = Util.getBBSUrl(mContext) + "api/xz_phone_api.php?action=post";
	}

	@Override
	public void startRequest(JSONObject json) {
		try {
			mData = json.getString("data");
			// The caller must put an ArrayList<String> object itself under photouriarray; a
			// JSONArray would not pass this cast.
			mPhotoUriArray = (ArrayList<String>) json.get("photouriarray");
			if (mPhotoUriArray != null) {
				mByteInputStreamArray = new ArrayList<ByteArrayInputStream>();
				for (String photoUri : mPhotoUriArray) {
					// Each photo is decoded, compressed to JPEG bytes and wrapped in a stream, so
					// the upload reads memory rather than the original file.
					Bitmap bitmap = Util.decodeUploadFile(photoUri);
					ByteArrayInputStream b = new ByteArrayInputStream(
							Util.bitmapToByteArrayOutputStream(bitmap,
									Bitmap.CompressFormat.JPEG).toByteArray());
					mByteInputStreamArray.add(b);
					// The bitmap is recycled once its bytes are copied, which frees its pixels
					// before the next photo is decoded.
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		AjaxParams params = new AjaxParams();
		params.put("data", mData);
		params.put("xzkey", mContext.getResources().getString(R.string.BBS_KEY));
		if (mByteInputStreamArray != null) {
			for (int i = 0; i < mByteInputStreamArray.size(); i++) {
				// Field names run "uploadfile", "uploadfile1", "uploadfile2" and so on. Three
				// photos therefore use those three names, and "/sdcard/DCIM/IMG_01.png" is sent as
				// "IMG_01.jpg".
				params.put("uploadfile" + (i > 0 ? i : ""), mByteInputStreamArray.get(i), 
						getFileName(mPhotoUriArray.get(i)) + ".jpg");
			}
		}
		
		mHttpRequest = new FinalHttp();
		mHttpRequest.configTimeout(30000);
		mHttpRequest.post(mUrl, params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);

				try {
					JSONObject items = new JSONObject(t);
					if (items.has("error")) {
						String error = items.getString("error");
						// The message is turned into bytes in the platform default charset and
						// decoded again as UTF-8.
						String errorStr = new String(error.getBytes(),
								"utf-8");
						loadFailed(errorStr, null);
					} else {
						if (items.has("items")) {
							Map<String, Object> map = new HashMap<String, Object>();
							// On success the server returns the new thread id as the value of
							// "items".
							map.put("tid", items.getLong("items"));
							loadFinished(map);
						} else {
							loadFailed(null, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that ends early gives a JSONException whose text contains "End of
					// input at character". Only in that case is a fixed toast about supported
					// emoticons shown before the failure is reported.
					if (("" + e).contains("End of input at character")) {
						CustomToast.showText("目前只支持西子提供的表情");
					}
					loadFailed(null, null);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					loadFailed(null, null);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Every transport failure is reported with the connection-timeout label, whatever
				// the real cause was.
				loadFailed(mContext
						.getString(R.string.LABEL_CONNECTION_TIME_OUT), null);
			}
		});
	}
	
	/**
	 * Takes the segment after the last '/' and cuts it at the first '.'. For example,
	 * "a/b/pic.v2.jpg" gives "pic", a segment with no dot gives "photo", and ".hidden" gives an
	 * empty name.
	 */
	private String getFileName(String photouri) {
		String[] uriSegment = photouri.split("/");
		String lastSegment = uriSegment[uriSegment.length-1];
		
		int pointIndex = lastSegment.indexOf(".");
		String fileName;
		if (pointIndex != -1) {
			fileName = lastSegment.substring(0, pointIndex);
		} else {
			fileName = "photo";
		}
		return fileName;
	}
}
