/*
 * Tests widgets on their own, built directly in a plain Activity instead of inside an app screen.
 * It covers the network-loss toast, PullToRefreshWebView's pull modes and when a pull refreshes,
 * how BadgeView wraps its target, and how CustomDialog lays out its title and buttons.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.AboutActivity;
import com.zalnovex.widget.BadgeView;
import com.zalnovex.widget.CustomDialog;
import com.zalnovex.widget.pulltorefresh.PullToRefreshWebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules of the widgets that the screen tests do not reach. */
public class WidgetsTest extends ForumTestCase {

	private final Activity activity = open(Activity.class, new Intent());

	@Test
	public void aLostNetworkIsToldOnceTheScreenListens() {
		open(AboutActivity.class, new Intent(app, AboutActivity.class));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a network present, the broadcast raises no toast.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(toast());
		// Null active network info is the lost-network case that the screen toasts.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(app.getString(R.string.BBS_NET_ERROR), toast());
	}

	@Test
	public void pullModesAndWhenAPullRefreshes() {
		PullToRefreshWebView view = new PullToRefreshWebView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.mode, "both").build());
		int[] refreshes = { 0 };
		view.setOnRefreshListener(() -> refreshes[0]++);

		// setRefreshing from code does not call the listener; only a pull does.
		view.setRefreshing();
		assertEquals(0, refreshes[0]);
		view.onRefreshComplete();

		// Dragging down from y 10 to 300 refreshes and sets mode 1; the pull up below gives mode
		// 2.
		drag(view, 10, 300);
		assertEquals(1, refreshes[0]);
		assertEquals(1, view.getCurrentMode());
		drag(view, 400, 50); // ignored while refreshing
		assertEquals(1, refreshes[0]);
		view.onRefreshComplete();
		drag(view, 400, 50);
		assertEquals(2, refreshes[0]);
		assertEquals(2, view.getCurrentMode());
		view.onRefreshComplete();

		// With pull up not ready, the up drag does nothing, nor does the too-short drag or a full
		// pull once pulling is disabled.
		view.setReadyForPullUp(false);
		drag(view, 400, 50);
		drag(view, 50, 60); // too short
		view.setPullToRefreshEnabled(false);
		drag(view, 10, 300);
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void badgeTakesTheTargetsPlaceAndShowsOnlyWhenAsked() {
		LinearLayout parent = new LinearLayout(activity);
		View before = new View(activity), target = new View(activity);
		target.setId(R.id.complete);
		parent.addView(before);
		parent.addView(target);
		BadgeView badge = new BadgeView(activity, target);
		// BadgeView puts a FrameLayout at the target's index, moves the target's id onto it, and
		// places both target and badge inside.
		FrameLayout box = (FrameLayout) parent.getChildAt(1);
		assertEquals(R.id.complete, box.getId());
		assertTrue(target.getParent() == box && badge.getParent() == box);
		// The badge stays hidden until show is called.
		assertEquals(View.GONE, badge.getVisibility());
		badge.show();
		assertEquals(View.VISIBLE, badge.getVisibility());
		badge.hide();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void dialogShowsItselfWithTitleOnlyWhenGivenAndButtonsDoNotDismiss() {
		CustomDialog dialog = new CustomDialog(activity, R.style.CustomDialogTheme);
		// The three-argument form has no title: content, then OK and cancel texts.
		dialog.showInfo("内容", "确定", "取消");
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
		assertEquals("[内容, 确定, 取消]", texts(dialog.getWindow().getDecorView()).toString());
		dialog.getOkButton().performClick();
		dialog.getCancelButton().performClick();
		// Neither button dismisses the dialog by itself.
		assertTrue(dialog.isShowing());

		// The four-argument form adds a title and makes it visible.
		dialog.showInfo("标题", "内容", "好", "不");
		assertEquals("标题", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.title).getVisibility());
	}
}
