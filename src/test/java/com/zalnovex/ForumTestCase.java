/*
 * Base class for the Robolectric tests: it starts and resets the ForumServer and wipes app data
 * before each test, and gives tests helpers that act like a user. Work posted by the app runs only
 * when a helper idles the main looper. So type, click and toast idle after acting, waitFor keeps
 * idling in real time while server threads answer, and waitClock also moves the looper's clock for
 * timed waits. Other helpers open activities, follow started intents, find and click views by
 * text, reach inside the pull-to-refresh widgets and fetch server pages.
 */
package com.zalnovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.nordeto.R;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.activity.UserLoginActivity;
import com.zalnovex.common.Config;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListView;
import com.zalnovex.widget.pulltorefresh.PullToRefreshWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import forum.ForumServer;

/** Runs the app under Robolectric against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {

	/**
	 * Set in startForum before every test. Subclasses read its recorded requests and forum state.
	 */
	protected ForumServer server;
	/**
	 * The application Robolectric creates for the test.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startForum() {
		server = ForumServer.start();
		// reset runs for every test, so each test starts from the same server state.
		server.reset();
		// Each test starts with no app data, as Robolectric does for its own folders.
		deleteTree(new File(Config.DATA_PATH + "/data/" + RuntimeEnvironment.getApplication().getPackageName()));
		// The tab screens run their children through LocalActivityManager, whose launch asks the
		// package manager about the SDK sandbox, which Robolectric does not answer: turn that check off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * Deletes depth-first so each folder is empty when its own delete runs. A missing path gives
	 * null from listFiles, and its delete does nothing.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteTree(child);
		}
		file.delete();
	}

	/** Runs the main looper until the condition holds, as answers from the stand-in arrive. */
	public static void waitFor(BooleanSupplier condition) {
		// Uses real time, not the looper clock, because the server answers on other threads. The
		// loop sleeps 10 ms between idles and fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle runs the work posted by whatever made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Starts an activity from the intent its caller built. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, resume and visible, so the returned
		// screen is laid out.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** The next activity the given one started, checked against the expected class. */
	public static Intent nextStarted(Activity from, Class<?> expected) {
		// getNextStartedActivity consumes the recorded intent, so each start can be taken only
		// once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", i != null);
		org.junit.Assert.assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Every text shown under a view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not visible is skipped with its whole subtree, and empty texts are left
		// out.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** waitFor that also advances the clock, as for the login's 5 s wait before the member info. */
	public static void waitClock(BooleanSupplier c) {
		waitFor(() -> {
			// Each round moves the clock 500 ms before testing, so a 5 s wait takes about ten
			// rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return c.getAsBoolean();
		});
	}

	/**
	 * Logs in as a user does: opens UserLoginActivity, types, clicks 登录 and waits, advancing the clock past
	 * UserLoginAction's 5 s wait, until the screen finishes.
	 */
	public static UserLoginActivity login(String user, String password) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class);
		return login(open(UserLoginActivity.class, i), user, password);
	}

	/** The same on a login screen already opened. */
	public static UserLoginActivity login(UserLoginActivity a, String user, String password) {
		type(a, R.id.username, user);
		type(a, R.id.password, password);
		click(a, "登录");
		waitClock(a::isFinishing);
		return a;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		idle();
	}

	/** Clicks the view showing this text, or the row holding it: the first such with a click listener. */
	public static void click(View root, String text) {
		for (View v : withText(root, text)) {
			// Walks up from each matching view to the first ancestor with a click listener, so a
			// label inside a clickable row clicks the row. The first match in tree order that has
			// such an ancestor wins.
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				if (p.hasOnClickListeners()) {
					p.performClick();
					idle();
					return;
				}
			}
		}
		throw new AssertionError("nothing to click: " + text);
	}

	public static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	/** The text views under root showing this text. */
	public static List<View> withText(View root, String text) {
		List<View> out = new ArrayList<>();
		// Matches the whole text exactly. The search is pre-order, so a parent's match comes
		// before its children's.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) out.add(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(withText(((ViewGroup) root).getChildAt(i), text));
		}
		return out;
	}

	public static String toast() {
		// Idles first so a toast posted by pending work is the one read.
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** The tabs, from the Intent BootActivity builds. */
	public static RootTabActivity root() {
		return open(RootTabActivity.class, new Intent(RuntimeEnvironment.getApplication(), RootTabActivity.class));
	}

	/** Checks a tab's button and returns the screen it shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(RootTabActivity root, int button) {
		((RadioButton) root.findViewById(button)).setChecked(true);
		// Idling lets the checked button switch tabs and start the child screen. The cast is
		// unchecked, so a wrong T fails at the caller.
		idle();
		return (T) root.getLocalActivityManager().getCurrentActivity();
	}

	/** The screen's pull-to-refresh list. */
	public static ListView list(Activity a) {
		// The id must hold the pull-to-refresh widget, and the list inside it is returned.
		return ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
	}

	/** The screen's list, once its rows have come from the stand-in. */
	public static ListView loadedList(Activity a) {
		ListView l = list(a);
		// Rows must be in the adapter and laid out as children before tests touch them.
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0 && l.getChildCount() > 0);
		return l;
	}

	/** A finger drag on a view from one height to another, past the touch slop first. */
	public static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// The first move goes 40 px in the drag's direction to pass the touch slop. For example,
		// 100 to 400 sends y 100, 140, 400, 400, and equal heights give a step of 0.
		float step = Math.signum(toY - fromY) * 40;
		float[] ys = { fromY, fromY + step, toY, toY };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// All four events share one time stamp and x 10.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 10, ys[i], 0));
		}
	}

	/** The screen's pull-to-refresh web view. */
	public static WebView web(Activity a) {
		return ((PullToRefreshWebView) a.findViewById(R.id.webview)).getRefreshableView();
	}

	/** The host's part: a link tapped on the page. */
	public static void tap(Activity a, String link) {
		// Hands the link to the app's WebViewClient as if the page had been tapped.
		shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), link);
	}

	/** The page at url (posted with body, if any) from the stand-in, through the proxy. */
	public static String fetch(String url, String body) throws IOException {
		// A body makes the request a POST. An error status surfaces as an IOException from
		// getInputStream.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The links of a page the stand-in serves. */
	public static List<String> links(String url) throws IOException {
		List<String> out = new ArrayList<>();
		for (Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(url, null)); m.find();) {
			// Turns each &amp; back into & so the links work as URLs.
			out.add(m.group(1).replace("&amp;", "&"));
		}
		return out;
	}

	public static String link(List<String> links, String regex) {
		// The regex may match anywhere in a link and the first match wins. No match throws
		// NoSuchElementException.
		return links.stream().filter(l -> Pattern.compile(regex).matcher(l).find()).findFirst().get();
	}
}
