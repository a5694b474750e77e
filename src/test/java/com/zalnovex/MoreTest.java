/*
 * Exercises the More tab's entries through Robolectric: the night-skin switch, browsing history,
 * cache clearing, version checks, feedback, about, quit and push-notification clicks. Each test
 * builds the root tabs through root(), keeps them in the root field for checks on tab-level views,
 * and switches to the More tab. Confirmation dialogs are answered through answer, which taps OK or
 * cancel on the last dialog shown and confirms that it closed. Server state such as the advertised
 * version is changed between taps, and the stored preferences and history database are read back
 * to see what the screens saved.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.AboutActivity;
import com.zalnovex.activity.BrowserActivity;
import com.zalnovex.activity.BrowserHistoryActivity;
import com.zalnovex.activity.MessageSendActivity;
import com.zalnovex.activity.MessageSettingActivity;
import com.zalnovex.activity.MoreActivity;
import com.zalnovex.activity.PostActivity;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.entity.finaldb.HistoryTableEntity;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListViewAndMore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import forum.ForumServer;

public class MoreTest extends ForumTestCase {

	private static final int VERSION_CODE = 1; // the manifest's versionCode

	/**
	 * Set by more(); holds the root tab activity whose shadow view and options menu the tests
	 * check.
	 */
	private RootTabActivity root;

	/** Opens the tabs from the Intent BootActivity builds and switches to the More tab. */
	private MoreActivity more() {
		root = root();
		return tab(root, R.id.tabitem4);
	}

	/** Taps OK (or cancel) on the dialog shown last. */
	private static void answer(boolean ok) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Works on any dialog that uses the ok and cancel ids; idle runs pending work before the
		// dialog is checked as closed.
		d.findViewById(ok ? R.id.ok : R.id.cancel).performClick();
		idle();
		assertFalse(d.isShowing());
	}

	private static int color(View v) {
		// Reads a solid colour from an ImageView's drawable, or otherwise from the view's
		// background; either one must be a ColorDrawable, or the cast throws.
		return ((ColorDrawable) (v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground())).getColor();
	}

	private static long versionChecks(ForumServer server) {
		// Counts only the requests whose url contains androidversion, holding the list's monitor
		// while it streams.
		synchronized (server.requests) {
			return server.requests.stream().filter(r -> r.url.contains("androidversion")).count();
		}
	}

	private static ListView history(MoreActivity more) {
		// Opens history from the More tab and returns the inner ListView that the
		// PullToRefreshListViewAndMore wraps.
		more.findViewById(R.id.item2).performClick();
		BrowserHistoryActivity h = open(BrowserHistoryActivity.class, nextStarted(more, BrowserHistoryActivity.class));
		return ((PullToRefreshListViewAndMore) h.findViewById(R.id.listview)).getRefreshableView();
	}

	@Test
	public void skinSwitchRecoloursMoreTintsTheTabsAndThemesLaterScreens() {
		MoreActivity more = more();
		// Turning night on sets dark colours on the More screen and tints the root's shadow view
		// semi-transparent black. It also applies a theme whose primary text colour, resolved on
		// the About screen, is the same value.
		more.findViewById(R.id.slidingToggleButton).performClick();
		idle();
		assertEquals(0xFF0E121A, color(more.findViewById(R.id.background_layout)));
		assertEquals(0xFFDBDBC8, ((TextView) more.findViewById(R.id.tv7)).getCurrentTextColor());
		assertEquals(0x71000000, color(root.findViewById(R.id.shadow)));

		more.findViewById(R.id.item7).performClick();
		AboutActivity about = open(AboutActivity.class, nextStarted(more, AboutActivity.class));
		TypedValue v = new TypedValue();
		about.getTheme().resolveAttribute(android.R.attr.textColorPrimary, v, true);
		assertEquals(0xFFDBDBC8, v.data);
	}

	@Test
	public void savedNightSkinTintsAtStartAndSwitchingBackRestoresDay() {
		// Night is switched on in one root, and a second root reads the saved setting, so the
		// shadow is tinted from the start and the toggle starts checked.
		more().findViewById(R.id.slidingToggleButton).performClick();
		MoreActivity more = more();
		assertEquals(0x71000000, color(root.findViewById(R.id.shadow)));
		View button = more.findViewById(R.id.slidingToggleButton);
		assertTrue(((com.zalnovex.widget.SlidingToggleButton) button).isChecked());
		button.performClick();
		idle();
		// Switching back restores the day colours and a fully transparent shadow.
		assertEquals(0xFFEAEFF0, color(more.findViewById(R.id.background_layout)));
		assertEquals(0xFF333333, ((TextView) more.findViewById(R.id.tv1)).getCurrentTextColor());
		assertEquals(0x00FFFFFF, color(root.findViewById(R.id.shadow)));
	}

	@Test
	public void historyListsThreadsReadOpensOneAndClears() {
		// Reading threads 102 and 104 in PostActivity is what records them in history.
		for (long tid : new long[] { 102, 104 }) {
			Intent read = new Intent(app, PostActivity.class).putExtra("tid", tid)
					.putExtra("subject", server.forum.topics.get(tid).subject);
			open(PostActivity.class, read);
		}
		ListView list = history(more());
		String shown = texts(list).toString();
		assertTrue(shown, shown.contains(server.forum.topics.get(102L).subject)
				&& shown.contains(server.forum.topics.get(104L).subject));

		// The opened tid must map to the subject passed with it, and the tapped row shows that
		// same subject.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent post = nextStarted((BrowserHistoryActivity) list.getContext(), PostActivity.class);
		long tid = post.getLongExtra("tid", 0);
		assertEquals(server.forum.topics.get(tid).subject, post.getStringExtra("subject"));
		assertEquals(post.getStringExtra("subject"), ((TextView) list.getChildAt(0)).getText().toString());

		BrowserHistoryActivity h = (BrowserHistoryActivity) list.getContext();
		h.clear(null);
		// Cancel keeps both rows in the database; OK then deletes them all and hides the list.
		answer(false);
		assertEquals(2, DataBaseUtil.getFinalDB(app).findAll(HistoryTableEntity.class).size());
		h.clear(null);
		answer(true);
		assertTrue(DataBaseUtil.getFinalDB(app).findAll(HistoryTableEntity.class).isEmpty());
		assertEquals(View.GONE, h.findViewById(R.id.listview).getVisibility());
	}

	@Test
	public void historyPagesByTwentyWithMore() {
		// Adds 45 entries with tids 1000 to 1044 and timestamps 0 to 44.
		for (int i = 0; i < 45; i++) {
			HistoryTableEntity e = new HistoryTableEntity();
			e.setTid(1000 + i);
			e.setSubject("t" + i);
			e.setTimestamp(i);
			HistoryTableEntity.save(app, e);
		}
		ListView list = history(more());
		int[] rows = { 20, 40, 45 };
		// Each page adds 20 rows, giving 20, then 40, then 45. A footer is present while more rows
		// remain and is the adapter's last item, so clicking its view loads the next page; after
		// 45 the footer is gone.
		for (int page = 0; page < 3; page++) {
			ListAdapter a = list.getAdapter();
			assertEquals(rows[page], a.getCount() - list.getFooterViewsCount());
			assertEquals(page < 2 ? 1 : 0, list.getFooterViewsCount());
			if (page < 2) {
				a.getView(a.getCount() - 1, null, list).performClick();
				idle();
			}
		}
		// Position 44 is the last of the 45 rows and opens tid 1044 with subject t44.
		list.performItemClick(null, 44, 44);
		Intent post = shadowOf(app).getNextStartedActivity();
		assertEquals(1044, post.getLongExtra("tid", 0));
		assertEquals("t44", post.getStringExtra("subject"));
	}

	@Test
	public void messageSettingsEntryOpensTheSettings() {
		MoreActivity more = more();
		more.findViewById(R.id.item3).performClick();
		open(MessageSettingActivity.class, nextStarted(more, MessageSettingActivity.class));
	}

	@Test
	public void clearCacheEmptiesImageCacheAndForumsFileAfterConfirm() throws IOException {
		// One file goes in the image cache folder and one at the forums file path under the app's
		// files directory; both must survive cancel and be deleted after OK.
		File image = new File(Config.CACHE_FOLDER, "img");
		File forums = new File(Config.DATA_PATH + "/data/" + app.getPackageName() + "/files/" + Config.FORUMDS_NAME);
		for (File f : new File[] { image, forums }) {
			f.getParentFile().mkdirs();
			new FileWriter(f).append("x").close();
		}
		MoreActivity more = more();
		more.findViewById(R.id.item4).performClick();
		answer(false);
		assertTrue(image.exists() && forums.exists());
		more.findViewById(R.id.item4).performClick();
		answer(true);
		assertFalse(image.exists());
		assertFalse(forums.exists());
	}

	@Test
	public void versionCheckSaysCurrentOrOffersTheNewerDownload() {
		// Marking the check as done just now keeps the root from running its own daily check, so
		// the tap's request is the last one recorded.
		prefs().edit().putLong(Config.VERSION_CHECK_TIME_KEY, System.currentTimeMillis()).commit();
		MoreActivity more = more();
		View label = more.findViewById(R.id.labelnew);
		more.findViewById(R.id.item5).performClick();
		waitFor(() -> "当前已是最新版本".equals(toast()));
		// The request carries the installed version code; when the server's code is not higher, a
		// toast says so and the new-version label stays hidden.
		assertEquals(String.valueOf(VERSION_CODE), server.requests.get(server.requests.size() - 1).param("version_code"));
		assertEquals(View.GONE, label.getVisibility());

		// Raising the server's code by one makes the check find an update: the label shows, the
		// flag is saved and the dialog names version 1.1, and OK starts a VIEW intent for the
		// download url.
		server.forum.version.code = VERSION_CODE + 1;
		server.forum.version.name = "1.1";
		more.findViewById(R.id.item5).performClick();
		waitFor(() -> label.getVisibility() == View.VISIBLE);
		assertTrue(prefs().getBoolean(Config.VERSION_HASNEW_KEY, false));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(texts(d.getWindow().getDecorView()).toString(), texts(d.getWindow().getDecorView()).contains("检测到新版本V1.1"));
		answer(true);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.forum.version.url, view.getDataString());
	}

	@Test
	public void rootChecksTheVersionOnceADay() {
		// With no check time saved, opening the root checks at once and finds the higher version.
		server.forum.version.code = VERSION_CODE + 1;
		more();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		answer(true);
		assertEquals(server.forum.version.url, shadowOf(app).getNextStartedActivity().getDataString());
		long checked = prefs().getLong(Config.VERSION_CHECK_TIME_KEY, 0);
		assertTrue(checked > 0);
		// One millisecond earlier is still the same day, so a new root runs no check and leaves
		// the time untouched, yet still shows the label from the saved flag.
		prefs().edit().putLong(Config.VERSION_CHECK_TIME_KEY, checked - 1).commit();
		assertEquals(View.VISIBLE, more().findViewById(R.id.labelnew).getVisibility());
		assertEquals(checked - 1, prefs().getLong(Config.VERSION_CHECK_TIME_KEY, 0)); // same day: no check

		// 86400000 ms is one day, so this time lies a day back and the next root checks again; the
		// server now reports the current code, so the flag clears and the time advances, for 2
		// checks in all.
		long yesterday = checked - 86400000L;
		prefs().edit().putLong(Config.VERSION_CHECK_TIME_KEY, yesterday).commit();
		server.forum.version.code = VERSION_CODE;
		more();
		waitFor(() -> !prefs().getBoolean(Config.VERSION_HASNEW_KEY, true));
		assertTrue(prefs().getLong(Config.VERSION_CHECK_TIME_KEY, 0) > yesterday);
		assertEquals(2, versionChecks(server));
	}

	@Test
	public void feedbackWritesToTheFixedRecipient() {
		MoreActivity more = more();
		more.findViewById(R.id.item6).performClick();
		// The recipient arrives as the username extra, and the compose screen shows it in a
		// disabled name field.
		Intent i = nextStarted(more, MessageSendActivity.class);
		assertEquals("手机端客服", i.getStringExtra("username"));
		EditText name = open(MessageSendActivity.class, i).findViewById(R.id.name);
		assertEquals("手机端客服", name.getText().toString());
		assertFalse(name.isEnabled());
	}

	@Test
	public void aboutOpensTheAboutPage() {
		MoreActivity more = more();
		more.findViewById(R.id.item7).performClick();
		AboutActivity about = open(AboutActivity.class, nextStarted(more, AboutActivity.class));
		assertTrue(texts(about.getWindow().getDecorView()).contains("关于"));
	}

	@Test
	public void pushClickOpensThePostOrThePage() {
		// A click broadcast for the push service's notification action, limited to this package;
		// its custom content extra decides what opens.
		Intent click = new Intent("com.baidu.android.pushservice.action.notification.CLICK")
				.setPackage(app.getPackageName()).putExtra("notification_title", "论坛")
				.putExtra("notification_content", "x");
		// Type 1 opens the post named by id, passing its subject.
		app.sendBroadcast(new Intent(click).putExtra("extra_extra_custom_content",
				"{\"type\":\"1\",\"id\":\"102\",\"subject\":\"" + server.forum.topics.get(102L).subject + "\"}"));
		idle();
		Intent post = shadowOf(app).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(102L, post.getLongExtra("tid", 0));
		assertEquals(server.forum.topics.get(102L).subject, post.getStringExtra("subject"));
		open(PostActivity.class, post);

		String url = "http://bbs.forum.example/thread-102-1-1.html";
		// Type 2 opens the in-app browser at the url.
		app.sendBroadcast(new Intent(click).putExtra("extra_extra_custom_content", "{\"type\":\"2\",\"url\":\"" + url + "\"}"));
		idle();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(url, page.getStringExtra("toBrowserUrl"));

		// Without custom content, nothing is started.
		app.sendBroadcast(new Intent(click));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void quitAsksThenFinishesEveryScreen() {
		MoreActivity more = more();
		more.findViewById(R.id.item7).performClick();
		AboutActivity about = open(AboutActivity.class, nextStarted(more, AboutActivity.class));
		// The options menu is built by hand on a RoboMenu, and its first item is quit.
		RoboMenu menu = new RoboMenu(root);
		root.onCreateOptionsMenu(menu);
		MenuItem quit = menu.getItem(0);
		assertEquals("退出", quit.getTitle().toString());
		root.onOptionsItemSelected(quit);
		// Cancel keeps the root open; OK then finishes the root and the other screen opened from
		// it.
		answer(false);
		assertFalse(root.isFinishing());
		root.onOptionsItemSelected(quit);
		answer(true);
		assertTrue(root.isFinishing() && about.isFinishing());
	}
}
