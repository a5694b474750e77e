/*
 * Calls each forum action directly with the parameters its screen would build and checks what
 * reaches the OnActionLoadListener. run attaches a Got recorder, starts the request and drives the
 * main looper until loadFinished or loadFailed is called. ok and failed then assert which callback
 * it was and return the map or the error text. The checks cover the ForumServer's fixed data, its
 * error codes, scripted unparseable bodies and a stopped server.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nordeto.R;
import com.zalnovex.action.*;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.common.AesUtil;
import com.zalnovex.common.Config;
import com.zalnovex.common.MD5;
import com.zalnovex.common.Util;
import com.zalnovex.entity.VersionEntity;
import com.zalnovex.entity.finaldb.UserTableEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import forum.Forum;

/** Each action as its screen calls it, against the forum stand-in, and the failure paths it handles. */
public class ActionsTest extends ForumTestCase {

	/**
	 * Actions get the application context and a main-looper handler, so their callbacks run when
	 * waitFor idles that looper.
	 */
	private final Context c = RuntimeEnvironment.getApplication();
	private final Handler h = new Handler(Looper.getMainLooper());

	/**
	 * Records the last callback. Both flags can end up set, as the version check on a bad body
	 * shows.
	 */
	static class Got implements BaseAction.OnActionLoadListener {
		Map<String, Object> map;
		boolean finished, failed;
		String error;

		public void loadFinished(Map<String, Object> m) {
			map = m;
			finished = true;
		}

		public void loadFailed(String e, HttpResponse r) {
			error = e;
			failed = true;
		}
	}

	private Got run(BaseAction a, JSONObject params) {
		Got g = new Got();
		a.setOnActionLoadListener(g);
		a.startRequest(params);
		waitFor(() -> g.finished || g.failed);
		return g;
	}

	private Map<String, Object> ok(BaseAction a, JSONObject params) {
		Got g = run(a, params);
		// The error text goes into the message so a failing call shows why.
		assertTrue("failed: " + g.error, g.finished && !g.failed);
		return g.map;
	}

	private String failed(BaseAction a, JSONObject params) {
		Got g = run(a, params);
		assertTrue("no failure", g.failed);
		return g.error;
	}

