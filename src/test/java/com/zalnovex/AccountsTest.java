/*
 * Drives the account screens end to end under Robolectric against the ForumServer that
 * ForumTestCase starts. It covers password, QQ and Weibo login, binding, registration with an SMS
 * code, a password reset through a web page, the user centre, profiles and the account manager.
 * Each test opens activities from the intents their callers started, acts by typing text and
 * clicking labels, and waits for server answers with waitFor or waitClock. It then checks the
 * screens and the server's recorded requests and account state. Platform test accounts set by a
 * test are cleared after it.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.FavorThreadActivity;
import com.zalnovex.activity.MessageActivity;
import com.zalnovex.activity.MessageSendActivity;
import com.zalnovex.activity.MyActActivity;
import com.zalnovex.activity.MyThreadTabActivity;
import com.zalnovex.activity.NotifyActivity;
import com.zalnovex.activity.RootTabActivity;
import com.zalnovex.activity.UserBinderActivity;
import com.zalnovex.activity.UserCenterActivity;
import com.zalnovex.activity.UserForgetActivity;
import com.zalnovex.activity.UserInfoActivity;
import com.zalnovex.activity.UserLoginActivity;
import com.zalnovex.activity.UserManagerActivity;
import com.zalnovex.activity.UserRegistActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.UserTableEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import forum.Forum;
import forum.ForumServer;

public class AccountsTest extends ForumTestCase {

	/**
	 * Reads the stored login back. It is null when no account is logged in, which the failure and
	 * logout tests assert.
	 */
	private UserTableEntity loggedIn() {
		return UserTableEntity.checkLogin(app);
	}

	@Test
	public void loggedOutUserCentreOpensLoginWhichStoresCookiesUserAndMemberInfo() {
		// The login screen is started from the tab host, so its intent is recorded on root rather
		// than on the user-centre child.
		RootTabActivity root = root();
		UserCenterActivity center = tab(root, R.id.tabitem3);
		assertTrue(texts(center.findViewById(R.id.info)).contains("您还没有登录"));
		center.findViewById(R.id.info).performClick();
		// login types the credentials, clicks the button and advances the clock until the screen
		// finishes, so the checks below see the stored result.
		UserLoginActivity login = login(open(UserLoginActivity.class, nextStarted(root, UserLoginActivity.class)), "alice",
				"alice123");

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The first recorded request to the login endpoint must carry the password as an MD5
		// digest and use https.
		ForumServer.Request sent = server.requests.stream().filter(r -> r.url.contains("apiauth/login")).findFirst()
				.get();
		assertEquals(Forum.md5("alice123"), sent.param("password"));
		assertTrue(sent.url, sent.url.startsWith("https://"));
		UserTableEntity u = loggedIn();
		assertEquals(1, u.getUid());
		// The stored password is the account's token, not the typed text.
		assertEquals(server.forum.accounts.get(1L).token(), u.getPassword());
		assertEquals("小艾", u.getHandle());
		assertEquals("12", u.getFlower());
		// For uid 1 the cookie value is "1_" followed by that token.
		assertEquals("1_" + u.getPassword(), prefs().getString("bbs_cookie_value", null));
		assertEquals("my_auth", prefs().getString("my_cookie_name", null));
	}

	@Test
	public void loginErrorsShowTheirText() {
		// An empty password is rejected locally with an immediate toast. A wrong password needs
		// the server's answer, hence waitFor.
		UserLoginActivity a = open(UserLoginActivity.class, new Intent(app, UserLoginActivity.class));
		type(a, R.id.username, "alice");
		click(a, "登录");
		assertEquals("用户名或密码不能为空", toast());
		type(a, R.id.password, "wrong-one");
		click(a, "登录");
		waitFor(() -> "密码错误".equals(toast()));
		// With a null QQ test account the authorization ends in its error toast, leaving the
		// screen open and nothing stored.
		Platform.setTestAccount("QZone", null, null);
		click(a, "QQ登录");
		waitFor(() -> "授权操作遇到错误".equals(toast()));
		assertFalse(a.isFinishing());
		assertNull(loggedIn());
	}

	/** The member info fetched after the login ends it: a refusal as a failure, a missing sex as the default. */
	@Test
	public void loginEndsOnTheMemberInfoAnswer() {
		// answerNext scripts the next memberInfo reply as a refusal. waitClock advances the clock
		// past the timed wait before that request is sent.
		server.answerNext("memberInfo", "{\"success\":0}");
		UserLoginActivity a = open(UserLoginActivity.class, new Intent(app, UserLoginActivity.class));
		type(a, R.id.username, "alice");
		type(a, R.id.password, "alice123");
		click(a, "登录");
		waitClock(() -> "发生了异常，请重试".equals(toast()));
		// On that failure the progress dialog must be gone and the screen must stay open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());

		// A reply whose sex field is empty must still finish the login, and sex is then stored as
		// 1.
		server.answerNext("memberInfo", "{\"success\":1,\"info\":{\"uid\":\"1\",\"username\":\"alice\",\"membername\":"
				+ "\"小艾\",\"faceurl\":\"\",\"sex\":\"\",\"rvrc\":\"1\",\"money\":\"1\",\"flowers\":\"1\",\"favorForums\":"
				+ "\"\",\"regdate\":\"\",\"postnum\":\"0\",\"digests\":\"0\",\"onlinetime\":\"0\"}}");
		login(a, "alice", "alice123");
		assertEquals(1, loggedIn().getSex());
	}

	@Test
	public void weiboSignInOfABoundAccountLogsIn() {
		// The server binds wb-2002 to bob, so this sign-in ends in a normal login as bob, with the
		// Weibo name sent as weiboname.
		Platform.setTestAccount("SinaWeibo", "wb-2002", "鲍微博");
		UserLoginActivity a = open(UserLoginActivity.class, new Intent(app, UserLoginActivity.class));
		click(a, "微博登录");
		waitClock(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("bob", loggedIn().getUsername());
		assertEquals("鲍微博", server.requests.stream().filter(r -> r.url.contains("weibologin")).findFirst().get()
				.param("weiboname"));
	}

	@Test
	public void qqSignInOfANewAccountBindsAnExistingOne() {
		// qq-9 matches no account, so the login screen opens the binder.
		UserBinderActivity b = qqBinder();
		assertEquals("绑定QQ账号", ((TextView) b.findViewById(R.id.title)).getText().toString());
		type(b, R.id.username, "alice");
		type(b, R.id.password, "alice123");
		b.findViewById(R.id.binder_btn).performClick();
		// A recorded activity start shows that the binding went through.
		waitClock(() -> shadowOf(b).peekNextStartedActivity() != null);
		assertEquals("qq-9", server.forum.accounts.get(1L).qqid);
		// The login screen the binder starts finishes by itself with the bound account, and the
		// binder finishes as well.
		UserLoginActivity l = open(UserLoginActivity.class, nextStarted(b, UserLoginActivity.class));
		waitClock(l::isFinishing);
		assertEquals("alice", loggedIn().getUsername());
		assertTrue(b.isFinishing());
	}

	@Test
	public void qqSignInOfANewAccountRegistersANewOneBoundToIt() {
		UserBinderActivity b = qqBinder();
		// A registration started from the binder binds the new account to qq-9 before logging it
		// in.
		click(b, "没有账号？注册新用户");
		UserRegistActivity r = fillRegistration(nextStarted(b, UserRegistActivity.class), "dave", "13900000009");
		r.findViewById(R.id.regist_btn).performClick();
		waitFor(r::isFinishing);
		assertEquals("qq-9", server.forum.account("dave").qqid);
		UserLoginActivity l = open(UserLoginActivity.class, nextStarted(r, UserLoginActivity.class));
		waitClock(l::isFinishing);
		assertEquals("dave", loggedIn().getUsername());
	}

	/** QQ sign-in with an id no account has: the login screen opens the binder. */
	private UserBinderActivity qqBinder() {
		Platform.setTestAccount("QZone", "qq-9", "小Q");
		UserLoginActivity a = open(UserLoginActivity.class, new Intent(app, UserLoginActivity.class));
		click(a, "QQ登录");
		// QQ authorization answers asynchronously, so waitFor runs the looper until an activity
		// start is recorded.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = nextStarted(a, UserBinderActivity.class);
		// The binder receives the QQ nickname as the qqName extra.
		assertEquals("小Q", i.getStringExtra("qqName"));
		return open(UserBinderActivity.class, i);
	}

	/** Fills the form with a fresh code sent to the phone. */
	private UserRegistActivity fillRegistration(Intent intent, String name, String phone) {
		// The code request must end in its success toast before the code can be read back from the
		// server's sms records.
		UserRegistActivity r = open(UserRegistActivity.class, intent);
		type(r, R.id.edt_username, name);
		type(r, R.id.edt_password, "secret1");
		type(r, R.id.edt_confirm_password, "secret1");
		type(r, R.id.edt_tel, phone);
		r.findViewById(R.id.btn_identify).performClick();
		waitFor(() -> "验证码发送成功".equals(toast()));
		// The second element of the last sms entry is searched for its first run of six digits,
		// and that run is typed as the code.
		Matcher m = Pattern.compile("\\d{6}").matcher(server.forum.sms.get(server.forum.sms.size() - 1)[1]);
		assertTrue(m.find());
		type(r, R.id.edt_identify, m.group());
		return r;
	}

	@Test
	public void registerSendsTheCodeChecksItAsTypedThenRegistersAndLogsIn() {
		UserLoginActivity login = open(UserLoginActivity.class, new Intent(app, UserLoginActivity.class));
		click(login, "注册新用户");
		Intent i = nextStarted(login, UserRegistActivity.class);
		UserRegistActivity r = fillRegistration(i, "dave", "13900000009");
		((RadioButton) r.findViewById(R.id.female)).setChecked(true);
		// Two seconds after the code request, the resend label must show a countdown number from
		// 170 to 179.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TextView codeBtn = r.findViewById(R.id.btn_identify);
		assertTrue(codeBtn.getText().toString(), codeBtn.getText().toString().matches("\\(17\\d\\)重新发送"));
		EditText code = r.findViewById(R.id.edt_identify);
		String right = code.getText().toString();
		ImageView mark = r.findViewById(R.id.identify_ic);
		// Any code that differs from the right one must show the error mark. Using 111111 when the
		// right code is 000000 keeps the two different.
		code.setText(right.equals("000000") ? "111111" : "000000");
		assertEquals(R.drawable.ic_edt_error, shadowOf(mark.getDrawable()).getCreatedFromResId());
		code.setText(right);
		assertEquals(R.drawable.ic_edt_right, shadowOf(mark.getDrawable()).getCreatedFromResId());

		// Registering finishes the form and starts an automatic login of the new account.
		r.findViewById(R.id.regist_btn).performClick();
		waitFor(r::isFinishing);
		Forum.Account dave = server.forum.account("dave");
		// The female radio button is sent as sex 2, and the password is stored as the MD5 of the
		// typed text.
		assertEquals(2, dave.sex);
		assertEquals(Forum.md5("secret1"), dave.password);
		UserLoginActivity auto = open(UserLoginActivity.class, nextStarted(r, UserLoginActivity.class));
		waitClock(auto::isFinishing);
		assertEquals(dave.uid, loggedIn().getUid());
	}

	@Test
	public void registerChecksFieldsAsTheyAreLeft() {
		UserRegistActivity r = open(UserRegistActivity.class, new Intent(app, UserRegistActivity.class));
		TextView error = r.findViewById(R.id.error_msg);
		// leave moves focus away after typing, so each check runs on focus loss. A two-letter name
		// and a name with a slash both fail the local format check.
		leave(r, R.id.edt_username, "ab", R.id.edt_password);
		assertEquals("你输入的账户名格式不正确", error.getText().toString());
		leave(r, R.id.edt_username, "al/ce", R.id.edt_password);
		assertEquals("你输入的账户名格式不正确", error.getText().toString());
		// A well-formed name is checked with the server, hence waitFor.
		leave(r, R.id.edt_username, "alice", R.id.edt_password);
		waitFor(() -> "用户名已存在".equals(error.getText().toString()));
		// A 5-character password fails the format rule. The confirmation is then compared with the
		// 6-character password typed before it.
		leave(r, R.id.edt_password, "12345", R.id.edt_confirm_password);
		assertEquals("您输入的密码格式不正确", error.getText().toString());
		type(r, R.id.edt_password, "123456");
		leave(r, R.id.edt_confirm_password, "1234567", R.id.edt_tel);
		assertEquals("您输入的两次密码不相同", error.getText().toString());
		// The server reports a taken phone. For a free phone the code button's background becomes
		// btn_regist_identify_off and the warning row stays hidden.
		type(r, R.id.edt_tel, "13800000002");
		waitFor(() -> "该手机已被绑定过".equals(error.getText().toString()));
		type(r, R.id.edt_tel, "13900000009");
		View codeBtn = r.findViewById(R.id.btn_identify);
		waitFor(() -> shadowOf(codeBtn.getBackground()).getCreatedFromResId() == R.drawable.btn_regist_identify_off);
		assertEquals(View.GONE, r.findViewById(R.id.wraninglayout).getVisibility());

		// With the server stopped, a name check that cannot reach it must still show a toast,
		// counted against the toasts shown before.
		server.stop();
		int shown = ShadowToast.shownToastCount();
		leave(r, R.id.edt_username, "erin", R.id.edt_password);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
	}

	/**
	 * Focus goes to the field before typing and then to next, which runs the field's leave check.
	 * idle runs whatever that check posts.
	 */
	private static void leave(Activity a, int field, String text, int next) {
		EditText e = a.findViewById(field);
		e.requestFocus();
		e.setText(text);
		a.findViewById(next).requestFocus();
		idle();
	}

	@Test
	public void registerWarnsOfATakenNameOrPhone() {
		// The local checks pass here, so at submit the server reports the taken name and then the
		// taken phone in a dialog. Neither attempt registers dave.
		UserRegistActivity r = fillRegistration(new Intent(app, UserRegistActivity.class), "alice", "13900000009");
		r.findViewById(R.id.regist_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(dialogView()).contains("用户名已存在"));
		type(r, R.id.edt_username, "dave");
		type(r, R.id.edt_tel, "13800000002");
		r.findViewById(R.id.regist_btn).performClick();
		waitFor(() -> texts(dialogView()).contains("该手机已被绑定过"));
		assertFalse(r.isFinishing());
		assertNull(server.forum.account("dave"));
	}

	/**
	 * The latest dialog's decor view, so texts can read its message.
	 */
	private static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void forgottenPasswordResetsOnTheHostPageAndReturnsOk() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class, new Intent(app, UserLoginActivity.class));
		click(login, "忘记密码？");
		// The reset screen is started for a result, so its intent comes from
		// getNextStartedActivityForResult.
		Intent i = shadowOf(login).getNextStartedActivityForResult().intent;
		UserForgetActivity f = open(UserForgetActivity.class, i);
		WebView web = f.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://"));
		// fetch plays the user's part in the web form: load the page, post the phone to get a
		// code, then post the code with the new password.
		assertTrue(fetch(url, null).contains("name=\"phone\""));
		fetch(url, "phone=13800000001");
		// resetCodes holds the code the server issued for that phone after the previous post.
		String done = fetch(url, "phone=13800000001&password=newpass1&code="
				+ server.forum.resetCodes.get("13800000001"));
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(done);
		assertTrue(done, m.find());
		// The finished page's first link, unescaped, goes to the WebViewClient as a tap. The
		// screen must then finish with RESULT_OK.
		String link = m.group(1).replace("&amp;", "&");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(Forum.md5("newpass1"), server.forum.accounts.get(1L).password);
	}

	@Test
	public void loggedInUserCentreShowsTheMemberWithBadgesAndOpensItsEntries() {
		login("alice", "alice123");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Stored badge counts: 3 messages shows the number, and 0 notifications hides its badge.
		prefs().edit().putInt(Config.USER_MESSAGE_COUNT_KEY, 3).putInt(Config.USER_NOTIFY_COUNT_KEY, 0).commit();
		RootTabActivity root = root();
		UserCenterActivity c = tab(root, R.id.tabitem3);
		TextView name = c.findViewById(R.id.username);
		assertEquals("alice", name.getText().toString());
		// The name takes the colour Util gives for sex 2.
		assertEquals(Util.getSexColor(2), name.getCurrentTextColor());
		List<String> shown = texts(c.findViewById(R.id.info));
		assertTrue(shown.toString(), shown.containsAll(List.of("小艾", "120", "12")));
		assertEquals("3", ((TextView) c.findViewById(R.id.messageCount)).getText().toString());
		assertEquals(View.GONE, c.findViewById(R.id.notifyCount).getVisibility());
		// The avatar of uid 1 must be requested from the server as face/1.jpg.
		waitFor(() -> server.requests.stream().anyMatch(r -> r.url.endsWith("face/1.jpg")));

		// Each label must start its screen. Starts made from the tab child are read from root.
		String[] labels = { "我的消息", "回复提醒", "我的帖子", "我的收藏", "我的活动" };
		Class<?>[] screens = { MessageActivity.class, NotifyActivity.class, MyThreadTabActivity.class,
				FavorThreadActivity.class, MyActActivity.class };
		for (int k = 0; k < labels.length; k++) {
			click(c, labels[k]);
			nextStarted(root, screens[k]);
		}
		click(c, "账号管理");
		nextStarted(root, UserManagerActivity.class);
		c.findViewById(R.id.info).performClick();
		// Tapping the member info opens the profile with the logged-in uid.
		assertEquals(1, nextStarted(root, UserInfoActivity.class).getLongExtra("uid", 0));
	}

	@Test
	public void profileShowsTheMemberAndOffersSendingOnlyToOthers() {
		login("alice", "alice123");
		// While logged in as uid 1, the profile of uid 2 loads from the server, so waitFor runs
		// until the username arrives.
		Intent bobs = new Intent(app, UserInfoActivity.class).putExtra("uid", 2L);
		UserInfoActivity other = open(UserInfoActivity.class, bobs);
		TextView name = other.findViewById(R.id.username);
		waitFor(() -> "bob".equals(name.getText().toString()));
		assertTrue(texts(other.getWindow().getDecorView()).containsAll(List.of("老鲍", "80", "3", "2012-06-15 20:30")));
		other.findViewById(R.id.send).performClick();
		assertEquals("bob", nextStarted(other, MessageSendActivity.class).getStringExtra("username"));

		// The user's own profile hides the send button.
		UserInfoActivity own = open(UserInfoActivity.class, new Intent(app, UserInfoActivity.class).putExtra("uid", 1L));
		assertEquals(View.GONE, own.findViewById(R.id.send).getVisibility());
	}

	@Test
	public void accountManagerActsOnThePressedRow() {
		// Two logins leave two stored accounts, listed in login order: bob, then alice.
		login("bob", "bob12345");
		login("alice", "alice123");
		UserCenterActivity c = tab(root(), R.id.tabitem3);
		click(c, "账号管理");
		UserManagerActivity m = open(UserManagerActivity.class, new Intent(app, UserManagerActivity.class));
		ListView list = m.findViewById(R.id.listview);
		// populateItems lays out the rows so getChildAt can reach them.
		shadowOf(list).populateItems();
		assertEquals(List.of("bob", "alice"), texts(list));

		// Tapping the logged-in account's row offers 注销账号 as the first item.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("注销账号", menuItems().get(0));
		ShadowDialog.getLatestDialog().dismiss();
		// A long press on the other row opens a dialog titled with that account. Switching to it
		// rebuilds the adapter, so waitClock waits for a different adapter object.
		list.getChildAt(0).performLongClick();
		assertEquals("bob", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		Object before = list.getAdapter();
		choose("登录账号");
		waitClock(() -> list.getAdapter() != before);
		assertEquals("bob", loggedIn().getUsername());

		// Logging out the current account clears the stored login and both cookie names.
		list.performItemClick(list.getChildAt(0), 0, 0);
		choose("注销账号");
		assertNull(loggedIn());
		assertNull(prefs().getString("bbs_cookie_name", null));
		assertNull(prefs().getString("my_cookie_name", null));

		// Deleting the other row's account leaves only bob in the rebuilt list.
		list.performItemClick(list.getChildAt(1), 1, 1);
		choose("删除账号");
		shadowOf(list).populateItems();
		assertEquals(List.of("bob"), texts(list));

		// 添加账号 starts the login screen for a result. Delivering RESULT_OK must finish the manager.
		click(m, "添加账号");
		Intent add = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(UserLoginActivity.class.getName(), add.getComponent().getClassName());
		shadowOf(m).receiveResult(add, Activity.RESULT_OK, null);
		assertTrue(m.isFinishing());
	}

	/**
	 * Reads the latest AlertDialog's list items as strings, in order.
	 */
	private static List<String> menuItems() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<>();
		for (int k = 0; k < d.getListView().getAdapter().getCount(); k++) {
			items.add(d.getListView().getAdapter().getItem(k).toString());
		}
		return items;
	}

	/**
	 * Clicks the latest dialog's item with this text, failing with the item list when it is
	 * absent, then idles.
	 */
	private static void choose(String item) {
		int k = menuItems().indexOf(item);
		assertTrue(item + " not in " + menuItems(), k >= 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(k);
		idle();
	}

	/**
	 * Clears the QZone and SinaWeibo test accounts that tests set, so a later test starts with
	 * neither.
	 */
	@After
	public void noPlatformAccounts() {
		Platform.setTestAccount("QZone", null, null);
		Platform.setTestAccount("SinaWeibo", null, null);
	}
}
