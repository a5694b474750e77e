/*
 * Drives the forum screens under Robolectric against the fake server held by the base class: the
 * forum list tab, a forum's three-tab screen (all threads, hot threads, moderators) and thread
 * search. The private helpers open a screen by tapping its list entry and launching the intent
 * that tap started. They also wait for a page load to finish and read rows back either as subjects
 * or as icon resource ids, so tests can compare whole lists. Tests that set Forum.pageSize do so
 * before opening a screen, because page counts such as 1/3 follow from it and the fake data. The
 * server's request log shows whether an action sent a request at all.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.AllThreadActivity;
import com.zalnovex.activity.BootActivity;
import com.zalnovex.activity.CreatePostActivity;
import com.zalnovex.activity.ForumActivity;
import com.zalnovex.activity.ForumManagerActivity;
import com.zalnovex.activity.HotThreadActivity;
import com.zalnovex.activity.PostActivity;
import com.zalnovex.activity.ThreadSearchActivity;
import com.zalnovex.activity.ThreadTabActivity;
import com.zalnovex.activity.UserInfoActivity;
import com.zalnovex.activity.UserLoginActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.entity.finaldb.HistoryTableEntity;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.widget.PageToolBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import forum.Forum;

public class ForumsTest extends ForumTestCase {

	/**
	 * The forum-list file written after the boot download; the first test polls for it to know the
	 * download has been stored.
	 */
	private static final File CACHE = new File(Config.DATA_PATH + "/data/com.nordeto/files/" + Config.FORUMDS_NAME);

	// ---- helpers

	private ForumActivity forumTab() {
		// Switches the root tab host to its first tab item and returns the activity it hosts.
		return tab(root(), R.id.tabitem1);
	}

	private static void click(ExpandableListView list, long packed) {
		// getFlatListPosition maps a packed group/child position to an index over all expanded
		// rows, while getChildAt counts only laid-out views, so the first visible position is
		// subtracted: flat 5 with first visible 2 clicks child 3.
		int pos = list.getFlatListPosition(packed);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
		// Click handlers post work to the main looper, so it is drained before the caller inspects
		// the list.
		idle();
	}

	private static void clickGroup(ExpandableListView list, int group) {
		click(list, ExpandableListView.getPackedPositionForGroup(group));
	}

	/** Taps a forum in the Forum tab and opens the forum screen that tap starts. */
	private ThreadTabActivity openForum(int group, int child) {
		ForumActivity forum = forumTab();
		ExpandableListView list = forum.findViewById(R.id.forums);
		// A child row enters the flattened list only once its group is expanded, so the group is
		// tapped before the child.
		clickGroup(list, group);
		click(list, ExpandableListView.getPackedPositionForChild(group, child));
		// The started intent is launched as a real activity so the test can look inside the forum
		// screen.
		return open(ThreadTabActivity.class, nextStarted(forum, ThreadTabActivity.class));
	}

	/** Waits until the list's refreshing header closes. */
	private static PageToolBar loaded(Activity a) {
		// The pull-to-refresh progress view is visible while a page request runs, so its leaving
		// VISIBLE means the new rows are in the adapter.
		View refreshing = a.findViewById(R.id.pull_to_refresh_progress);
		waitFor(() -> refreshing.getVisibility() != View.VISIBLE);
		// The toolbar is returned because callers next read its page text or press its buttons.
		return a.findViewById(R.id.pagetoolbar);
	}

	private static String page(PageToolBar bar) {
		// Reads the page label as current page over page count, e.g. "2/3".
		return ((TextView) bar.findViewById(R.id.textview1)).getText().toString();
	}

	/** Row subjects, or with an id given, the drawable each row shows there (0: cleared). */
	private static List<Object> rows(ListView list, int icon) {
		List<Object> out = new ArrayList<>();
		// Footer views are subtracted so only thread rows are read, and getView with a null
		// convertView inflates every row afresh, including rows that are off screen.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (icon == 0) {
				out.add(((TextView) row.findViewById(R.id.subject)).getText().toString());
			} else {
				Drawable d = ((ImageView) row.findViewById(icon)).getDrawable();
				// A missing drawable and a BitmapDrawable both map to 0; any other drawable maps
				// to the resource it was created from, so expected lists can mix R.drawable ids
				// and 0.
				out.add(d == null || d instanceof BitmapDrawable ? 0 : shadowOf(d).getCreatedFromResId());
			}
		}
		return out;
	}

	private static int subjectColor(ListView list, int row) {
		// Uses a laid-out child, so the row index counts visible rows and the row must be on
		// screen.
		return ((TextView) list.getChildAt(row).findViewById(R.id.subject)).getCurrentTextColor();
	}

	/** The favourite-forum star the screen adds to its page toolbar. */
	private static ImageView star(PageToolBar bar) {
		// Takes the first ImageView found directly in the toolbar; null comes back when there is
		// none.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageView) return (ImageView) bar.getChildAt(i);
		}
		return null;
	}

	private static int shown(ImageView v) {
		// The resource id tells the gray star from the gold one.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	// ---- ForumActivity

	@Test
	public void forumListComesFromTheDownloadedCacheWithTodaysCounts() {
		// Renaming board 12 on the server proves that the later list shows the downloaded data and
		// not the bundled forums.
		server.forum.boards.get(12).name = "灌水乐园";
		BootActivity boot = open(BootActivity.class, new Intent(app, BootActivity.class));
		// Waits both for the boot screen to close and for the cache file to exist, since the file
		// is written separately from the screen finishing.
		waitFor(() -> boot.isFinishing() && CACHE.exists());
		// Only one forum-list request may be sent during boot.
		assertEquals(1, server.requests.stream().filter(r -> r.toString().contains("f=forums")).count());

		ForumActivity forum = forumTab();
		// Today's post counts are stored in preferences after the list loads; waiting for them
		// keeps the count text from being read too early.
		waitFor(() -> prefs().contains(Config.TODAY_POST_NUM_KEY));
		ExpandableListView list = forum.findViewById(R.id.forums);
		clickGroup(list, 3);
		String shown = texts(list).toString();
		assertTrue(shown, shown.contains("灌水乐园, 今日帖:2"));
		assertTrue(shown, shown.contains("站务公告, 今日帖:0"));
	}

	@Test
	public void withoutACacheTheBundledForumsShow() {
		// No boot ran, so there is no cache file and the four bundled groups are shown.
		ExpandableListView list = forumTab().findViewById(R.id.forums);
		assertEquals("[我的收藏版块, 生活社区, 兴趣爱好, 站务综合]", texts(list).toString());
		clickGroup(list, 1);
		assertTrue(texts(list).toString().contains("城市生活, 今日帖:"));
	}

	@Test
	public void theFavouritesGroupShowsTheUsersForums() {
		login("alice", "alice123");
		ExpandableListView list = forumTab().findViewById(R.id.forums);
		String shown = texts(list).toString();
		// The favourites group must come first and be expanded with the user's two forums, each
		// with a single-digit count, before the next group.
		assertTrue(shown, shown.matches("\\[我的收藏版块, 城市生活, 今日帖:\\d, 摄影交流, 今日帖:\\d, 生活社区.*"));
	}

	@Test
	public void loggedOutTheFavouritesGroupOpensLogin() {
		ForumActivity forum = forumTab();
		ExpandableListView list = forum.findViewById(R.id.forums);
		clickGroup(list, 0);
		nextStarted(forum, UserLoginActivity.class);
		// Starting login must not also expand the empty group.
		assertFalse(list.isGroupExpanded(0));
	}

	@Test
	public void afterLogoutTheFavouritesGroupEmptiesAndOpensLogin() {
		login("alice", "alice123");
		ForumActivity forum = forumTab();
		ExpandableListView list = forum.findViewById(R.id.forums);
		// Logs out by writing login=false straight into the local user table, so the screen has to
		// check the login state again on the click.
		UserTableEntity user = UserTableEntity.checkLogin(app);
		user.setLogin(false);
		DataBaseUtil.getFinalDB(app).update(user, "uid=" + user.getUid());
		clickGroup(list, 0);
		nextStarted(forum, UserLoginActivity.class);
		assertEquals("[我的收藏版块, 生活社区, 兴趣爱好, 站务综合]", texts(list).toString());
	}

	@Test
	public void aForumOpensItsThreeTabsAndTheNewPostButton() {
		// Group 1, child 0 is the forum with fid 1 in the fake data, as the fid checks below
		// confirm.
		ThreadTabActivity tab = openForum(1, 0);
		assertEquals("城市生活", ((TextView) tab.findViewById(R.id.title)).getText().toString());
		LocalActivityManager tabs = tab.getLocalActivityManager();
		assertEquals(AllThreadActivity.class, tabs.getCurrentActivity().getClass());
		((RadioButton) tab.findViewById(R.id.tabitem1)).setChecked(true);
		idle();
		assertEquals(HotThreadActivity.class, tabs.getCurrentActivity().getClass());
		((RadioButton) tab.findViewById(R.id.tabitem2)).setChecked(true);
		idle();
		assertEquals(ForumManagerActivity.class, tabs.getCurrentActivity().getClass());
		// The moderators tab receives the forum id through its intent.
		assertEquals(1, tabs.getCurrentActivity().getIntent().getIntExtra("fid", 0));

		click(tab, "发帖");
		Intent post = nextStarted(tab, CreatePostActivity.class);
		assertEquals(1, post.getIntExtra("fid", 0));
		assertEquals("城市生活", post.getStringExtra("title"));
	}

	// ---- AllThreadActivity

	private AllThreadActivity allThreads(ThreadTabActivity tab) {
		// Tab children are looked up by the id the host registered them under.
		return (AllThreadActivity) tab.getLocalActivityManager().getActivity("AllThread");
	}

	@Test
	public void allThreadsPageForwardBackAndToAPage() {
		// Five threads at two per page gives 2 + 2 + 1, hence three pages.
		Forum.pageSize = 2;
		AllThreadActivity all = allThreads(openForum(1, 0));
		PageToolBar bar = loaded(all);
		ListView list = list(all);
		assertEquals("1/3", page(bar));
		assertEquals(List.of("城市生活版规（新人必读）", "地铁二号线什么时候通车"), rows(list, 0));

		bar.findViewById(R.id.nextbtn).performClick();
		loaded(all);
		assertEquals("2/3", page(bar));
		assertEquals(List.of("亲子手工课报名", "周六钱塘江徒步活动"), rows(list, 0));

		bar.findViewById(R.id.prevbtn).performClick();
		loaded(all);
		assertEquals("1/3", page(bar));

		// The page label opens a popup where a page number can be typed.
		bar.findViewById(R.id.pageview).performClick();
		View pop = bar.getPageWindow().getContentView();
		((EditText) pop.findViewById(R.id.pageText)).setText("3");
		pop.findViewById(R.id.topage).performClick();
		loaded(all);
		assertEquals("3/3", page(bar));
		assertEquals(List.of("周末西湖边散步拍到的晚霞"), rows(list, 0));
		// The jump is confirmed by the page parameter of the last request.
		assertEquals("3", server.requests.get(server.requests.size() - 1).param("page"));
	}

	@Test
	public void sortingByPostTimeSwitchesRowsAndKeepsTheIcons() {
		// Thread 111 gets top level 3 and thread 112 digest level 2, so rows with each kind of
		// icon can be checked.
		server.forum.topics.get(111L).topped = 3;
		server.forum.topics.get(112L).digest = 2;
		AllThreadActivity all = allThreads(openForum(1, 0));
		PageToolBar bar = loaded(all);
		ListView list = list(all);
		assertEquals(List.of("周六钱塘江徒步活动", "城市生活版规（新人必读）", "地铁二号线什么时候通车", "亲子手工课报名",
				"周末西湖边散步拍到的晚霞"), rows(list, 0));
		// Row icons in default order: the two topped threads first with their level icons, then an
		// unmarked row (0), the digest row and an upload row.
		List<Object> icons = List.of(R.drawable.ic_topped3, R.drawable.ic_topped1, 0, R.drawable.ic_digest2,
				R.drawable.ic_ifupload);
		assertEquals(icons, rows(list, R.id.icon));

		View sortBoard = all.findViewById(R.id.sortboard);
		// The last child of the toolbar is the sort button.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		assertEquals(View.VISIBLE, sortBoard.getVisibility());
		click(sortBoard, "按发帖时间");
		assertEquals(View.GONE, sortBoard.getVisibility());
		loaded(all);
		// Sorting by post time is sent as ordertype 1.
		assertEquals("1", server.requests.get(server.requests.size() - 1).param("ordertype"));
		assertEquals(List.of("周六钱塘江徒步活动", "城市生活版规（新人必读）", "亲子手工课报名", "地铁二号线什么时候通车",
				"周末西湖边散步拍到的晚霞"), rows(list, 0));
		// Topped rows keep their place, while the two middle rows swap, and each icon moves with
		// its thread.
		assertEquals(List.of(R.drawable.ic_topped3, R.drawable.ic_topped1, R.drawable.ic_digest2, 0,
				R.drawable.ic_ifupload), rows(list, R.id.icon));
		assertEquals("回：0", ((TextView) list.getChildAt(0).findViewById(R.id.replynum)).getText().toString());
	}

	@Test
	public void aThreadRowOpensThePostAndReadRowsAreDimmed() {
		HistoryTableEntity seen = new HistoryTableEntity(); // as PostActivity keeps a thread it showed
		seen.setTid(112);
		seen.setSubject("亲子手工课报名");
		HistoryTableEntity.save(app, seen);
		AllThreadActivity all = allThreads(openForum(1, 0));
		loaded(all);
		ListView list = list(all);
		// Thread 112 is at row 2 and shows the read colour because of the saved history; row 1 has
		// not been opened.
		assertEquals(0xff999999, subjectColor(list, 2));
		assertEquals(0xff333333, subjectColor(list, 1));
		// Row 1 holds thread 103; after the tap it turns grey at once while row 0 keeps the unread
		// colour.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		Intent post = nextStarted(all, PostActivity.class);
		assertEquals(103L, post.getLongExtra("tid", 0));
		assertEquals("地铁二号线什么时候通车", post.getStringExtra("subject"));
		assertEquals(0xff999999, subjectColor(list, 1));
		assertEquals(0xff333333, subjectColor(list, 0));
	}

	@Test
	public void theStarAddsAndRemovesTheForumWithATip() {
		login("alice", "alice123");
		// Group 1, child 1 is not among alice's favourites at first, which is why the star starts
		// gray.
		AllThreadActivity all = allThreads(openForum(1, 1));
		ImageView star = star(loaded(all));
		TextView tip = all.findViewById(R.id.tip);
		assertEquals(R.drawable.ic_star_gray, shown(star));
		star.performClick();
		waitFor(() -> shown(star) == R.drawable.ic_star_goldern);
		assertEquals("收藏成功", tip.getText().toString());
		// Two seconds of looper time let the tip's fade finish and hide it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(tip).getAnimations().get(0).hasEnded());
		assertEquals(View.GONE, tip.getVisibility());
		// The added forum is appended to the favourites string stored locally after alice's two
		// forums.
		assertEquals("1,城市生活;5,摄影交流;2,美食天地;", UserTableEntity.checkLogin(app).getFavorForums());
		star.performClick();
		waitFor(() -> shown(star) == R.drawable.ic_star_gray);
		assertEquals("取消收藏", tip.getText().toString());
		// After removal, the server keeps only forums 1 and 5 for account 1.
		assertEquals(List.of(1, 5), server.forum.accounts.get(1L).favorForums);
	}

	@Test
	public void loggedOutTheStarOpensLoginAndChecksAgainOnReturn() {
		ThreadTabActivity tab = openForum(1, 0);
		ImageView star = star(loaded(allThreads(tab)));
		// Logged out, the star starts login instead of sending a request.
		star.performClick();
		Intent intent = nextStarted(tab, UserLoginActivity.class);
		UserLoginActivity login = open(UserLoginActivity.class, intent);
		// Login happens in its own activity, so its result still has to be handed back to the tab
		// host.
		login(login, "alice", "alice123");
		// The host hands the result to the tab child that asked for it.
		ReflectionHelpers.callInstanceMethod(tab, "dispatchActivityResult",
				ClassParameter.from(String.class, "AllThread"), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, shadowOf(login).getResultCode()), ClassParameter.from(Intent.class, null),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		// Forum 1 is among alice's favourites, so the recheck after login turns the star gold.
		assertEquals(R.drawable.ic_star_goldern, shown(star));
	}

	@Test
	public void pagesOutOfRangeAndARefusedStarChangeNothing() {
		Forum.pageSize = 2;
		login("alice", "alice123");
		AllThreadActivity all = allThreads(openForum(1, 0));
		PageToolBar bar = loaded(all);
		int sent = server.requests.size();
		// On page 1, the previous button has no page to go to.
		bar.findViewById(R.id.prevbtn).performClick();
		bar.findViewById(R.id.pageview).performClick();
		View pop = bar.getPageWindow().getContentView();
		((EditText) pop.findViewById(R.id.pageText)).setText("4");
		pop.findViewById(R.id.topage).performClick();
		assertEquals("请输入3以下的页码", toast());
		assertEquals("1/3", page(bar));
		// Neither the previous button nor page 4 of 3 sent a request, and the page stays 1/3.
		assertEquals(sent, server.requests.size());

		// The next favourite-forum call is answered with a failure response.
		server.answerNext("setFavorForum", "{\"success\":0,\"msg\":\"接口密钥错误\"}");
		ImageView star = star(bar);
		star.performClick();
		// Waiting until the latest dialog closes means the refused request has been handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Forum 1 stays a favourite: the star stays gold, no tip animation runs and the stored
		// favourites are unchanged.
		assertEquals(R.drawable.ic_star_goldern, shown(star));
		assertTrue(shadowOf((View) all.findViewById(R.id.tip)).getAnimations().isEmpty());
		assertEquals("1,城市生活;5,摄影交流;", UserTableEntity.checkLogin(app).getFavorForums());
	}

	// ---- HotThreadActivity

	@Test
	public void hotThreadsPageAndTheStarRemovesAFavourite() {
		Forum.pageSize = 2;
		login("alice", "alice123");
		ThreadTabActivity tab = openForum(1, 0);
		((RadioButton) tab.findViewById(R.id.tabitem1)).setChecked(true);
		idle();
		HotThreadActivity hot = (HotThreadActivity) tab.getLocalActivityManager().getActivity("HotThread");
		PageToolBar bar = loaded(hot);
		// Hot order lists threads differently from the all-threads tab, with the same two-per-page
		// paging.
		assertEquals(List.of("城市生活版规（新人必读）", "周末西湖边散步拍到的晚霞"), rows(list(hot), 0));
		bar.findViewById(R.id.nextbtn).performClick();
		loaded(hot);
		assertEquals("2/3", page(bar));
		assertEquals(List.of("周六钱塘江徒步活动", "地铁二号线什么时候通车"), rows(list(hot), 0));

		ImageView star = star(bar);
		// Forum 1 is one of alice's favourites, so the hot tab's star starts gold.
		assertEquals(R.drawable.ic_star_goldern, shown(star));
		star.performClick();
		waitFor(() -> shown(star) == R.drawable.ic_star_gray);
		assertEquals("取消收藏", ((TextView) hot.findViewById(R.id.tip)).getText().toString());
		// Removing it leaves only forum 5 on the server.
		assertEquals(List.of(5), server.forum.accounts.get(1L).favorForums);
	}

	// ---- ForumManagerActivity

	@Test
	public void moderatorsListAndOpenTheirInfo() {
		ThreadTabActivity tab = openForum(1, 1);
		((RadioButton) tab.findViewById(R.id.tabitem2)).setChecked(true);
		idle();
		// The key is the id the host registered this tab under.
		ForumManagerActivity managers = (ForumManagerActivity) tab.getLocalActivityManager().getActivity("ForumManger");
		ListView list = list(managers);
		// The forum has two moderators; their rows are read once both are laid out.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("[carol, 版主卡罗, bob, 老鲍]", texts(list).toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The second row belongs to the moderator with uid 2.
		assertEquals(2L, nextStarted(managers, UserInfoActivity.class).getLongExtra("uid", 0));
	}

	// ---- ThreadSearchActivity

	private ThreadSearchActivity search(String keyword) {
		ForumActivity forum = forumTab();
		click(forum, "搜索");
		ThreadSearchActivity search = open(ThreadSearchActivity.class, nextStarted(forum, ThreadSearchActivity.class));
		EditText content = search.findViewById(R.id.content);
		content.requestFocus();
		// The field gets focus both on the view and in the activity shadow, so the activity's
		// getCurrentFocus returns the field.
		shadowOf(search).setCurrentFocus(content);
		content.setText(keyword);
		click(search, "搜索");
		return search;
	}

	@Test
	public void searchFindsMorePagesRestartsOnPullAndWantsAKeyword() {
		Forum.pageSize = 2;
		ThreadSearchActivity search = search("新");
		ListView list = list(search);
		// Three children: two results at two per page plus the "more" footer.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(List.of("客户端新版本发布说明", "新手相机怎么选"), rows(list, 0));
		list.getChildAt(2).performClick();
		// Loading more sends the count already shown (2) and removes the footer once the last
		// result arrives.
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals("2", server.requests.get(server.requests.size() - 1).param("count"));
		idle();
		assertEquals(List.of("客户端新版本发布说明", "新手相机怎么选", "城市生活版规（新人必读）"), rows(list, 0));

		// Pulling the list down starts the search over: count 0, two rows again and the footer
		// back.
		drag(search.findViewById(R.id.listview), 10, 1000);
		idle();
		waitFor(() -> list.getFooterViewsCount() == 1);
		assertEquals("0", server.requests.get(server.requests.size() - 1).param("count"));
		// The adapter count minus the one footer gives the two restarted rows.
		assertEquals(2, list.getAdapter().getCount() - 1);

		int sent = server.requests.size();
		((EditText) search.findViewById(R.id.content)).setText("");
		click(search, "搜索");
		// An empty keyword only shows a toast and sends nothing.
		assertEquals("搜索内容不能为空", toast());
		assertEquals(sent, server.requests.size());
	}

	@Test
	public void aSearchResultOpensThePost() {
		ThreadSearchActivity search = search("相机");
		ListView list = list(search);
		waitFor(() -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent post = nextStarted(search, PostActivity.class);
		// The single result for this keyword is thread 107.
		assertEquals(107L, post.getLongExtra("tid", 0));
		assertEquals("新手相机怎么选", post.getStringExtra("subject"));
	}
}
