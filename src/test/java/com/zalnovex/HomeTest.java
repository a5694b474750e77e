/*
 * Exercises the home tab of the root tab host against the fake server. Its list starts with three
 * rows (focus-image gallery, headline, recommend item), then pushed threads and a footer for more.
 * openHome stores the root, the home activity, the pull-to-refresh wrapper and its inner ListView
 * in fields that every other helper reads, so each test calls it first. row scrolls a position
 * into view and runs one frame so getChildAt can reach it; tap, refresh and subjectColor all go
 * through it. last picks the newest request with a given f value, so tests can tell which feed
 * variant was requested.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.BrowserActivity;
import com.zalnovex.activity.CreatePostActivity;
import com.zalnovex.activity.HomeActivity;
import com.zalnovex.activity.MoreActivity;
import com.zalnovex.activity.PostActivity;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.entity.HomeFocusImageEntity;
import com.zalnovex.entity.HomePushdataEntity;
import com.zalnovex.widget.FocusImageLayout;
import com.zalnovex.widget.PageGallery;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListViewAndMore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import forum.Forum;
import forum.ForumServer.Request;

public class HomeTest extends ForumTestCase {

	/**
	 * Subject colours for an unread row in the day skin and for a row already opened.
	 */
	private static final int DAY_TEXT = 0xff333333, READ_TEXT = 0xff999999;

	private RootTabActivity root;
	private HomeActivity home;
	private PullToRefreshListViewAndMore pull;
	private ListView list;

	private void openHome() {
		root = root();
		home = (HomeActivity) root.getLocalActivityManager().getActivity("Home");
		pull = home.findViewById(R.id.listview);
		list = pull.getRefreshableView();
		// A set adapter marks the end of the first feed load.
		waitFor(() -> list.getAdapter() != null);
	}

	/** Pulls the list down from its top. */
	private void refresh() {
		// Scrolls to position 0 first so the list is at its top before the drag.
		row(0);
		drag(pull, 10, 300);
	}

	/** The shown row at a list position, scrolled into view. */
	private View row(int position) {
		list.setSelection(position);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // one frame lays the list out
		// Converts the position to a child index: position 15 with first visible 12 gives child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private int subjectColor(int position) {
		return ((TextView) row(position).findViewById(R.id.subject)).getCurrentTextColor();
	}

	/** The list's footer: "more" or "loading". */
	private View footer() {
		// Requires exactly one footer, so calling this after the last page has loaded fails the
		// test.
		assertEquals(1, list.getFooterViewsCount());
		// The footer is the adapter's last item, and a freshly built view shows its current state.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private void tap(int position) {
		list.performItemClick(row(position), position, position);
	}

	private Request last(String f) {
		// Loops over a copy, so requests added by background loads during the scan are not part of
		// the loop.
		List<Request> all = new ArrayList<>(server.requests);
		Request found = null;
		for (Request r : all) {
			// Every match overwrites the previous one, so the newest wins; null is returned when
			// none matched.
			if (f.equals(r.query.get("f"))) found = r;
		}
		return found;
	}

	private List<String> pushRow(Forum.Topic t) {
		Forum f = server.forum;
		// Expected texts of a push row in display order: subject, board name, first post's author,
		// first post's date.
		return List.of(t.subject, f.boards.get(t.fid).name, f.accounts.get(t.first().uid).username, t.first().date);
	}

	@Test
	public void feedShowsHeadlineRecommendAndPushRowsNewestFirst() {
		openHome();
		assertEquals(2 + 1 + Forum.pageSize + 1, list.getAdapter().getCount()); // headers, 10 rows, footer
		assertEquals("[客户端新版本发布说明]", texts(row(1)).toString());
		assertEquals("[自制东坡肉教程, 五花肉切块，黄酒慢炖两小时。]", texts(row(2)).toString());
		// Push rows start at position 3, newest first: 108, then 110.
		assertEquals(pushRow(server.forum.topics.get(108L)), texts(row(3)));
		assertEquals(pushRow(server.forum.topics.get(110L)), texts(row(4)));
		assertEquals(108L, ((HomePushdataEntity) list.getItemAtPosition(3)).getTid());

		// The headline row opens thread 109 and the recommend row opens thread 105.
		tap(1);
		Intent post = nextStarted(home, PostActivity.class);
		assertEquals(109L, post.getLongExtra("tid", 0));
		assertEquals("客户端新版本发布说明", post.getStringExtra("subject"));
		tap(2);
		assertEquals(105L, nextStarted(home, PostActivity.class).getLongExtra("tid", 0));

		server.forum.recommend.tid = 0; // a recommend item without a thread opens its URL
		Object before = list.getAdapter();
		refresh();
		// A new adapter instance means the reload has finished.
		waitFor(() -> list.getAdapter() != before);
		tap(2);
		assertEquals(server.forum.recommend.url, nextStarted(home, BrowserActivity.class).getStringExtra("toBrowserUrl"));
	}

	@Test
	public void focusImagesSlideByThemselvesAndOpenTheThreadOrTheBrowser() {
		openHome();
		FocusImageLayout focus = (FocusImageLayout) row(0);
		PageGallery gallery = (PageGallery) focus.getChildAt(0);
		RadioGroup dots = (RadioGroup) focus.getChildAt(1);
		// Two focus images give two dots.
		assertEquals(2, dots.getChildCount());
		int first = gallery.getSelectedItemPosition();
		assertEquals("西湖晚霞", texts(gallery.getSelectedView()).get(0));
		assertEquals("西湖晚霞", ((HomeFocusImageEntity) gallery.getSelectedItem()).getSubject());

		waitFor(() -> { // a second at a time, as the timer counts
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return gallery.getSelectedItemPosition() != first;
		});
		// The timer moves the gallery exactly one image forward and checks the matching dot.
		assertEquals(first + 1, gallery.getSelectedItemPosition());
		assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());

		// The second image opens the browser and the first opens thread 102.
		gallery.performItemClick(gallery.getSelectedView(), first + 1, first + 1);
		assertEquals("http://m.forum.example/event.html",
				nextStarted(home, BrowserActivity.class).getStringExtra("toBrowserUrl"));
		gallery.performItemClick(null, first, first);
		Intent post = nextStarted(home, PostActivity.class);
		assertEquals(102L, post.getLongExtra("tid", 0));
		assertEquals("西湖晚霞", post.getStringExtra("subject"));
	}

	/** The focus images' timer threads now running. */
	private static long timers() {
		// Counts live threads named WorkThread.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("WorkThread")).count();
	}

	/** The reloaded feed may have no focus images; the replaced focus row's timer ends with it. */
	@Test
	public void pullingDownReloadsTheFeed() {
		openHome();
		// Lays out the focus row before the thread count is taken.
		row(0);
		long timers = timers();
		// Headline 101 and no focus images make the reloaded feed clearly different.
		server.forum.headline = 101;
		server.forum.focus.clear();
		int before = server.requests.size();
		refresh();
		TextView header = home.findViewById(R.id.pull_to_refresh_text);
		// While the reload runs, the header shows the loading text, and it goes back to the idle
		// text afterwards.
		assertEquals("正在加载…", header.getText().toString());
		waitFor(() -> texts(row(1)).contains("城市生活版规（新人必读）"));
		assertEquals("下拉刷新", header.getText().toString());
		assertTrue(server.requests.size() > before);
		// The new focus row has an empty gallery.
		assertEquals(0, ((PageGallery) ((FocusImageLayout) row(0)).getChildAt(0)).getCount());
		waitFor(() -> timers() == timers);
	}

	@Test
	public void theFooterLoadsMorePagesUntilThereIsNoMore() {
		// Thirteen pushed threads at five per page: the first load shows 5, and the footer loads
		// at counts 5 and 10.
		Forum.pageSize = 5;
		openHome();
		for (int shown = 5; shown < 13; shown += 5) {
			int count = list.getAdapter().getCount();
			footer().performClick();
			assertEquals("[正在加载…]", texts(footer()).toString());
			waitFor(() -> list.getAdapter().getCount() != count);
			// Each request for more sends the number of rows already shown.
			assertEquals(String.valueOf(shown), last("newhomemore").params.get("count"));
		}
		assertEquals(0, list.getFooterViewsCount());
		// Three top rows plus 13 threads, with the footer gone; row 15 is the oldest, thread 101.
		assertEquals(3 + 13, list.getAdapter().getCount());
		assertEquals(pushRow(server.forum.topics.get(101L)), texts(row(15)));
	}

	@Test
	public void anOpenedRowIsShownAsReadAndStaysReadOnReload() {
		openHome();
		assertEquals(DAY_TEXT, subjectColor(4));
		tap(4);
		Intent post = nextStarted(home, PostActivity.class);
		assertEquals(110L, post.getLongExtra("tid", 0));
		assertEquals("今天你吃了吗", post.getStringExtra("subject"));
		// The tapped row turns to the read colour at once.
		assertEquals(READ_TEXT, subjectColor(4));

		open(PostActivity.class, post);
		Object before = list.getAdapter();
		refresh();
		waitFor(() -> list.getAdapter() != before);
		// After the post is shown and the feed reloads, thread 110 is still read and row 3 is not.
		assertEquals(READ_TEXT, subjectColor(4));
		assertEquals(DAY_TEXT, subjectColor(3));
	}

	@Test
	public void sortingByHotOrTimeReloadsTheMatchingFeedAndLabels() {
		openHome();
		// The first load uses the time feed, not the hot one.
		assertTrue(last("newhome") != null && last("newhomehot") == null);
		Button sortButton = home.findViewById(R.id.sortbtn);
		View board = home.findViewById(R.id.sortboard);

		sortButton.performClick();
		assertTrue(board.isShown());
		Object before = list.getAdapter();
		home.findViewById(R.id.sort_hot).performClick();
		assertFalse(board.isShown());
		waitFor(() -> list.getAdapter() != before);
		assertEquals("列表排序已更新", toast());
		assertEquals("按热度", sortButton.getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ic_hot).getVisibility());
		assertTrue(last("newhomehot") != null);
		// Hot rows show the read count where time rows show the date.
		assertEquals("[客户端新版本发布说明, 站务公告, carol, 阅：410]", texts(row(3)).toString());
		footer().performClick();
		// Loading more in hot order asks for the hot variant.
		waitFor(() -> last("newhomemorehot") != null);

		sortButton.performClick();
		Object hot = list.getAdapter();
		home.findViewById(R.id.sort_time).performClick();
		waitFor(() -> list.getAdapter() != hot);
		assertEquals("按时间", sortButton.getText().toString());
		assertEquals(pushRow(server.forum.topics.get(108L)), texts(row(3)));
	}

	@Test
	public void quickPostButtonsOpenCreatePostForTheirForum() {
		openHome();
		View board = home.findViewById(R.id.forumboard);
		int[] buttons = { R.id.btnitem1, R.id.btnitem2, R.id.btnitem3, R.id.btnitem4, R.id.btnitem5, R.id.btnitem6 };
		for (int id : buttons) {
			click(home, "发帖");
			assertTrue(board.isShown());
			Button button = home.findViewById(id);
			button.performClick();
			Intent create = nextStarted(home, CreatePostActivity.class);
			int fid = create.getIntExtra("fid", -1);
			// Each button's tag holds its forum id, which the intent carries along with that
			// board's name as title.
			assertEquals(Integer.parseInt(button.getTag().toString()), fid);
			assertEquals(server.forum.boards.get(fid).name, create.getStringExtra("title"));
			assertFalse(board.isShown());
		}
	}

	@Test
	public void coloursFollowTheSkinSetOnTheMoreTab() {
		openHome();
		RadioButton homeTab = root.findViewById(R.id.tabitem0), moreTab = root.findViewById(R.id.tabitem4);
		TextView header = home.findViewById(R.id.pull_to_refresh_text);
		Button forum1 = home.findViewById(R.id.btnitem1);
		// Each turn toggles the skin on the More tab: the first gives night colours, the second
		// brings day colours back.
		int[][] expected = { { 0xff0e121a, 0xffdbdbc8 }, { 0xffeaeff0, DAY_TEXT } }; // night, then day again
		for (int[] colours : expected) {
			moreTab.setChecked(true);
			idle();
			MoreActivity more = (MoreActivity) root.getLocalActivityManager().getCurrentActivity();
			more.findViewById(R.id.slidingToggleButton).performClick();
			homeTab.setChecked(true);
			idle();
			// Background, header text, quick-post buttons and row subjects all change with the
			// skin.
			assertEquals(colours[0], ((ColorDrawable) pull.getBackground()).getColor());
			assertEquals(colours[1], header.getCurrentTextColor());
			assertEquals(colours[1], forum1.getCurrentTextColor());
			assertEquals(colours[1], subjectColor(3));
		}
	}

	@Test
	public void failedLoadsEndTheRefreshAndLeaveTheFooterToTryAgain() {
		openHome();
		// The next request for more gets a body that is not JSON.
		server.answerNext("newhomemore", "not json");
		int count = list.getAdapter().getCount();
		footer().performClick();
		waitFor(() -> texts(footer()).contains("点击加载更多"));
		// The failed load adds no rows, puts the footer back to its "more" text, and a second tap
		// then succeeds.
		assertEquals(count, list.getAdapter().getCount());
		footer().performClick();
		waitFor(() -> list.getAdapter().getCount() > count);

		Object before = list.getAdapter();
		// A failed refresh brings the header back to its idle text and keeps the same adapter.
		server.answerNext("f=newhome", "not json");
		refresh();
		TextView header = home.findViewById(R.id.pull_to_refresh_text);
		waitFor(() -> header.getText().toString().equals("下拉刷新"));
		assertTrue(list.getAdapter() == before);
	}
}
