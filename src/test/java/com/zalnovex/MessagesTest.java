/*
 * Drives the message and notice screens through Robolectric against the in-process forum server,
 * checking what the lists show, which requests go out and what the shared preferences hold. Most
 * tests log in, build the root tabs, switch to the user centre tab and tap through to the screen
 * under test, so userCenter must run before anything reads rootController. The server's forum
 * model is seeded or changed before a screen loads, then read back afterwards to confirm what a
 * send stored. Unread counts live in the preferences under the Config keys, and several tests set
 * them first so that a later decrement or reset can be measured.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.MessageActivity;
import com.zalnovex.activity.MessageDetailActivity;
import com.zalnovex.activity.MessageSendActivity;
import com.zalnovex.activity.MessageSettingActivity;
import com.zalnovex.activity.MoreActivity;
import com.zalnovex.activity.NotifyActivity;
import com.zalnovex.activity.PostActivity;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.activity.UserCenterActivity;
import com.zalnovex.activity.UserLoginActivity;
import com.zalnovex.common.Config;
import com.zalnovex.entity.MessageDetailEntity;
import com.zalnovex.service.MessageNotifyService;
import com.zalnovex.widget.BaseSlidingToggleButton;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import forum.Forum;

/** Messages, notices, their settings and the notify service, between alice and bob. */
public class MessagesTest extends ForumTestCase {

	/**
	 * Set by userCenter; tests that switch tabs, or pause and resume the root, read it afterwards,
	 * so it is null until userCenter has run.
	 */
	private ActivityController<RootTabActivity> rootController;

	/** The tabs as BootActivity starts them, on the Usercenter tab. */
	private UserCenterActivity userCenter() {
		// setup takes the root through create, start and resume; the notify service test later
		// picks up the service that this start launches.
		rootController = Robolectric.buildActivity(RootTabActivity.class, new Intent(app, RootTabActivity.class)).setup();
		return tab(rootController.get(), R.id.tabitem3);
	}

	/**
	 * Logs in before the tabs are built, so the user centre is created already logged in.
	 */
	private UserCenterActivity alice() {
		login("alice", "alice123");
		return userCenter();
	}

	/**
	 * The click goes to the parent of the message count badge, because the badge sits inside the
	 * tappable row; the MessageActivity that click started is then opened.
	 */
	private MessageActivity messages(UserCenterActivity center) {
		((View) center.findViewById(R.id.messageCount).getParent()).performClick();
		return open(MessageActivity.class, nextStarted(center, MessageActivity.class));
	}

	/** Ten newer conversations with carol fill the first page; bob's, with 1 unread, is on the second. */
	@Test
	public void messageListPagesShowsUnreadCountsAndOpensAConversation() {
		// Ten conversations with mids 10 to 19, each holding one message from uid 3 stamped now,
		// sort ahead of the seeded conversation with mid 1 and push it onto the second page.
		for (long mid = 10; mid < 20; mid++) {
			Forum.Conversation c = new Forum.Conversation();
			c.mid = mid;
			c.a = 3;
			c.b = 1;
			server.forum.conversations.put(mid, c);
			server.forum.addMessage(c, 3, Forum.now(), "活动通知" + mid);
		}
		UserCenterActivity center = alice();
		// The stored unread total is seeded at 11, so the later drop to 10 shows that opening
		// bob's conversation subtracts exactly its one unread message.
		prefs().edit().putInt(Config.USER_MESSAGE_COUNT_KEY, 11).commit();
		MessageActivity messages = messages(center);
		ListView l = loadedList(messages);
		assertEquals(10, l.getCount());
		// Exactly one https list request proves that the first page came from a single fetch.
		assertEquals(1, server.requests.stream().filter(r -> r.url.startsWith("https://") && r.url.contains("messagelist"))
				.count());
		messages.findViewById(R.id.nextbtn).performClick();
		// Eleven conversations at ten per page leave one row on the second page.
		waitFor(() -> l.getCount() == 1);
		assertTrue(texts(l).toString(), texts(l).containsAll(List.of("bob", "1", "3条私信", "去西溪湿地吧，早上九点。")));

		// 11 minus bob's 1 unread gives the 10 checked next, and the row's unread badge is gone
		// once the main looper has run.
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertEquals(10, prefs().getInt(Config.USER_MESSAGE_COUNT_KEY, 0));
		Intent detail = nextStarted(messages, MessageDetailActivity.class);
		assertEquals(1, detail.getLongExtra("mid", 0));
		assertEquals("bob", detail.getStringExtra("username"));
		idle();
		assertFalse(texts(l).contains("1"));

		click(messages, "写消息");
		nextStarted(messages, MessageSendActivity.class);
	}

