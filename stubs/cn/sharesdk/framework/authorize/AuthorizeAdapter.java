/* Stand-in for the share and sign-in service's hook into its authorization page. */
package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {

	private TitleLayout titleLayout;

	/**
	 * Opens the authorization page: builds the adapter named by the application meta-data
	 * "AuthorizeAdapter", if any, on the page's title bar and calls its onCreate().
	 */
	public static void showPage(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			String name = metaData == null ? null : metaData.getString("AuthorizeAdapter");
			if (name == null) {
				return;
			}
			AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(name).newInstance();
			// No page appears here, since this title bar is never put on screen, unlike ShareSDK's
			// authorization page.
			adapter.titleLayout = new TitleLayout(context);
			adapter.onCreate();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void onCreate() {
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}
}
