// Stands in for the forum's server-side scripts: every endpoint the app calls, answered from the Forum state.
package forum;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import forum.Forum.Account;
import forum.Forum.Conversation;
import forum.Forum.Event;
import forum.Forum.Notice;
import forum.Forum.Post;
import forum.Forum.Topic;
import forum.ForumServer.Request;
import forum.ForumServer.Upload;

public class Api {

	/** R.string.BBS_KEY: the xzkey of the BBS phone API. */
	public static final String BBS_KEY = "forum-bbs-key";
	/** R.string.BBS_API_KEY: the bbsApiKey of setFavorForum. */
	public static final String BBS_API_KEY = "forum-bbs-api-key";
	/** Account requests carry xzkey = MD5(SIGN_KEY + r) and random = AES(r) with this key material. */
	public static final String SIGN_KEY = "YOUR_SIGN_KEY", AES_KEY = "YOUR_AES_KEY", AES_IV = "YOUR_AES_IV";

	static final class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final Forum f;

	Api(Forum forum) {
		this.f = forum;
	}

	static Answer text(String s) {
		return new Answer(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer json(Object o) {
		return new Answer(200, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Answer html(String title, String body) {
		String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title></head>" + body
				+ "</html>";
		return new Answer(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	Answer handle(Request r) {
		String path = r.path;
		if (path.endsWith("server2/index.php")) {
			return mobile(r.query.get("m") + "/" + r.query.get("f"), r);
		}
		if (path.endsWith("api/xz_phone_api.php")) {
			return bbs(r.query.getOrDefault("action", ""), r);
		}
		if (path.endsWith("index.php") && r.query.containsKey("r")) {
			return portal(r.query.get("r"), r);
		}
		if (path.endsWith("read.php")) {
			return read(r);
		}
		if (path.contains("/attachment/") || path.contains("/images/")) {
			return picture(r);
		}
		return null;
	}

	// ---- server2/index.php?a=bbs&m=..&f=..

	private Answer mobile(String mf, Request r) {
		switch (mf) {
		case "activity/newactivity": {
			List<Event> all = events(e -> true);
			Map<String, Object> counts = new LinkedHashMap<>();
			counts.put("0", all.size());
			for (Event e : all) {
				counts.merge(String.valueOf(e.typeid), 1, (a, b) -> (Integer) a + (Integer) b);
			}
			return json(Json.obj("items", map(all.subList(0, Math.min(3, all.size())), this::act), "new_type_count", counts));
		}
		case "activity/newactivitylist": {
			String type = r.param("typeid");
			return paged(events(e -> type == null || "0".equals(type) || String.valueOf(e.typeid).equals(type)),
					num(r, "page"), this::act);
		}
		case "activity/myactivity": {
			long uid = num(r, "uid");
			return paged(events(e -> e.signups.contains(uid) || f.topics.get(e.tid).first().uid == uid), num(r, "page"),
					this::act);
		}
		case "thread/allthread": {
			Comparator<Topic> order = num(r, "ordertype") == 1 ? by(t -> t.first().date) : by(Topic::lastpost);
			Comparator<Topic> topped = Comparator.comparingInt(t -> -t.topped);
			return paged(topics(t -> t.fid == num(r, "fid"), topped.thenComparing(order)), num(r, "page"), this::item);
		}
		case "thread/hotthread":
			return paged(topics(t -> t.fid == num(r, "fid"), Comparator.comparingInt(t -> -t.hits)), num(r, "page"),
					this::item);
		case "thread/favorthread":
			return paged(topics(t -> t.favoredBy.contains(num(r, "uid")), by(Topic::lastpost)), num(r, "page"), this::item);
		case "thread/mysubject":
			return paged(topics(t -> t.first().uid == num(r, "uid"), by(t -> t.first().date)), num(r, "page"), this::item);
		case "thread/myreply":
			return paged(topics(t -> t.posts.stream().skip(1).anyMatch(p -> p.uid == num(r, "uid")), by(Topic::lastpost)),
					num(r, "page"), this::item);
		case "thread/search": {
			String key = r.param("keyword") == null ? "" : r.param("keyword").toLowerCase();
			List<Topic> found = topics(t -> !key.isEmpty() && t.subject.toLowerCase().contains(key), by(t -> t.first().date));
			int from = (int) num(r, "count");
			return json(Json.obj("items", found.isEmpty() ? "" : map(Forum.slice(found, from), this::item), "total",
					found.size(), "hasmore", found.size() > from + Forum.pageSize ? 1 : 0));
		}
		case "thread/forummanager": {
			Forum.Board b = f.boards.get((int) num(r, "fid"));
			List<Object> list = new ArrayList<>();
			for (long uid : b == null ? Collections.<Long>emptyList() : b.managers) {
				Account a = f.accounts.get(uid);
				list.add(Json.obj("uid", a.uid, "username", a.username, "faceurl", a.faceurl(), "handle", a.membername,
						"sex", a.sex));
			}
			return json(list);
		}
		case "thread/newhome":
		case "thread/newhomehot": {
			List<Topic> l = home(mf.endsWith("hot"));
			Map<String, Object> o = Json.obj("hotimage", map(f.focus, x -> Json.obj("tid", x.tid, "title", x.title, "image",
					x.image, "url", x.url)));
			Topic head = f.topics.get(f.headline);
			o.put("headline", head == null ? List.of() : List.of(Json.obj("tid", head.tid, "subject", head.subject)));
			Forum.Focus rec = f.recommend;
			o.put("imagetext", rec == null ? List.of() : List.of(Json.obj("tid", rec.tid, "subject", rec.title, "descript",
					rec.descript, "image", rec.image, "url", rec.url)));
			o.put("pushdata", map(Forum.slice(l, 0), this::push));
			o.put("hasmore", l.size() > Forum.pageSize ? 1 : 0);
			return json(o);
		}
		case "thread/newhomemore":
		case "thread/newhomemorehot": {
			List<Topic> l = home(mf.endsWith("hot"));
			int from = (int) num(r, "count");
			return json(Json.obj("pushdata", map(Forum.slice(l, from), this::push), "hasmore",
					l.size() > from + Forum.pageSize ? 1 : 0));
		}
		case "forum/forums": {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
			for (Forum.Group g : f.groups) {
				x.append("  <category name=\"").append(esc(g.name)).append("\" icon=\"").append(esc(g.icon)).append("\">\n");
				for (Forum.Board b : g.boards) {
					x.append("    <forum fid=\"").append(b.fid).append("\">").append(esc(b.name)).append("</forum>\n");
				}
				x.append("  </category>\n");
			}
			return new Answer(200, "text/xml; charset=UTF-8",
					x.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
		}
		case "forum/todayPostNum": {
			Map<String, Object> counts = new LinkedHashMap<>();
			for (int fid : f.boards.keySet()) {
				counts.put(String.valueOf(fid), f.topics.values().stream().filter(t -> t.fid == fid)
						.flatMap(t -> t.posts.stream()).filter(p -> p.date.startsWith(Forum.today())).count());
			}
			return json(Json.obj("items", counts));
		}
		case "member/setFavorForum": {
			Account a = f.accounts.get(num(r, "uid"));
			int fid = (int) num(r, "fid");
			if (!BBS_API_KEY.equals(r.param("bbsApiKey"))) {
				return json(Json.obj("success", 0, "msg", "接口密钥错误"));
			}
			if (a == null || !f.boards.containsKey(fid)) {
				return json(Json.obj("success", 0, "msg", a == null ? "用户不存在" : "版块不存在"));
			}
			boolean removed = a.favorForums.remove((Integer) fid);
			if (!removed) {
				a.favorForums.add(fid);
			}
			return json(Json.obj("success", removed ? 2 : 1, "favorForums", favorForums(a)));
		}
		case "member/memberInfo": {
			Account a = f.accounts.get(num(r, "uid"));
			if (a == null) {
				return json(Json.obj("success", 0));
			}
			long posts = f.topics.values().stream().flatMap(t -> t.posts.stream()).filter(p -> p.uid == a.uid).count();
			long digests = f.topics.values().stream().filter(t -> t.digest > 0 && t.first().uid == a.uid).count();
			return json(Json.obj("success", 1, "info", Json.obj("uid", "" + a.uid, "username", a.username, "membername",
					a.membername, "faceurl", a.faceurl(), "sex", "" + a.sex, "rvrc", "" + a.rvrc, "money", "" + a.money,
					"flowers", "" + a.flowers, "favorForums", favorForums(a), "regdate", a.regdate, "postnum", "" + posts,
					"digests", "" + digests, "onlinetime", "" + a.onlinetime)));
		}
		case "post/postcontent": {
			Post p = f.post(num(r, "pid"));
			if (p == null || p.tid != num(r, "tid")) {
				return json(Json.obj());
			}
			return json(Json.obj("author", f.name(p.uid), "post", unquoted(p.content)));
		}
		case "post/postinit":
		case "post/posttotal": {
			Topic t = f.topics.get(num(r, "tid"));
			if (t == null) {
				return json(Json.obj());
			}
			Map<String, Object> o = Json.obj("total", Forum.pages(t.posts.size()));
			long uid = num(r, "uid");
			if (mf.endsWith("postinit") && f.accounts.containsKey(uid)) {
				o.put("favor", t.favoredBy.contains(uid) ? 1 : 0);
				o.put("good", t.goodBy.contains(uid) ? 1 : 0);
			}
			return json(o);
		}
		case "extend/androidversion": {
			Forum.Version v = f.version;
			if (v == null || v.code <= num(r, "version_code")) {
				return json(Json.obj());
			}
			return json(Json.obj("version_code", v.code, "version_name", v.name, "url", v.url, "content", v.content));
		}
		default:
			return null;
		}
	}

	private List<Event> events(Predicate<Event> which) {
		return f.events.stream().filter(which).sorted(Comparator.comparing((Event e) -> e.startdate).reversed())
				.collect(Collectors.toList());
	}

	private List<Topic> topics(Predicate<Topic> which, Comparator<Topic> order) {
		return f.topics.values().stream().filter(which).sorted(order.thenComparing(t -> -t.tid)).collect(Collectors.toList());
	}

	private List<Topic> home(boolean hot) {
		return topics(t -> true, hot ? Comparator.comparingInt(t -> -t.hits) : by(t -> t.first().date));
	}

	/** Newest first by a date string. */
	private static Comparator<Topic> by(Function<Topic, String> date) {
		return Comparator.comparing(date).reversed();
	}

	private static <T> List<Object> map(List<T> l, Function<T, Object> fn) {
		return l.stream().map(fn).collect(Collectors.toList());
	}

	private static <T> Answer paged(List<T> all, long page, Function<T, Object> fn) {
		return json(Json.obj("items", map(Forum.page(all, (int) page), fn), "total", Forum.pages(all.size())));
	}

	private Object item(Topic t) {
		return Json.obj("tid", t.tid, "ifupload", t.ifupload() ? 1 : 0, "topped", t.topped, "digest", t.digest, "subject",
				t.subject, "author", f.name(t.first().uid), "replies", t.replies(), "postdate", t.first().date);
	}

	private Object push(Topic t) {
		return Json.obj("tid", t.tid, "subject", t.subject, "forumtwoname", f.boards.get(t.fid).name, "author",
				f.name(t.first().uid), "postdate", t.first().date, "hits", t.hits);
	}

	private Object act(Event e) {
		Topic t = f.topics.get(e.tid);
		Account a = f.accounts.get(t.first().uid);
		return Json.obj("tid", e.tid, "author", a.username, "startdate", e.startdate, "sex", a.sex, "subject", t.subject,
				"signupnum", e.signups.size(), "faceurl", a.faceurl());
	}

	private String favorForums(Account a) {
		StringBuilder sb = new StringBuilder();
		for (int fid : a.favorForums) {
			if (f.boards.containsKey(fid)) {
				sb.append(fid).append(',').append(f.boards.get(fid).name).append(';');
			}
		}
		return sb.toString();
	}

	/** A post's own text, without the posts it quotes. */
	private static String unquoted(String content) {
		return content.replaceAll("(?s)\\[quote\\].*?\\[/quote\\]", "").trim();
	}

	// ---- api/xz_phone_api.php?action=..

	private Answer bbs(String action, Request r) {
		if (!BBS_KEY.equals(r.param("xzkey"))) {
			return json(Json.obj("error", "xzkey错误"));
		}
		Map<?, ?> d;
		try {
			d = (Map<?, ?>) Json.parse(r.param("data"));
		} catch (RuntimeException e) {
			return json(Json.obj("error", "数据格式错误"));
		}
		Account a = f.accounts.get(num(d.get("uid")));
		if (action.equals("post") || action.equals("reply")) {
			if (a == null || !a.token().equals(d.get("password"))) {
				return json(Json.obj("error", "用户验证失败，请重新登录"));
			}
			String content = d.get("content") == null ? "" : d.get("content").toString();
			if (action.equals("post")) {
				String title = d.get("title") == null ? "" : d.get("title").toString().trim();
				if (!f.boards.containsKey((int) num(d.get("fid")))) {
					return json(Json.obj("error", "版块不存在"));
				}
				if (title.isEmpty() || content.trim().isEmpty()) {
					return json(Json.obj("error", "标题和内容不能为空"));
				}
				Topic t = new Topic();
				t.tid = f.topics.keySet().stream().mapToLong(x -> x).max().orElse(0) + 1;
				t.fid = (int) num(d.get("fid"));
				t.subject = title;
				f.topics.put(t.tid, t);
				addPost(t, a, content, r);
				return json(Json.obj("items", t.tid));
			}
			Topic t = f.topics.get(num(d.get("tid")));
			if (t == null) {
				return json(Json.obj("error", "帖子不存在"));
			}
			if (content.trim().isEmpty()) {
				return json(Json.obj("error", "回复内容不能为空"));
			}
			Post p = addPost(t, a, content, r);
			Matcher q = Pattern.compile("(?s)^\\[quote\\](.*?):(.*?)\\[/quote\\]")
					.matcher(content);
			Post quoted = null;
			if (q.find()) {
				Account qa = f.account(q.group(1));
				for (Post o : t.posts) {
					if (qa != null && o.uid == qa.uid && o != p && unquoted(o.content).equals(q.group(2))) {
						quoted = o;
					}
				}
			}
			if (quoted != null) {
				f.notice(quoted.uid, a.uid, t.tid, 2, unquoted(content));
			}
			if (quoted == null || quoted.uid != t.first().uid) {
				f.notice(t.first().uid, a.uid, t.tid, 1, unquoted(content));
			}
			return json(Json.obj("items", p.pid));
		}
		Topic t = f.topics.get(num(d.get("tid")));
		if (a == null || t == null) {
			return json(Json.obj("error", a == null ? "用户不存在" : "帖子不存在"));
		}
		switch (action) {
		case "favor":
			t.favoredBy.add(a.uid);
			return json(Json.obj("success", 1));
		case "unfavor":
			t.favoredBy.remove(a.uid);
			return json(Json.obj("success", 1));
		case "ping":
			if (!t.goodBy.add(a.uid)) {
				return json(Json.obj("error", "您已经顶过了"));
			}
			f.notice(t.first().uid, a.uid, t.tid, 3, t.subject);
			return json(Json.obj("success", 1));
		case "unping":
			if (!t.goodBy.remove(a.uid)) {
				return json(Json.obj("error", "您还没有顶过"));
			}
			return json(Json.obj("success", 1));
		default:
			return null;
		}
	}

	private Post addPost(Topic t, Account a, String content, Request r) {
		Post p = new Post();
		p.pid = f.nextPid();
		p.tid = t.tid;
		p.uid = a.uid;
		p.date = Forum.now();
		p.content = content;
		for (Upload u : r.files.values()) {
			p.aids.add(f.attach(u.filename, u.data).aid);
		}
		t.posts.add(p);
		return p;
	}

	// ---- index.php?r=.. on the portal, the community and the reset host

	private Answer portal(String route, Request r) {
		switch (route) {
		case "api/checkusername":
			return text(f.account(r.param("username")) == null ? "1" : Json.quote("用户名已存在", true));
		case "api/checkphone":
			return text(byPhone(r.param("phone")) == null ? "1" : Json.quote("该手机已被绑定过", true));
		case "api/sendtelmsg": {
			String phone = r.param("phone");
			if (phone == null || !phone.matches("1\\d{10}") || r.param("message") == null) {
				return text(Json.quote("手机号码格式不正确", true));
			}
			f.sms.add(new String[] { phone, r.param("message") });
			return text("1");
		}
		case "api/regist":
			return regist(r);
		case "apiauth/login":
			return login(r);
		case "apiauth/weibologin":
		case "apiauth/qqlogin":
			return binder(r, route.endsWith("qqlogin"));
		case "apiauth/messagelist":
		case "apiauth/messagedetail":
		case "apiauth/sendmessage":
		case "apiauth/localnotice":
		case "apiauth/replynotice": {
			if (!signed(r)) {
				return ret(102, "签名验证失败");
			}
			Account a = f.accounts.get(num(r, "uid"));
			if (a == null || !a.username.equals(r.param("username")) || !a.token().equals(r.param("password"))) {
				return ret(103, "用户验证失败，请重新登录");
			}
			return messages(route.substring(8), a, r);
		}
		case "members/resetbyphone":
			return reset(r);
		default:
			return null;
		}
	}

	private Account byPhone(String phone) {
		return f.accounts.values().stream().filter(a -> a.phone.equals(phone)).findFirst().orElse(null);
	}

	private static Answer ret(int ret, String text) {
		return json(Json.obj("ret", ret, "text", text));
	}

	private static Answer ret(String text, Object data) {
		return json(Json.obj("ret", 0, "text", text, "data", data));
	}

	/** xzkey must be MD5(SIGN_KEY + r), where random carries r AES-encrypted. */
	private static boolean signed(Request r) {
		try {
			return Forum.md5(SIGN_KEY + aesDecrypt(r.param("random"))).equalsIgnoreCase(r.param("xzkey"));
		} catch (Exception e) {
			return false;
		}
	}

	/** AES/CBC/PKCS5Padding, key and IV zero-padded to 16 bytes, Base64 text: as the app's AesUtil. */
	public static String aesDecrypt(String base64) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(AES_KEY.getBytes(StandardCharsets.UTF_8), 16), "AES"),
				new IvParameterSpec(Arrays.copyOf(AES_IV.getBytes(StandardCharsets.UTF_8), 16)));
		return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	private Answer regist(Request r) {
		if (!signed(r)) {
			return ret(-1, "签名验证失败");
		}
		String username = r.param("username"), phone = r.param("phone"), password;
		try {
			password = aesDecrypt(r.param("password"));
		} catch (Exception e) {
			return ret(-1, "密码解析失败");
		}
		if (username == null || username.isEmpty() || password.length() < 6 || phone == null) {
			return ret(-1, "注册资料不完整");
		}
		if (f.account(username) != null) {
			return ret(101, "用户名已存在");
		}
		if (byPhone(phone) != null) {
			return ret(102, "该手机已被绑定过");
		}
		Account a = new Account();
		a.uid = f.accounts.keySet().stream().mapToLong(x -> x).max().orElse(0) + 1;
		a.username = username;
		a.password = Forum.md5(password);
		a.membername = username;
		a.phone = phone;
		a.sex = "2".equals(r.param("gender")) ? 2 : 1;
		a.regdate = Forum.today();
		f.accounts.put(a.uid, a);
		return ret(0, "注册成功");
	}

	private Answer login(Request r) {
		if (!signed(r)) {
			return ret(102, "签名验证失败");
		}
		Account a = f.account(r.param("username"));
		if (a == null) {
			return ret(101, "用户名不存在");
		}
		String given = r.param("password");
		boolean ok = "0".equals(r.param("type")) ? a.token().equals(given) : a.password.equalsIgnoreCase(given);
		if (!ok) {
			return ret(101, "密码错误");
		}
		String cookie = a.uid + "_" + a.token();
		return ret("登录成功", Json.obj("uid", a.uid, "username", a.username, "password", a.token(), "bbscookiename",
				"bbs_auth", "bbscookievalue", cookie, "bbscookiedomain", ".forum.example", "mycookiename", "my_auth",
				"mycookievalue", cookie, "mycookiedomain", ".portal.example", "synScript",
				"<script type=\"text/javascript\">document.cookie=\"my_auth=" + cookie + "; path=/\";</script>"));
	}

	/** Without username: sign in with a bound QQ/Weibo id. With username: bind the id to that account. */
	private Answer binder(Request r, boolean qq) {
		if (!signed(r)) {
			return ret(-1, "签名验证失败");
		}
		String id = r.param("weiboid");
		if (id == null || id.isEmpty()) {
			return ret(-1, "缺少第三方账号");
		}
		Account bound = f.accounts.values().stream().filter(x -> id.equals(qq ? x.qqid : x.weiboid)).findFirst()
				.orElse(null);
		Account a = bound;
		if (r.param("username") != null) {
			a = f.account(r.param("username"));
			if (a == null || (r.param("uid") != null && a.uid != num(r, "uid"))) {
				return ret(101, "用户不存在");
			}
			if (bound != null && bound != a) {
				return ret(101, "该账号已绑定其他用户");
			}
			if (qq) {
				a.qqid = id;
			} else {
				a.weiboid = id;
			}
		} else if (a == null) {
			return ret(102, "该账号尚未绑定");
		}
		return ret(r.param("username") != null ? "绑定成功" : "登录成功", Json.obj("uid", a.uid, "username", a.username,
				"auth", a.token()));
	}

	private Answer messages(String what, Account a, Request r) {
		switch (what) {
		case "messagelist": {
			List<Conversation> l = f.conversations.values().stream().filter(c -> c.a == a.uid || c.b == a.uid)
					.sorted(Comparator.comparing((Conversation c) -> c.messages.get(c.messages.size() - 1).date)
							.thenComparing(c -> c.mid).reversed())
					.collect(Collectors.toList());
			List<Object> data = map(Forum.page(l, (int) num(r, "page")), c -> {
				Account o = f.accounts.get(c.other(a.uid));
				Forum.Message last = c.messages.get(c.messages.size() - 1);
				return Json.obj("mid", c.mid, "username", o.username, "faceurl", o.faceurl(), "sex", o.sex, "content",
						last.content, "messages", c.messages.size(), "midify_time", last.date, "not_read",
						c.unread.getOrDefault(a.uid, 0));
			});
			return json(Json.obj("ret", 0, "text", "获取成功", "data", data, "total", Forum.pages(l.size())));
		}
		case "messagedetail": {
			Conversation c = f.conversations.get(num(r, "mid"));
			if (c == null || (c.a != a.uid && c.b != a.uid)) {
				return ret(104, "对话不存在");
			}
			int end = Math.max(0, c.messages.size() - (int) num(r, "count"));
			int start = Math.max(0, end - Forum.pageSize);
			List<Object> data = map(c.messages.subList(start, end), m -> {
				Account o = f.accounts.get(m.uid);
				return Json.obj("uid", m.uid, "username", o.username, "content", m.content, "created_time", m.date, "sex",
						o.sex, "faceurl", o.faceurl());
			});
			c.unread.put(a.uid, 0);
			return json(Json.obj("ret", 0, "text", "获取成功", "data", data, "hasmore", start > 0 ? 1 : 0));
		}
		case "sendmessage": {
			Account to = f.account(r.param("tousername"));
			String content = r.param("content") == null ? "" : r.param("content").trim();
			if (to == null) {
				return ret(104, "收件人不存在");
			}
			if (to == a) {
				return ret(105, "不能给自己发私信");
			}
			if (content.isEmpty()) {
				return ret(106, "私信内容不能为空");
			}
			Conversation c = f.conversations.values().stream()
					.filter(x -> (x.a == a.uid && x.b == to.uid) || (x.a == to.uid && x.b == a.uid)).findFirst().orElse(null);
			if (c == null) {
				c = new Conversation();
				c.mid = f.conversations.keySet().stream().mapToLong(x -> x).max().orElse(0) + 1;
				c.a = a.uid;
				c.b = to.uid;
				f.conversations.put(c.mid, c);
			}
			f.addMessage(c, a.uid, Forum.now(), content);
			return ret("发送成功", Json.obj("mid", c.mid));
		}
		case "localnotice": {
			long notices = f.notices.stream().filter(n -> n.to == a.uid && !n.read).count();
			int unread = f.conversations.values().stream().mapToInt(c -> c.unread.getOrDefault(a.uid, 0)).sum();
			return ret("获取成功", Json.obj("replynotice", notices, "message", unread));
		}
		default: {
			List<Notice> l = f.notices.stream().filter(n -> n.to == a.uid).collect(Collectors.toList());
			Collections.reverse(l);
			l.sort(Comparator.comparing((Notice n) -> n.date).reversed());
			List<Notice> page = Forum.page(l, (int) num(r, "page"));
			List<Object> data = map(page, n -> {
				Account o = f.accounts.get(n.from);
				Topic t = f.topics.get(n.tid);
				return Json.obj("tid", n.tid, "uid", n.from, "username", o.username, "sex", o.sex, "subject",
						t == null ? "" : t.subject, "faceurl", o.faceurl(), "content", n.content, "dateline", n.date,
						"type", n.type);
			});
			page.forEach(n -> n.read = true);
			return json(Json.obj("ret", 0, "text", "获取成功", "data", data, "total", Forum.pages(l.size())));
		}
		}
	}

	/** Reset by phone: the phone gets a code, then code and new password set it; success leads to ...&reset=1. */
	private Answer reset(Request r) {
		String self = r.url.substring(0, r.url.indexOf("index.php")) + "index.php?r=members/resetbyphone";
		if ("1".equals(r.query.get("reset"))) {
			return html("找回密码", "<body><p>密码已重置，请用新密码登录。</p></body>");
		}
		String phone = r.param("phone"), code = r.param("code"), password = r.param("password");
		String error = "";
		if ("POST".equals(r.method) && phone != null) {
			Account a = byPhone(phone);
			if (a == null) {
				error = "该手机没有绑定账号";
			} else if (code == null) {
				String sent = String.format("%06d", new Random().nextInt(1000000));
				f.resetCodes.put(phone, sent);
				f.sms.add(new String[] { phone, "找回密码验证码:" + sent });
				return html("找回密码", "<body><form method=\"post\" action=\"" + esc(self) + "\">"
						+ "<input type=\"hidden\" name=\"phone\" value=\"" + esc(phone) + "\"/>"
						+ "验证码<input name=\"code\"/>新密码<input type=\"password\" name=\"password\"/>"
						+ "<input type=\"submit\" value=\"重置密码\"/></form></body>");
			} else if (!code.equals(f.resetCodes.get(phone)) || password == null || password.length() < 6) {
				error = "验证码错误或密码少于6位";
			} else {
				a.password = Forum.md5(password);
				f.resetCodes.remove(phone);
				String done = self + "&reset=1";
				return html("找回密码", "<body><p>密码已重置。</p><a id=\"done\" href=\"" + esc(done) + "\">返回登录</a>"
						+ "<script type=\"text/javascript\">location.href=\"" + done + "\";</script></body>");
			}
		}
		return html("找回密码", "<body><p>" + esc(error) + "</p><form method=\"post\" action=\"" + esc(self) + "\">"
				+ "手机号<input name=\"phone\"/><input type=\"submit\" value=\"获取验证码\"/></form></body>");
	}

	// ---- the thread page and pictures

	/** read.php?tid=..&page=..&ordertype=asc|desc[&night=1]: the posts of one page, with the links the app routes. */
	private Answer read(Request r) {
		String base = r.url.substring(0, r.url.indexOf("read.php"));
		Topic t = f.topics.get(num(r, "tid"));
		if (t == null) {
			return html("帖子不存在", "<body><p>帖子不存在或已被删除</p></body>");
		}
		t.hits++;
		List<Integer> floors = new ArrayList<>();
		for (int i = 1; i <= t.posts.size(); i++) {
			floors.add(i);
		}
		if ("desc".equals(r.param("ordertype"))) {
			Collections.reverse(floors);
		}
		boolean night = "1".equals(r.param("night"));
		StringBuilder b = new StringBuilder("<body style=\"" + (night ? "background:#222;color:#aaa" : "background:#fff;color:#333")
				+ "\"><h3>" + esc(t.subject) + "</h3>\n");
		for (int floor : Forum.page(floors, (int) num(r, "page"))) {
			Post p = t.posts.get(floor - 1);
			b.append("<div class=\"post\" id=\"pid").append(p.pid).append("\"><a href=\"").append(base).append("u.php?uid=")
					.append(p.uid).append("\">").append(esc(f.name(p.uid))).append("</a> <span>").append(floor)
					.append("楼 ").append(p.date).append("</span>\n<div class=\"content\">")
					.append(esc(p.content).replace("[quote]", "<blockquote>").replace("[/quote]", "</blockquote>")
							.replace("\n", "<br/>"))
					.append("</div>\n");
			for (long aid : p.aids) {
				String img = base + "attachment/" + aid + ".jpg";
				b.append("<a href=\"").append(img).append("?mobile_img_pid=").append(p.pid).append("\"><img src=\"")
						.append(img).append("\"/></a>\n");
			}
			b.append("<a href=\"").append(base).append("mobile_reply.php?pid=").append(p.pid).append("\">引用</a></div>\n");
		}
		b.append("<a href=\"").append(base).append("mobile_reply.php\">回复</a></body>");
		return html(t.subject, b.toString());
	}

	private Answer picture(Request r) {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (r.path.contains("/attachment/")) {
			Forum.Attachment a = f.attachments.get(num(name.replaceFirst("\\..*", "")));
			if (a == null) {
				return null;
			}
			if (a.data != null) {
				return new Answer(200, "image/jpeg", a.data);
			}
		}
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				img.setRGB(x, y, r.path.hashCode() & 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Answer(200, "image/jpeg", out.toByteArray());
	}

	// ---- helpers

	private static long num(Request r, String key) {
		return num(r.param(key));
	}

	private static long num(Object v) {
		try {
			return v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
