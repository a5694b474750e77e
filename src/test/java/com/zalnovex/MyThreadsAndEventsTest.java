/*
 * Checks the user centre's my-threads, favourites and my-events lists and the events tab, each
 * against the subjects of the forum server's topics. fromUserCenter opens the user centre, taps a
 * labelled row and opens the screen that row started. shows asserts that every given tid's subject
 * appears among the list's texts, and opens taps a row and returns the tid of the post it starts.
 * Tests that need a login do it before fromUserCenter, so the lists load that user's own data.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.*;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import forum.Forum;

/** Issue 15: my threads, favourite threads, my events, the Act tab and the events of one type. */
@Config(qualifiers = "h1600dp") // a tall screen, so every row of these short lists is laid out
public class MyThreadsAndEventsTest extends ForumTestCase {

	/** The screen that the user centre's row with this label opens. */
	private static <T extends Activity> T fromUserCenter(String label, Class<T> screen) {
		// The user centre is opened with an empty Intent, so no extras are passed.
		UserCenterActivity center = open(UserCenterActivity.class, new Intent());
		click(center, label);
		return open(screen, nextStarted(center, screen));
	}

	private String shows(ListView l, long... tids) {
		String shown = texts(l).toString();
		// Each assertion carries the whole shown text as its message, so a missing subject is
		// visible in the failure.
		for (long tid : tids) assertTrue(shown, shown.contains(server.forum.topics.get(tid).subject));
		return shown;
	}

	/** Taps a row and returns the tid of the thread it opens. */
	private static long opens(Activity from, ListView l, int position) {
		// Passes the row's view, with its position as both the position and the id.
		l.performItemClick(l.getChildAt(position), position, position);
		Intent post = nextStarted(from, PostActivity.class);
		assertTrue(post.hasExtra("subject"));
		return post.getLongExtra("tid", 0);
	}

	@Test
	public void mySubjectsArePagedAndARowOpensItsThread() {
		login("alice", "alice123");
		// Two per page puts 108 and 112 on the first page and 102 and 105 on the second.
		Forum.pageSize = 2;
		MyThreadTabActivity tabs = fromUserCenter("我的帖子", MyThreadTabActivity.class);
		// The my-subjects list runs as a child activity of the tab host and is fetched by its id.
		Activity mine = tabs.getLocalActivityManager().getActivity("MySubject");
		ListView l = loadedList(mine);
		// shows with no tids only returns the text, which is checked not to hold 102 yet.
		assertFalse(shows(l, 108, 112), shows(l).contains(server.forum.topics.get(102L).subject));
		mine.findViewById(R.id.nextbtn).performClick();
		waitFor(() -> texts(l).toString().contains(server.forum.topics.get(102L).subject));
		shows(l, 102, 105);
		assertEquals(102, opens(mine, l, 0));
	}

	@Test
	public void myRepliesTabListsThreadsIRepliedTo() {
		login("alice", "alice123");
		MyThreadTabActivity tabs = fromUserCenter("我的帖子", MyThreadTabActivity.class);
		// Switching to the second tab makes MyReplyActivity the current activity.
		tabs.findViewById(R.id.tabitem1).performClick();
		idle();
		Activity replies = tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(replies instanceof MyReplyActivity);
		ListView l = loadedList(replies);
		shows(l, 104, 110, 102, 107, 101);
		assertEquals(104, opens(replies, l, 0));
	}

	@Test
	public void favouriteThreadsListMyFavourites() {
		login("alice", "alice123");
		FavorThreadActivity favs = fromUserCenter("我的收藏", FavorThreadActivity.class);
		ListView l = loadedList(favs);
		assertEquals(2, l.getAdapter().getCount());
		shows(l, 104, 102);
		assertEquals(102, opens(favs, l, 1));
	}

	@Test
	public void myEventsListTheEventsIJoinedOrStarted() {
		login("alice", "alice123");
		MyActActivity mine = fromUserCenter("我的活动", MyActActivity.class);
		ListView l = loadedList(mine);
		// Three rows, newest event first, so row 0 opens 113.
		assertEquals(3, l.getAdapter().getCount());
		shows(l, 113, 112, 111);
		assertEquals(113, opens(mine, l, 0));
	}

	@Test
	public void favouritesAndMyEventsCloseWhenLoggedOut() {
		assertTrue(open(FavorThreadActivity.class, new Intent(app, FavorThreadActivity.class)).isFinishing());
		assertTrue(open(MyActActivity.class, new Intent(app, MyActActivity.class)).isFinishing());
		idle();
		// (?s) lets the dots in the pattern cross line breaks in the printed request list, proving
		// that screens which closed at once sent no favourites or my-events request.
		assertFalse(server.requests.toString(), server.requests.toString().matches("(?s).*f=(favorthread|myactivity).*"));
	}

	@Test
	public void actTabShowsLatestEventsAndCountsThatMatchTheListsTheyOpen() {
		ActActivity act = tab(root(), R.id.tabitem2);
		ListView l = loadedList(act);
		List<String> shown = texts(l);
		// Row 0 is the heading, so the first event is row 1, and the category table sits below the
		// three events at row 4.
		assertEquals("最新活动", shown.get(0));
		shows(l, 113, 112, 111);
		assertTrue(shown.toString(), shown.containsAll(List.of("运动(1)", "户外(1)", "亲子(1)", "美食(1)", "交流(0)")));
		assertEquals(113, opens(act, l, 1));

		// The table's first cell opens the list for type 5, with its title.
		l.getChildAt(4).findViewById(R.id.table_text1).performClick();
		Intent sport = nextStarted(act, ActivityListActivity.class);
		assertEquals("5 运动", sport.getStringExtra("typeid") + " " + sport.getStringExtra("title"));

		Object before = l.getAdapter();
		// Pulling down reloads into a new adapter, where the same cell positions still map to
		// types, with the fourth giving type 1.
		drag((View) l.getParent(), 10, 900);
		waitFor(() -> l.getAdapter() != before && l.getChildCount() > 4);
		l.getChildAt(4).findViewById(R.id.table_text4).performClick();
		assertEquals("1", nextStarted(act, ActivityListActivity.class).getStringExtra("typeid"));
	}

	@Test
	public void actTabWithTwoEventsEndsOnTheCategoryTable() {
		// Removing two events leaves two, so the category table moves up to row 3; tapping that
		// row itself starts nothing, only its cells do.
		server.forum.events.removeIf(e -> e.tid == 111 || e.tid == 106);
		ActActivity act = tab(root(), R.id.tabitem2);
		ListView l = loadedList(act);
		shows(l, 113, 112);
		l.performItemClick(l.getChildAt(3), 3, 3);
		assertNull(shadowOf(act).getNextStartedActivity());
		l.getChildAt(3).findViewById(R.id.table_text1).performClick();
		nextStarted(act, ActivityListActivity.class);
	}

	@Test
	public void activityListShowsTheEventsOfTheTappedType() {
		ActActivity act = tab(root(), R.id.tabitem2);
		loadedList(act).getChildAt(4).findViewById(R.id.table_text4).performClick();
		// The fourth category cell opens its type's list, titled with the type and holding the
		// single event 112.
		ActivityListActivity family = open(ActivityListActivity.class, nextStarted(act, ActivityListActivity.class));
		assertEquals("亲子", ((TextView) family.findViewById(R.id.title)).getText().toString());
		ListView l = loadedList(family);
		assertEquals(1, l.getAdapter().getCount());
		shows(l, 112);
		assertEquals(112, opens(family, l, 0));
	}
}
