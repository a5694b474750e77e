/* Stand-in for the share and sign-in service's social space platform. */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context, NAME);
	}

	/** Its user info has no id: the id is getDb().getUserId(). */
	@Override
	protected HashMap<String, Object> userInfo(String id, String name) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("nickname", name);
		return res;
	}
}
