/*
 * Stand-in for the share and sign-in service's platform. It sends nothing: sign-in finds an account
 * only when a test has set one with setTestAccount, and otherwise answers onError.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public abstract class Platform {

	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_USER_INFOR = 8;

	private static final HashMap<String, String[]> testAccounts = new HashMap<String, String[]>();

	private final Context context;
	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.context = context;
		this.name = name;
		db = new PlatformDb(context, name);
	}

	/** The account the platform's sign-in finds; a null id removes it. */
	public static void setTestAccount(String platformName, String id, String name) {
		testAccounts.put(platformName, new String[] { id, name });
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.getUserId() != null;
	}

	public void removeAccount() {
		db.setUserId(null);
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The account argument is ignored and nothing is requested here: the info comes only from
	 * setTestAccount, whereas ShareSDK's showUser asks the platform for the user's profile after
	 * sign-in.
	 */
	public void showUser(String account) {
		signIn(ACTION_USER_INFOR);
	}

	/** The user's info map the platform answers for the signed-in account. */
	protected HashMap<String, Object> userInfo(String id, String name) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", id);
		res.put("name", name);
		return res;
	}

	private void signIn(final int action) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!isValid()) {
					AuthorizeAdapter.showPage(context);
				}
				String[] account = testAccounts.get(name);
				if (account == null || account[0] == null) {
					if (listener != null) {
						listener.onError(Platform.this, action, new Throwable("no account for " + name));
					}
					return;
				}
				db.setUserId(account[0]);
				if (listener != null) {
					listener.onComplete(Platform.this, action, userInfo(account[0], account[1]));
				}
			}
		});
	}

	public static class ShareParams {

		private String text;
		private String title;
		private String url;
		private Bitmap imageData;
		private int shareType;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public Bitmap getImageData() {
			return imageData;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}

		public int getShareType() {
			return shareType;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
