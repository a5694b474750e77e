/*
 * Checks the launch path that Start prints. The Home feed must show a topic subject from the
 * server's forum, and each tab button must open its expected activity class.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalnovex.activity.ActActivity;
import com.zalnovex.activity.ForumActivity;
import com.zalnovex.activity.HomeActivity;
import com.zalnovex.activity.MoreActivity;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.activity.UserCenterActivity;

import org.junit.Test;

public class StartTest extends ForumTestCase {

	@Test
	public void launcherGoesThroughBootToTheTabsWithTheHomeFeed() {
		RootTabActivity root = Start.launch();
		ListView list = Start.homeFeed(root);
		String shown = texts(list).toString();
		// Passes if any seeded subject appears among the list's texts; the failure message shows
		// what was on screen.
		assertTrue(shown, server.forum.topics.values().stream().anyMatch(t -> shown.contains(t.subject)));

		Class<?>[] screens = { HomeActivity.class, ForumActivity.class, ActActivity.class, UserCenterActivity.class,
				MoreActivity.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], tab(root, Start.TAB_BUTTONS[i]).getClass());
		}
	}
}
