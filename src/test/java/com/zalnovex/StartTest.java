package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.nordeto.R;
import com.zalnovex.activity.ActActivity;
import com.zalnovex.activity.BootActivity;
import com.zalnovex.activity.ForumActivity;
import com.zalnovex.activity.HomeActivity;
import com.zalnovex.activity.MoreActivity;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.activity.UserCenterActivity;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListViewAndMore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ForumTestCase {

	@Test
	public void launcherGoesThroughBootToTheTabsWithTheHomeFeed() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nordeto");
		assertEquals(BootActivity.class.getName(), launch.getComponent().getClassName());
		BootActivity boot = open(BootActivity.class, launch);
		waitFor(boot::isFinishing);
		RootTabActivity root = open(RootTabActivity.class, nextStarted(boot, RootTabActivity.class));
		TabHost tabs = root.findViewById(android.R.id.tabhost);

		HomeActivity home = (HomeActivity) root.getLocalActivityManager().getActivity("Home");
		ListView list = ((PullToRefreshListViewAndMore) home.findViewById(R.id.listview)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		String shown = texts(list).toString();
		assertTrue(shown, server.forum.topics.values().stream().anyMatch(t -> shown.contains(t.subject)));

		int[] buttons = { R.id.tabitem1, R.id.tabitem2, R.id.tabitem3, R.id.tabitem4 };
		Class<?>[] screens = { ForumActivity.class, ActActivity.class, UserCenterActivity.class, MoreActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			((RadioButton) root.findViewById(buttons[i])).setChecked(true);
			idle();
			Activity current = root.getLocalActivityManager().getCurrentActivity();
			assertEquals(screens[i], current.getClass());
		}
		assertEquals("More", tabs.getCurrentTabTag());
	}
}
