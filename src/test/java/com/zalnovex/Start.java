/*
 * Drives the app from a command line. main runs the Run test class through JUnit, prints each
 * failure's trace and exits with 0 on success or 1 otherwise. launch and homeFeed are shared with
 * StartTest. launch resolves the package's launch intent, opens BootActivity, waits for it to
 * finish, then opens the RootTabActivity it started. Run uses native graphics so that drawing the
 * decor view yields real pixels for the PNG.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.nordeto.R;
import com.zalnovex.activity.BootActivity;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.widget.pulltorefresh.PullToRefreshListViewAndMore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric, its Android host, against the forum stand-in. It
 * launches the manifest's launcher activity, goes through BootActivity to RootTabActivity, opens
 * each tab by checking its button, then writes target/start.png of the Home tab and prints the
 * texts on it.
 */
public class Start {

	/**
	 * Tab buttons in tab order. StartTest pairs index i with its expected screen class, so this
	 * order must match that array.
	 */
	static final int[] TAB_BUTTONS = { R.id.tabitem0, R.id.tabitem1, R.id.tabitem2, R.id.tabitem3, R.id.tabitem4 };

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code carries the verdict; the traces above are only printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the launcher activity as Android would and follows it to the tab screen. */
	static RootTabActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nordeto");
		// Fails early if the manifest's launcher activity is no longer BootActivity.
		assertEquals(BootActivity.class.getName(), launch.getComponent().getClassName());
		BootActivity boot = ForumTestCase.open(BootActivity.class, launch);
		// BootActivity starts RootTabActivity and finishes. Waiting on isFinishing lets
		// nextStarted below find that start.
		ForumTestCase.waitFor(boot::isFinishing);
		return ForumTestCase.open(RootTabActivity.class, ForumTestCase.nextStarted(boot, RootTabActivity.class));
	}

	/** Waits until the Home tab's list holds the stand-in's feed. */
	static ListView homeFeed(RootTabActivity root) {
		Activity home = ForumTestCase.tab(root, R.id.tabitem0);
		ListView list = ((PullToRefreshListViewAndMore) home.findViewById(R.id.listview)).getRefreshableView();
		// Polls until an adapter is set and holds at least two rows; with zero or one row it keeps
		// waiting.
		ForumTestCase.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run extends ForumTestCase {

		@Test
		public void run() throws Exception {
			RootTabActivity root = launch();
			for (int button : TAB_BUTTONS) {
				Activity tab = tab(root, button);
				// tab() has just switched to this button's tab, so the current tag printed is that
				// tab's.
				System.out.println("Tab " + ((TabHost) root.findViewById(android.R.id.tabhost)).getCurrentTabTag() + ": " + tab.getClass().getSimpleName());
			}
			homeFeed(root);
			View screen = root.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; a zero width or height would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and the target folder must exist or
			// FileOutputStream throws.
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// The quality argument has no effect for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to " + png.getPath() + ". Texts on it:");
			for (String text : texts(screen)) {
				System.out.println("  " + text);
			}
		}
	}
}
