/*
 * Posts a forum reply made of the caller's "data" string, the app key and optional photos, then
 * reports either a confirmation message or an error. startRequest first decodes each photo path
 * with Util, compresses it to JPEG in memory and recycles the bitmap. Each stream is then added as
 * a multipart file field named "uploadfile", "uploadfile1", "uploadfile2" and so on. The request
 * uses a 30 second timeout, and the reply counts as success only when it contains "items".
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
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyAction extends BaseAction {
    private String mData = null;
    /**
     * Entry i holds the compressed bytes of photo i. The upload loop relies on this and looks up
     * file names by the same index in mPhotoUriArray.
     */
    private ArrayList<ByteArrayInputStream> mByteInputStreamArray = null;
    private ArrayList<String> mPhotoUriArray = null;

    public ReplyAction(Context context, Handler handler) {
        super(context, handler);
        mUrl = Util.getBBSUrl(mContext) + "api/xz_phone_api.php?action=reply";
    }

    @Override
    public void startRequest(JSONObject parameterJson) {
        try {
            mData = parameterJson.getString("data");
            // The value is expected to be a Java ArrayList<String> placed in the JSON object
            // as-is, not a parsed JSONArray. If the key is absent, get throws and the photo step
            // is skipped.
            mPhotoUriArray = (ArrayList<String>) parameterJson.get("photouriarray");
            if ( mPhotoUriArray != null ) {
                mByteInputStreamArray = new ArrayList<ByteArrayInputStream>();
                for (String photoUri : mPhotoUriArray) {
                    Bitmap bitmap = Util.decodeUploadFile(photoUri);
                    // 压缩
                    final ByteArrayOutputStream bitmapByteArrayOutputStream = Util.bitmapToByteArrayOutputStream(bitmap, Bitmap.CompressFormat.JPEG);
                    final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bitmapByteArrayOutputStream.toByteArray());
                    mByteInputStreamArray.add(byteInputStream);

                    // 释放bitmap
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("data", mData);
        ajaxParams.put("xzkey", mContext.getResources().getString(R.string.BBS_KEY));
        if ( mByteInputStreamArray != null ) {
            int i = 0;
            for (ByteArrayInputStream byteArrayInputStream : mByteInputStreamArray) {
                // Index 0 gets the field "uploadfile" and index 1 gets "uploadfile1". The file
                // name is the URI's last segment before its first dot plus ".jpg", so
                // "/sdcard/a/IMG_1.png" is sent as "IMG_1.jpg".
                ajaxParams.put("uploadfile" + (i > 0 ? i : ""), byteArrayInputStream, getFileName(mPhotoUriArray.get(i)) + ".jpg");
                i++;
            }
        }

        mHttpRequest = new FinalHttp();
        // The timeout is set before post so it applies to this upload.
        mHttpRequest.configTimeout(30000);
        mHttpRequest.post(mUrl, ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("items")) {
                        String msg = "回复成功";
                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("msg", msg);

                        loadFinished(resultMap);

                    } else if (jsonObject.has("error")) {
                        // The error text is encoded with the platform default charset and decoded
                        // as UTF-8 before it is passed to loadFailed.
                        String error = new String(jsonObject.getString("error").getBytes(), "utf-8");

                        loadFailed(error, null);
                    } else {
                        loadFailed(null, null);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // 响应不完整时提示表情限制
                    if (("" + jsonException).contains("End of input at character")) {
                        CustomToast.showText("目前只支持西子提供的表情");
                    }
                    loadFailed(null, null);
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                    loadFailed(null, null);
                }
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
                // Network failures use a fixed try-again-later message, while the parse paths pass
                // no message.
                loadFailed("网络异常，稍候再试", null);
            }
        });
    }

    /**
     * 得到文件名
     * 
     * @param uri file uri
     * @return String
     */
    private String getFileName(String uri) {
        String[] uriSegment = uri.split("/");
        String lastSegment = uriSegment[uriSegment.length - 1];
        // The name is cut at the first dot, so "a.b.jpg" gives "a", a name with no dot gives
        // "photo", and a name starting with a dot gives an empty string.
        int pointIndex = lastSegment.indexOf(".");
        if ( pointIndex != -1 ) {
            return lastSegment.substring(0, pointIndex);
        }
        return "photo";
    }
}