	/** A longer conversation: the newest page first, older ones by pulling down, then a reply. */
	@Test
	public void conversationPagesOlderMessagesAndSendsAReply() {
		Forum.Conversation c = server.forum.conversations.get(1L);
		// Twelve messages alternate senders, with odd i giving uid 2 and even i giving uid 1, and
		// carry times 10:11 to 10:22.
		for (int i = 1; i <= 12; i++) {
			server.forum.addMessage(c, i % 2 + 1, "2013-05-03 10:" + (10 + i), "第" + i + "条");
		}
		MessageActivity messages = messages(alice());
		ListView rows = loadedList(messages);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		MessageDetailActivity detail = open(MessageDetailActivity.class, nextStarted(messages, MessageDetailActivity.class));
		assertEquals("bob", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		ListView l = loadedList(detail);
		// Only the newest ten load at first, scrolled to the bottom, so the last row is visible
		// and the first is not.
		assertEquals(10, l.getCount());
		assertEquals(9, l.getLastVisiblePosition());
		assertTrue(l.getFirstVisiblePosition() > 0);

		l.setSelection(0);
		idle();
		drag(detail.findViewById(R.id.listview), 100, 600);
		// Pulling down at the top loads the older messages; 15 rows means the twelve added plus
		// the three the conversation already had.
		waitFor(() -> l.getCount() == 15);
		assertEquals("你好，周末一起去拍照吗？", ((MessageDetailEntity) l.getItemAtPosition(0)).getContent());
		// With every message loaded, a second pull must send no request, so the request count is
		// recorded before it.
		int asked = server.requests.size();
		l.setSelection(0);
		idle();
		drag(detail.findViewById(R.id.listview), 100, 600);
		idle();
		assertEquals(asked, server.requests.size());

		// With the box empty, the send is refused locally with a toast.
		click(detail, "发送");
		assertEquals("私信内容不能为空", toast());
		// R.id.content is also the rows' text view: the box is the one EditText.
		EditText box = ((ViewGroup) detail.findViewById(R.id.listview).getParent()).getChildAt(2).findViewById(R.id.content);
		box.setText("收到，九点见");
		// The next sendmessage answer is a refusal with ret 105; its text is toasted and the typed
		// reply stays in the box so it can be sent again.
		server.answerNext("sendmessage", "{\"ret\":105,\"text\":\"发送太频繁\"}");
		click(detail, "发送");
		waitFor(() -> "发送太频繁".equals(toast()));
		assertEquals("收到，九点见", box.getText().toString());
		click(detail, "发送");
		// The accepted send appends one row, taking the count from 15 to 16, clears the box and
		// stores the message on the server as sent by uid 1.
		waitFor(() -> l.getCount() == 16);
		assertEquals("", box.getText().toString());
		assertEquals("收到，九点见", c.messages.get(c.messages.size() - 1).content);
		assertEquals(1, c.messages.get(c.messages.size() - 1).uid);
		assertTrue(texts(l).contains("收到，九点见"));
	}

	@Test
	public void writeToAMemberThenTheyFindItUnread() {
		// When bob writes to alice, the server puts the message in their existing conversation,
		// mid 1, and the app opens that conversation straight away.
		login("bob", "bob12345");
		MessageActivity messages = messages(userCenter());
		click(messages, "写消息");
		MessageSendActivity send = open(MessageSendActivity.class, nextStarted(messages, MessageSendActivity.class));
		((EditText) send.findViewById(R.id.name)).setText("alice");
		((EditText) send.findViewById(R.id.content)).setText("明天改到十点");
		click(send, "发送");
		waitFor(() -> shadowOf(send).peekNextStartedActivity() != null);
		Intent detail = nextStarted(send, MessageDetailActivity.class);
		assertEquals(1, detail.getLongExtra("mid", 0));
		assertEquals("alice", detail.getStringExtra("username"));
		ListView shown = loadedList(open(MessageDetailActivity.class, detail));
		assertTrue(texts(shown).contains("明天改到十点"));

		// Once alice logs in afterwards, the conversation's unread count reads 2: the one seeded
		// unread plus the new message.
		ListView l = loadedList(messages(alice()));
		assertTrue(texts(l).toString(), texts(l).containsAll(List.of("bob", "2", "明天改到十点")));
	}

	@Test
	public void feedbackFromTheMoreTabGoesToTheServiceAccount() {
		// Feedback starts from the More tab's entry with the recipient already filled in and the
		// name field disabled.
		login("bob", "bob12345");
		userCenter();
		MoreActivity more = tab(rootController.get(), R.id.tabitem4);
		more.findViewById(R.id.item6).performClick();
		MessageSendActivity send = open(MessageSendActivity.class, nextStarted(more, MessageSendActivity.class));
		EditText name = send.findViewById(R.id.name);
		assertEquals("手机端客服", name.getText().toString());
		assertFalse(name.isEnabled());
		((EditText) send.findViewById(R.id.content)).setText("夜间模式很好用");
		click(send, "发送");
		waitFor(() -> shadowOf(send).peekNextStartedActivity() != null);
		nextStarted(send, MessageDetailActivity.class);
		// The feedback lands in the conversation whose b is 4, as that conversation's first
		// message.
		Forum.Conversation c = server.forum.conversations.values().stream().filter(x -> x.b == 4).findFirst().get();
		assertEquals("夜间模式很好用", c.messages.get(0).content);
	}

	/** Ten newer notices from carol fill the first page; bob's two are on the second. */
	@Test
	public void noticesListRepliesOpenTheThreadAndClearTheCount() {
		for (int i = 0; i < 10; i++) {
			server.forum.notice(1, 3, 104, 2, "菊英面馆" + i);
		}
		UserCenterActivity center = alice();
		// Seeding 11 lets the next check show that opening the notice list resets the count to 0
		// rather than subtracting from it.
		prefs().edit().putInt(Config.USER_NOTIFY_COUNT_KEY, 11).commit();
		((View) center.findViewById(R.id.notifyCount).getParent()).performClick();
		NotifyActivity notify = open(NotifyActivity.class, nextStarted(center, NotifyActivity.class));
		assertEquals(0, prefs().getInt(Config.USER_NOTIFY_COUNT_KEY, -1));
		ListView l = loadedList(notify);
		assertTrue(texts(l).contains("留言你的回复推荐几家老字号面馆"));
		notify.findViewById(R.id.nextbtn).performClick();
		// Twelve notices at ten per page leave two on the second page.
		waitFor(() -> l.getCount() == 2);
		assertTrue(texts(l).toString(), texts(l).containsAll(List.of("bob", "回复你的帖子周末西湖边散步拍到的晚霞",
				"赞了你的帖子周末西湖边散步拍到的晚霞")));
		// A notice row opens the thread it refers to, passing both its tid and its subject.
		l.performItemClick(l.getChildAt(0), 0, 0);
		Intent post = nextStarted(notify, PostActivity.class);
		assertEquals(102, post.getLongExtra("tid", 0));
		assertEquals("周末西湖边散步拍到的晚霞", post.getStringExtra("subject"));
	}

	@Test
	public void messageSettingSwitchesAreStored() {
		// Runs logged out; the switches are local preferences and work without a login.
		userCenter();
		MoreActivity more = tab(rootController.get(), R.id.tabitem4);
		more.findViewById(R.id.item3).performClick();
		MessageSettingActivity setting = open(MessageSettingActivity.class, nextStarted(more, MessageSettingActivity.class));
		// Each toggle writes its preference at once: button 2 clears the sound key, and button 1
		// clears the notification key and hides the relative layout.
		setting.findViewById(R.id.slidingToggleButton2).performClick();
		assertFalse(prefs().getBoolean(Config.SETTINT_MUSIC_KEY, true));
		setting.findViewById(R.id.slidingToggleButton1).performClick();
		assertFalse(prefs().getBoolean(Config.SETTING_NOTIFICATION_KEY, true));
		assertEquals(View.GONE, setting.findViewById(R.id.relative).getVisibility());
		// A fresh settings screen reads the stored values back, so both toggles start unchecked.
		setting = open(MessageSettingActivity.class, new Intent(app, MessageSettingActivity.class));
		assertFalse(((BaseSlidingToggleButton) setting.findViewById(R.id.slidingToggleButton1)).isChecked());
		assertFalse(((BaseSlidingToggleButton) setting.findViewById(R.id.slidingToggleButton2)).isChecked());
	}

	/** The service RootTabActivity starts, with alice logged in; then bob writes again, with the switches changed. */
	@Test
	public void notifyServiceFetchesCountsForBadgesAndNotifies() {
		UserCenterActivity center = alice();
		// The service Intent is taken from what the root tabs started, and startCommand runs it by
		// hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageNotifyService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MessageNotifyService.class, started).create().startCommand(0, 1);
		// The first poll stores one notice and one unread message; after pause and resume the root
		// badge shows their sum, 2.
		waitFor(() -> prefs().getInt(Config.USER_NOTIFY_COUNT_KEY, 0) == 1);
		assertEquals(1, prefs().getInt(Config.USER_MESSAGE_COUNT_KEY, 0));
		rootController.pause().resume();
		assertEquals("2", ((TextView) rootController.get().findViewById(R.id.count)).getText().toString());
		assertEquals("1", ((TextView) center.findViewById(R.id.messageCount)).getText().toString());
		assertEquals("1", ((TextView) center.findViewById(R.id.notifyCount)).getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is posted for each count, and with sound on by default their channel
		// carries a sound.
		assertEquals(2, shadowOf(nm).size());
		assertTrue(sounds(nm));

		prefs().edit().putBoolean(Config.SETTINT_MUSIC_KEY, false).commit();
		nm.cancelAll();
		Forum.Conversation c = server.forum.conversations.get(1L);
		server.forum.addMessage(c, 2, Forum.now(), "还在吗？");
		// Advancing the main looper by NOTIFY_INTERVAL triggers the next poll; with the sound key
		// false, the single new notification's channel has no sound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageNotifyService.NOTIFY_INTERVAL));
		waitFor(() -> shadowOf(nm).size() == 1);
		assertFalse(sounds(nm));

		prefs().edit().putBoolean(Config.SETTING_NOTIFICATION_KEY, false).commit();
		nm.cancelAll();
		server.forum.addMessage(c, 2, Forum.now(), "那我先走了");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageNotifyService.NOTIFY_INTERVAL));
		// With notifications switched off, the poll still updates the count, now 3 after two more
		// messages, but posts nothing.
		waitFor(() -> prefs().getInt(Config.USER_MESSAGE_COUNT_KEY, 0) == 3);
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * Only the first posted notification is examined and its channel's sound decides the result,
	 * so the test cancels all notifications beforehand to make it the one from the poll just run.
	 */
	private static boolean sounds(NotificationManager nm) {
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		return nm.getNotificationChannel(n.getChannelId()).getSound() != null;
	}

	@Test
	public void sendingWarnsOfEmptyFieldsAndShowsTheServersRefusal() {
		login("bob", "bob12345");
		MessageSendActivity send = open(MessageSendActivity.class, new Intent(app, MessageSendActivity.class));
		// The checks run in order: recipient name, then content, each refused with a toast; after
		// that the server refuses the unknown recipient.
		click(send, "发送");
		assertEquals("对方名称不能为空", toast());
		((EditText) send.findViewById(R.id.name)).setText("dave");
		click(send, "发送");
		assertEquals("私信内容不能为空", toast());
		((EditText) send.findViewById(R.id.content)).setText("在吗");
		click(send, "发送");
		waitFor(() -> "收件人不存在".equals(toast()));
		// No screen opens and the server still holds only its 2 conversations, so a refused send
		// creates none.
		assertEquals(null, shadowOf(send).getNextStartedActivity());
		assertEquals(2, server.forum.conversations.size());
	}

	@Test
	public void loggedOutTheScreensCloseAndWritingAsksForLogin() {
		// While logged out, the list screens finish on create, compose finishes after starting the
		// login screen, and creating the service sends no request.
		assertTrue(open(MessageActivity.class, new Intent(app, MessageActivity.class)).isFinishing());
		assertTrue(open(NotifyActivity.class, new Intent(app, NotifyActivity.class)).isFinishing());
		MessageSendActivity send = open(MessageSendActivity.class, new Intent(app, MessageSendActivity.class));
		assertTrue(send.isFinishing());
		nextStarted(send, UserLoginActivity.class);
		Robolectric.buildService(MessageNotifyService.class).create();
		idle();
		assertTrue(server.requests.isEmpty());
	}
}