	/**
	 * Builds a JSONObject from alternating keys and values. An odd count throws out of bounds, and
	 * a non-String key throws ClassCastException.
	 */
	private static JSONObject p(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** uid, username, password token and the xzkey/randomStr pair, as the logged-in screens send them. */
	private JSONObject me(long uid, Object... more) throws Exception {
		Forum.Account a = server.forum.accounts.get(uid);
		Map<String, String> key = Util.getXiziKeyParams();
		// The extra pairs go in first, so uid, username and password always overwrite any in more.
		// Callers that want a bad field put it afterwards, as the retCode test does.
		JSONObject o = p(more).put("uid", uid).put("username", a.username).put("password", a.token());
		return o.put("xzkey", key.get("xzkey")).put("randomStr", key.get("randomStr"));
	}

	private static String bbsData(Object... kv) throws Exception {
		return p(kv).toString();
	}

	/** The ids (getTid, getMid, getUid) of a result list, in order. */
	private static List<Long> ids(Object list, String getter) throws Exception {
		List<Long> out = new ArrayList<>();
		// Calls the named getter by reflection. Its value must box to Long, so an int getter fails
		// the cast.
		for (Object o : (List<?>) list) out.add((Long) o.getClass().getMethod(getter).invoke(o));
		return out;
	}

	private static List<Long> tids(Object list) throws Exception {
		return ids(list, "getTid");
	}

	/**
	 * The most recent request the server recorded.
	 */
	private forum.ForumServer.Request last() {
		return server.requests.get(server.requests.size() - 1);
	}

	@Test
	public void listActionsAnswerFromTheForumState() throws Exception {
		Map<String, Object> m = ok(new AllThreadAction(c, h), p("fid", 1, "ordertype", 1, "page", 1));
		// Forum 1 with ordertype 1 must list threads 101, 112, 111, 103, 102, in that order.
		assertEquals(List.of(101L, 112L, 111L, 103L, 102L), tids(m.get("data")));
		assertEquals(List.of(104L, 105L, 113L), tids(ok(new HotThreadAction(c, h), p("fid", 2, "page", 1)).get("data")));
		assertEquals(List.of(102L), tids(ok(new ThreadSearchAction(c, h), p("keyword", "西湖", "count", 0)).get("pushdata")));
		assertEquals(List.of(3L, 2L), ids(ok(new ForumManagerAction(c, h), p("fid", 2)).get("data"), "getUid"));

		HomeAction home = new HomeAction(c, h);
		// The sort id 4353 must send HomeAction to the newhome URL, as the check on the last
		// request shows.
		home.setSortUrl(4353);
		m = ok(home, null);
		assertTrue(last().url.endsWith("f=newhome"));
		assertEquals(true, m.get("more"));
		// With count 10, threads 104, 105 and 101 are left, so more becomes false.
		m = ok(new HomeMoreAction(c, h), p("count", 10));
		assertEquals(List.of(104L, 105L, 101L), tids(m.get("pushdata")));
		assertEquals(false, m.get("more"));

		m = ok(new PostContentAction(c, h), p("tid", 102L, "pid", 1005L));
		assertEquals("alice:手机拍的，没有修图。", m.get("author") + ":" + m.get("postcontent"));
		m = ok(new PostInitAction(c, h), p("uid", 1L, "username", "alice", "tid", 102L));
		assertEquals("1 true false", m.get("total") + " " + m.get("favor") + " " + m.get("good"));
		assertEquals(1, ok(new PostTotalAction(c, h), p("tid", 102L)).get("total"));
		m = ok(new UserInfoAction(c, h), p("uid", 2L));
		assertEquals("bob 老鲍 1", m.get("username") + " " + m.get("handle") + " " + m.get("sex"));
		assertEquals("1.0", ((VersionEntity) ok(new VersionCheckAction(c, h), p("versioncode", 0)).get("pushdata"))
				.getVersionname());

		assertEquals(List.of(1L), ids(ok(new MessageAction(c, h), me(1, "page", 1)).get("data"), "getMid"));
		assertEquals(List.of(2L, 1L, 2L), ids(ok(new MessageDetailAction(c, h), me(1, "mid", 1L, "count", 0))
				.get("pushdata"), "getUid"));
		m = ok(new MessageNotifyAction(c, h), me(1));
		assertEquals("0 1", m.get("message") + " " + m.get("notify"));
		assertEquals(List.of(102L, 102L), tids(ok(new NotifyAction(c, h), me(1, "page", "1")).get("data")));
		assertEquals("1", ok(new UserCheckUsernameAction(c, h), p("username", "dave")).get("status"));
		assertEquals("\"该手机已被绑定过\"", ok(new UserCheckPhoneAction(c, h), p("phone", "13800000002")).get("status"));

		// TodayPostNumAction reports through preferences rather than the listener, so the test
		// waits for the key to appear.
		new TodayPostNumAction(c, h).startRequest(null);
		waitFor(() -> prefs().contains(Config.TODAY_POST_NUM_KEY));
		String today = prefs().getString(Config.TODAY_POST_NUM_KEY, "");
		assertEquals(1, new JSONObject(today).getJSONObject("items").getInt("1"));
	}

	/** The params UserRegistActivity.onDealParams builds. */
	private JSONObject regist(String name, String phone, String sign) throws Exception {
		// Rebuilds the registration form's encoding: the AES-encrypted password, xzkey as the MD5
		// of sign plus a random string, and that random string AES-encrypted.
		AesUtil aes = new AesUtil("YOUR_AES_KEY".getBytes(), "YOUR_AES_IV".getBytes(), 1);
		String r = Util.randomString("abcdef0123", 12);
		return p("username", name, "password", aes.aesEncrypt("dave1234"), "phone", phone, "gender", 2,
				"xzkey", new MD5().getCode(sign + r), "randomStr", aes.aesEncrypt(r));
	}

	@Test
	public void userRegistActionRegistersAndReportsTheStatusCode() throws Exception {
		// statusCode 0 means registered. The stored password is the MD5 of the plain one, and
		// gender 2 becomes sex 2.
		Map<String, Object> m = ok(new UserRegistAction(c, h), regist("dave", "13900000001", "YOUR_SIGN_KEY"));
		assertEquals(0, m.get("statusCode"));
		Forum.Account dave = server.forum.account("dave");
		assertEquals(Forum.md5("dave1234") + " 2", dave.password + " " + dave.sex);
		// Refusals still arrive through loadFinished, with a status code and text: a taken name, a
		// taken phone, and a signature built with another sign.
		assertEquals("101 用户名已存在", status(regist("dave", "13900000002", "YOUR_SIGN_KEY")));
		assertEquals("102 该手机已被绑定过", status(regist("erin", "13900000001", "YOUR_SIGN_KEY")));
		assertEquals("-1 签名验证失败", status(regist("erin", "13900000003", "OTHER")));
	}

	/**
	 * Runs a registration that must finish and joins its status code and text.
	 */
	private String status(JSONObject params) {
		Map<String, Object> m = ok(new UserRegistAction(c, h), params);
		return m.get("statusCode") + " " + m.get("text");
	}

	@Test
	public void retCodesReachTheListenerAsTheActionsRouteThem() throws Exception {
		// Changing xzkey after the pair was made breaks the signature check.
		JSONObject badKey = me(1, "page", 1).put("xzkey", "0");
		assertEquals("签名验证失败", failed(new MessageAction(c, h), badKey));
		assertEquals("对话不存在", failed(new MessageDetailAction(c, h), me(1, "mid", 2L, "count", 0)));
		assertEquals("不能给自己发私信", failed(new MessageSendAction(c, h), me(1, "tousername", "alice", "content", "x")));
		// A wrong password token fails user verification.
		assertEquals("用户验证失败，请重新登录", failed(new NotifyAction(c, h), me(1, "page", "1").put("password", "x")));
		assertEquals("用户验证失败，请重新登录", failed(new MessageNotifyAction(c, h), me(1).put("password", "x")));
		Map<String, String> key = Util.getXiziKeyParams();
		assertEquals("密码错误", failed(new UserLoginAction(c, h), p("username", "alice", "password", "x", "loginip",
				"1", "httpbrown", "x", "type", 1, "xzkey", key.get("xzkey"), "randomStr", key.get("randomStr"))));
		// Binder answers also come through loadFinished: ret 102 for an unbound Weibo id and 0 for
		// the bound wb-2002.
		assertEquals(102, ok(new UserBinderAction(c, h), p("username", "", "uid", 0, "weiboid", "wb-9", "weiboname",
				"x", "xzkey", key.get("xzkey"), "randomStr", key.get("randomStr"))).get("ret"));
		assertEquals(0, ok(new UserBinderAction(c, h), p("weiboid", "wb-2002", "weiboname", "x", "xzkey",
				key.get("xzkey"), "randomStr", key.get("randomStr"))).get("ret"));
		// A repeated ping finishes with success false and a message rather than failing.
		Map<String, Object> m = ok(new PostGoodAction(c, h), p("data", bbsData("uid", 2L, "tid", 102L)));
		assertEquals("false 您已经顶过了", m.get("success") + " " + m.get("msg"));
		assertEquals("用户验证失败，请重新登录", failed(new CreatePostAction(c, h), p("data", bbsData("fid", 1, "uid", 1L,
				"password", "x", "title", "t", "content", "c"))));
		UserTableEntity nobody = new UserTableEntity();
		nobody.setUid(99);
		// An unknown uid 99 fails with the server's text.
		assertEquals("用户不存在", failed(new DoFavorForumAction(c, h), p("fid", 1, "userentity", nobody)));
	}

	@Test
	public void anUnparseableBodyEndsInLoadFailed() throws Exception {
		String bad = "<html>502 Bad Gateway</html>";
		// answerNext swaps the next matching reply for an HTML body. Each action reports the parse
		// failure its own way: null, a fixed text or the exception's text.
		server.answerNext("f=allthread", bad);
		assertNull(failed(new AllThreadAction(c, h), p("fid", 1, "page", 1)));
		server.answerNext("action=ping", bad);
		assertEquals("顶失败", failed(new PostGoodAction(c, h), p("data", bbsData("uid", 1L, "tid", 103L))));
		server.answerNext("action=reply", bad);
		assertNull(failed(new ReplyAction(c, h), p("data", bbsData("tid", 101L))));
		server.answerNext("weibologin", bad);
		assertTrue(failed(new UserBinderAction(c, h), p("weiboid", "x")).startsWith("org.json.JSONException"));
		server.answerNext("api/regist", bad);
		assertNull(failed(new UserRegistAction(c, h), regist("x", "1", "YOUR_SIGN_KEY")));
		server.answerNext("androidversion", bad);
		// VersionCheckAction calls both callbacks on a bad body and leaves pushdata null.
		Got g = run(new VersionCheckAction(c, h), p("versioncode", 0));
		assertTrue(g.failed && g.finished && g.map.get("pushdata") == null);
	}

	@Test
	public void aFailedConnectionEndsInLoadFailed() throws Exception {
		JSONObject detail = me(1, "mid", 1L, "count", 0);
		// With the server stopped, each action's connection failure reaches loadFailed with its
		// own text, or with null for the message detail.
		server.stop();
		assertEquals(c.getString(R.string.LABEL_CONNECTION_TIME_OUT), failed(new HomeAction(c, h), null));
		assertEquals("网络异常，稍候再试", failed(new ReplyAction(c, h), p("data", "{}")));
		assertEquals("顶失败", failed(new PostGoodAction(c, h), p("data", "{}")));
		assertNull(failed(new MessageDetailAction(c, h), detail));
		assertTrue(failed(new UserRegistAction(c, h), regist("x", "1", "YOUR_SIGN_KEY")) != null);
	}
}
