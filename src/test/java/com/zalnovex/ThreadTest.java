/*
 * Exercises the thread screens against the forum server from ForumTestCase. PostActivity loads a
 * read.php page into its WebView once the postinit answer has filled the page strip.
 * ImageBrowserActivity fetches and saves an attachment, and BrowserActivity navigates plain URLs.
 * Nothing really loads pages here, so the tests drive the WebView by hand: progress plays the
 * chrome client's full-progress callback, pushEntryToHistory records finished loads, and clearing
 * the shadow's lastUrl makes a reload of the same URL visible. touch builds multi-pointer
 * MotionEvents for the pinch gesture.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.nordeto.R;
import com.zalnovex.activity.BrowserActivity;
import com.zalnovex.activity.ImageBrowserActivity;
import com.zalnovex.activity.PostActivity;
import com.zalnovex.activity.ReplyActivity;
import com.zalnovex.activity.UserInfoActivity;
import com.zalnovex.activity.UserLoginActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.SkinSettingManager;
import com.zalnovex.entity.finaldb.HistoryTableEntity;
import com.zalnovex.widget.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import forum.Forum;
import forum.ForumServer;

/** Reading a thread: PostActivity, ImageBrowserActivity and BrowserActivity on the forum stand-in. */
public class ThreadTest extends ForumTestCase {

	/**
	 * Base URL of the server's forum; the expected page URLs are built on it.
	 */
	static final String BBS = "http://bbs.forum.example/";

	/** The Intent a Home or forum row builds. */
	Intent thread(long tid) {
		// The subject is read from the server's topic, so a tid missing from topics throws here.
		return new Intent(app, PostActivity.class).putExtra("tid", tid).putExtra("subject",
				server.forum.topics.get(tid).subject);
	}

	/** Opens a thread and waits for PostInitAction's answer to fill the page strip. */
	PostActivity post(long tid) {
		return inited(open(PostActivity.class, thread(tid)));
	}

	static PostActivity inited(PostActivity a) {
		LinearLayout strip = a.findViewById(R.id.linearlayout);
		// The strip gets one child per page once init answers; an empty strip means the answer has
		// not arrived yet.
		waitFor(() -> strip.getChildCount() > 0);
		return a;
	}

	BrowserActivity browser(String url) {
		return open(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra("toBrowserUrl", url));
	}

