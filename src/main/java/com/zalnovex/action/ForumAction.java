/*
 * Downloads the forum list as XML with a GET request and stores it locally. The response is
 * checked for a "resources" start tag, and only then is the whole text DES-encrypted with
 * Config.DES_KEY and written to the file named by Config.FORUMDS_NAME. Neither loadFinished nor
 * loadFailed is ever called, so callers see the result only through that file.
 */
package com.zalnovex.action;

import android.content.Context;
import android.os.Handler;

import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.Config;
import com.zalnovex.common.DesUtil;
import com.zalnovex.common.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ForumAction extends BaseAction {


	public ForumAction(Context context, Handler handler) {
		super(context, handler);
		mUrl = Util.getMobileUrl(mContext) + "server2/index.php?a=bbs&m=forum&f=forums";
	}

	@Override
	public void startRequest(JSONObject json) {
		
		mHttpRequest = new FinalHttp();
		mHttpRequest.get(mUrl, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				XmlPullParserFactory factory;
				try {
					factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);

					XmlPullParser forumsXRP = factory.newPullParser();
					// The text is turned into bytes in the platform default charset, while the
					// parser is told to read them as UTF-8.
					InputStream is = new ByteArrayInputStream(t.getBytes());
					forumsXRP.setInput(is, "UTF-8");
					int eventType = forumsXRP.getEventType();
					// The scan stops at the first "resources" tag, so the file is written at most
					// once. A reply without that tag leaves any existing file untouched.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							if (forumsXRP.getName().equals("resources")) {
								Util.writeFile(Config.FORUMDS_NAME, DesUtil.encryptDES(Config.DES_KEY, t), mContext);
								break;
							}
						}
						eventType = forumsXRP.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failed download only calls the base callback; nothing is saved and no result
				// is reported.
				super.onFailure(t, errorNo, strMsg);
			}
		});
		
	}

}