	static String loaded(Activity a) {
		// The last URL passed to the WebView's load call, or null before any load.
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/** The host's part: the page got far enough. */
	static void progress(Activity a) {
		// Calls the registered WebChromeClient directly with 100; the activity's toolbar buttons
		// only appear after this callback.
		shadowOf(web(a)).getWebChromeClient().onProgressChanged(web(a), 100);
	}

	/** Drags on the pull-to-refresh view: dy > 0 pulls down, dy < 0 pulls up. */
	static void pull(Activity a, int dy) {
		View v = a.findViewById(R.id.webview);
		// The start and end y differ by exactly dy, both measured from the view's vertical center.
		drag(v, v.getHeight() / 2f, v.getHeight() / 2f + dy);
	}

	@Test
	public void readsTheThreadPageAfterInit() {
		PostActivity a = post(102);
		// A freshly opened thread asks for page 1 in ascending order.
		assertEquals(BBS + "read.php?tid=102&mobile=1&client=1&page=1&ordertype=asc&toread=1", loaded(a));
		assertTrue(server.requests.stream().anyMatch(r -> r.url.contains("f=postinit") && "102".equals(r.param("tid"))));
		LinearLayout strip = a.findViewById(R.id.linearlayout);
		assertEquals(1, strip.getChildCount());
		// The favourite button stays hidden until the page reports full progress.
		assertEquals(View.GONE, a.findViewById(R.id.favorbtn).getVisibility());
		progress(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.favorbtn).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.reply).getVisibility());
	}

	@Test
	public void pageStripPullDownReloadsAndPullUpGoesToTheNextPage() {
		Forum.pageSize = 1; // thread 102's three posts make three pages
		PostActivity a = post(102);
		LinearLayout strip = a.findViewById(R.id.linearlayout);
		assertEquals(3, strip.getChildCount());
		// The page button shows the relative panel that holds the strip.
		a.findViewById(R.id.page).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.relative).getVisibility());
		// Strip children are pages in order from 1, so child 1 is page 2.
		strip.getChildAt(1).performClick();
		assertTrue(loaded(a), loaded(a).contains("&page=2&"));
		progress(a);
		// Clearing the recorded URL makes the reload visible. Otherwise page 2 would still be the
		// last URL and the check below would pass without any load.
		ReflectionHelpers.setField(shadowOf(web(a)), "lastUrl", null);
		// A pull down reloads the current page instead of moving back.
		pull(a, 400);
		assertTrue(loaded(a), loaded(a).contains("&page=2&"));
		progress(a);
		// A pull up moves one page forward.
		pull(a, -400);
		assertTrue(loaded(a), loaded(a).contains("&page=3&"));
		// The current page's strip entry turns white and the others black.
		assertEquals(Color.WHITE, ((TextView) strip.getChildAt(2)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) strip.getChildAt(1)).getCurrentTextColor());
		// the last page: pulling up loads nothing more
		progress(a);
		pull(a, -400);
		assertTrue(loaded(a), loaded(a).contains("&page=3&"));
	}

	@Test
	public void orderSwitchReloadsTheSamePageDescendingOrAscending() {
		PostActivity a = post(102);
		((RadioButton) a.findViewById(R.id.item1)).performClick();
		assertEquals(BBS + "read.php?tid=102&mobile=1&client=1&page=1&ordertype=desc&toread=1", loaded(a));
		((RadioButton) a.findViewById(R.id.item0)).performClick();
		assertTrue(loaded(a).endsWith("&ordertype=asc&toread=1"));
	}

	@Test
	public void favouriteAndUnfavouriteTheThreadOrLogInFirst() {
		PostActivity out = post(103);
		progress(out);
		// While logged out, the favourite click opens login instead of sending a request.
		out.findViewById(R.id.favorbtn).performClick();
		nextStarted(out, UserLoginActivity.class);

		// alice is user 1, the id the favoredBy checks below look for.
		login("alice", "alice123");
		PostActivity a = post(103);
		progress(a);
		a.findViewById(R.id.favorbtn).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		// The server's state confirms the toggle: uid 1 is now in the topic's favoredBy set.
		assertTrue(server.forum.topics.get(103L).favoredBy.contains(1L));
		// A second click on the same button removes the favourite again.
		a.findViewById(R.id.favorbtn).performClick();
		waitFor(() -> "已取消收藏".equals(toast()));
		assertFalse(server.forum.topics.get(103L).favoredBy.contains(1L));
	}

	@Test
	public void goodAndUngoodTheThread() {
		login("alice", "alice123");
		PostActivity a = post(103);
		progress(a);
		// The good button toggles the same way, checked against the topic's goodBy set.
		a.findViewById(R.id.good).performClick();
		waitFor(() -> "顶成功".equals(toast()));
		assertTrue(server.forum.topics.get(103L).goodBy.contains(1L));
		a.findViewById(R.id.good).performClick();
		waitFor(() -> "已取消顶".equals(toast()));
		assertFalse(server.forum.topics.get(103L).goodBy.contains(1L));
	}

	@Test
	public void sharesToWeiboWechatAndMomentsWithTheCallbackContent() {
		PostActivity a = post(102);
		String subject = server.forum.topics.get(102L).subject, url = BBS + "thread-102-1-1.html";
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.share).performClick();
			// The share dialog lists Weibo at 0, Wechat at 1 and Moments at 2, as the asserts
			// below check.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			// OnekeyShare.lastShared holds the params of the last share call and is read straight
			// after the click.
			Platform.ShareParams p = OnekeyShare.lastShared;
			if (i == 0) {
				assertEquals(SinaWeibo.NAME, OnekeyShare.lastSharedPlatform);
				// Weibo gets subject and link joined into one text with no separator.
				assertEquals(subject + url, p.getText());
				continue;
			}
			assertEquals(i == 1 ? Wechat.NAME : WechatMoments.NAME, OnekeyShare.lastSharedPlatform);
			assertEquals(subject, p.getTitle());
			assertEquals(url, p.getText());
			assertEquals(url, p.getUrl());
			// Both Wechat targets carry image bytes and share as a webpage.
			assertNotNull(p.getImageData());
			assertEquals(Platform.SHARE_WEBPAGE, p.getShareType());
		}
	}

	@Test
	public void replyOrQuoteOpensReplyAndAfterAReplyTheNewLastPageLoads() throws IOException {
		Forum.pageSize = 2; // thread 101's two posts fill page 1, so the reply opens page 2
		login("bob", "bob12345");
		// Built with a controller rather than open, so the test can pause and resume PostActivity
		// around the reply.
		ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, thread(101)).setup();
		PostActivity a = inited(c.get());
		List<String> links = links(loaded(a));
		// A reply link that carries a pid starts ReplyActivity as a quote of that post.
		tap(a, link(links, "mobile_reply.php\\?pid="));
		Intent quote = nextStarted(a, ReplyActivity.class);
		assertEquals(101, quote.getLongExtra("tid", 0));
		assertEquals(1001, quote.getLongExtra("pid", 0));
		// The pattern ending in $ matches only the plain reply link, which starts ReplyActivity
		// with no pid.
		tap(a, link(links, "mobile_reply.php$"));
		assertFalse(nextStarted(a, ReplyActivity.class).hasExtra("pid"));
		// Clears those two starts so the next queued start is the reply button's.
		shadowOf(a).clearNextStartedActivities();

		progress(a);
		a.findViewById(R.id.reply).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The reply button starts ReplyActivity for a result under request code 0.
		assertEquals(0, started.requestCode);
		// Pausing first keeps the order Android uses when another activity covers this one and
		// later returns.
		c.pause();
		ReplyActivity r = open(ReplyActivity.class, started.intent);
		((EditText) r.findViewById(R.id.content)).setText("我也来说两句");
		click(r, "发送");
		waitFor(r::isFinishing);
		// Hands ReplyActivity's result code back through the original intent, which matches it to
		// request 0.
		shadowOf(a).receiveResult(started.intent, shadowOf(r).getResultCode(), null);
		c.resume();
		// With page size 2, the new third post makes a second page, and PostActivity loads that
		// last page.
		waitFor(() -> ((LinearLayout) a.findViewById(R.id.linearlayout)).getChildCount() == 2);
		assertTrue(loaded(a), loaded(a).contains("&page=2&"));
	}

	@Test
	public void pageLinksOpenUserInfoImageBrowserOrBrowser() throws IOException {
		PostActivity a = post(102);
		List<String> links = links(loaded(a));
		// link takes a regular expression, hence the escaped ?.
		tap(a, link(links, "u.php\\?uid=2"));
		assertEquals(2, nextStarted(a, UserInfoActivity.class).getLongExtra("uid", 0));
		String image = link(links, "mobile_img_pid=");
		tap(a, image);
		assertEquals(image, nextStarted(a, ImageBrowserActivity.class).getStringExtra("imageUrl"));
		// Any other link, here a focus entry's URL, goes to BrowserActivity.
		String other = server.forum.focus.get(1).url;
		tap(a, other);
		assertEquals(other, nextStarted(a, BrowserActivity.class).getStringExtra("toBrowserUrl"));
	}

	@Test
	public void historyRowIsSavedThenRefreshed() {
		post(101);
		// Advances the main looper clock between visits so the saved timestamps differ.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		post(102);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Reopening 101 updates its row instead of adding one, so two rows remain and 101 now has
		// the newest timestamp.
		post(101);
		List<Long> tids = new ArrayList<>();
		// Rows come back ordered by timestamp, oldest first.
		for (HistoryTableEntity h : DataBaseUtil.getFinalDB(app).findAll(HistoryTableEntity.class, "timestamp")) {
			tids.add(h.getTid());
		}
		assertEquals(List.of(102L, 101L), tids);
	}

	@Test
	public void initStateDecidesTheTogglesAndFailuresLeaveThemAsTheyWere() {
		// With the server down, opening a thread ends in the timeout toast.
		server.stop();
		open(PostActivity.class, thread(102));
		waitFor(() -> app.getString(R.string.LABEL_CONNECTION_TIME_OUT).equals(toast()));
		// The new server replaces the field, so login and the later checks use it.
		server = ForumServer.start();

		login("alice", "alice123");
		PostActivity a = post(102); // alice favoured 102 in the seed
		progress(a);
		a.findViewById(R.id.favorbtn).performClick();
		waitFor(() -> "已取消收藏".equals(toast()));
		// The next favourite request gets an empty JSON object, which the app reports as a failed
		// favourite.
		server.answerNext("action=favor", "{}");
		a.findViewById(R.id.favorbtn).performClick();
		waitFor(() -> "收藏失败".equals(toast()));
		// The failure left the state unchanged, so this click again tries to favourite and
		// succeeds.
		a.findViewById(R.id.favorbtn).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		assertTrue(server.forum.topics.get(102L).favoredBy.contains(1L));

		// The server changes after init. The click still reaches the server, and its answer shows
		// as the already-good toast.
		server.forum.topics.get(102L).goodBy.add(1L); // pinged elsewhere since init
		a.findViewById(R.id.good).performClick();
		waitFor(() -> "您已经顶过了".equals(toast()));
	}

	@Test
	public void imageShowsZoomableAndSavesIntoTheImageFolderWithItsNotification() throws IOException {
		// Takes the image link from the thread page, fetched by URL.
		String image = link(links(BBS + "read.php?tid=102&page=1"), "mobile_img_pid=");
		ImageBrowserActivity a = image(image);
		TouchImageView v = a.findViewById(R.id.image);
		// Waits until the drawable is the loaded bitmap, 32 pixels wide.
		waitFor(() -> v.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 32);
		// Value 0 of a 3x3 matrix is the x scale, so a larger value after the pinch means zoomed
		// in.
		float[] before = new float[9], after = new float[9];
		v.getImageMatrix().getValues(before);
		pinch(v, 50, 150);
		v.getImageMatrix().getValues(after);
		assertTrue(after[0] > before[0]);

		// The save goes to the image folder under the name 1.jpg.
		File file = new File(Config.IMAGE_FOLDER, "1.jpg");
		click(a, "保存");
		waitFor(() -> "图片下载完成".equals(toast()));
		assertTrue(file.length() > 0);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("图片下载完成！", n.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void saveToastsWhenTheFileExistsNoSdCardOrTheDownloadFails() throws IOException {
		ImageBrowserActivity a = image(BBS + "attachment/1.jpg?mobile_img_pid=1003");
		// A one-byte file with the same name makes the save stop at the exists check without
		// downloading.
		Files.write(new File(Config.IMAGE_FOLDER, "1.jpg").toPath(), new byte[] { 1 });
		click(a, "保存");
		assertEquals("图片已存在", toast());
		// The file still exists, yet the next toast is about the card, so the card check runs
		// before the exists check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(a, "保存");
		assertEquals("未找到SD卡", toast());

		// A missing attachment fails during the download, which finishes later, hence waitFor.
		click(image(BBS + "attachment/99.jpg?mobile_img_pid=1003"), "保存");
		waitFor(() -> "图片下载失败".equals(toast()));
	}

	@Test
	public void browserLoadsFollowsLinksInPlaceGoesBackAndForthAndReloads() throws IOException {
		String page = BBS + "read.php?tid=102&page=1";
		BrowserActivity a = browser(page);
		WebView w = web(a);
		assertEquals(page, loaded(a));
		shadowOf(w).pushEntryToHistory(page); // the host: the page loaded
		String user = link(links(page), "u.php");
		// Tapping a link loads it in the same WebView instead of starting another activity.
		tap(a, user);
		assertEquals(user, loaded(a));
		shadowOf(w).pushEntryToHistory(user);
		// Back and forward move through the history pushed above; at either end a toast shows
		// instead.
		click(a, "后退");
		assertEquals(page, w.getUrl());
		click(a, "后退");
		assertEquals("没有上一页", toast());
		click(a, "前进");
		assertEquals(user, w.getUrl());
		click(a, "前进");
		assertEquals("没有下一页", toast());
		progress(a);
		// Cleared for the same reason as in the page strip test, so the reload below is seen.
		ReflectionHelpers.setField(shadowOf(w), "lastUrl", null);
		pull(a, 400);
		// The reload asks for the page the browser was opened with, even though history is at the
		// user link.
		assertEquals(page, loaded(a));
	}

	@Test
	public void nightSkinAsksForTheNightPageWithAValidQuery() {
		// The night skin is stored as a preference, which each screen reads when it builds its
		// URL.
		new SkinSettingManager(app).setSkinToPref(R.style.NightTheme);
		String other = server.forum.focus.get(1).url;
		// night=1 follows ? when the URL has no query and & when it has one.
		assertEquals(other + "?night=1", loaded(browser(other)));
		assertEquals(BBS + "read.php?tid=102&night=1", loaded(browser(BBS + "read.php?tid=102")));
		assertTrue(loaded(post(102)).endsWith("&ordertype=asc&toread=1&night=1"));
	}

	/** Opens the image browser on a device with an SD card that holds no saved image yet. */
	ImageBrowserActivity image(String url) {
		// Storage is mounted again here because another test may have removed it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listFiles gives null if the folder is missing, so the folder must already exist.
		for (File f : new File(Config.IMAGE_FOLDER).listFiles()) {
			f.delete();
		}
		return open(ImageBrowserActivity.class, new Intent(app, ImageBrowserActivity.class).putExtra("imageUrl", url));
	}

	/** Two fingers spread apart on the view. */
	static void pinch(View v, int from, int to) {
		// All events share one down time; each move adds 20 ms to the event time.
		long t = SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		touch(v, t, MotionEvent.ACTION_DOWN, cx, cy);
		// The second finger's down action carries pointer index 1 in the action's index bits.
		touch(v, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - from, cx, cy + from);
		// Spreads both fingers evenly in steps of 10. With 50 and 150 that is 11 moves, and the
		// gap grows from 100 to 300 pixels.
		for (int d = from; d <= to; d += 10) {
			touch(v, t += 20, MotionEvent.ACTION_MOVE, cx, cy - d, cx, cy + d);
		}
		touch(v, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - to, cx, cy + to);
		// The final up event has only the first pointer left.
		touch(v, t, MotionEvent.ACTION_UP, cx, cy - to);
	}

	static void touch(View v, long t, int action, float... xy) {
		// xy holds one x,y pair per pointer; pointer ids run from 0 to n-1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time equals event time. Meta state, buttons, device, edge flags, source and flags
		// are 0, and precision is 1.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
