// Stands in for the forum's database: accounts, boards, threads and posts, favourites, messages, notices, events and
// version info, held in memory and seeded from stubs/server/forum-seed.txt.
package forum;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Forum {

	/** Items per page of every paged list, posts per thread page, messages per conversation batch. */
	public static int pageSize = 10;
	/** Where avatars and focus images are served (any host's images/ path answers). */
	public static final String IMAGE_BASE = "http://m.forum.example/images/";

	public static class Account {
		public long uid;
		public String username;
		/** MD5 hex of the plain password, as the app sends it at login. */
		public String password;
		public String membername, phone, regdate, weiboid, qqid;
		public int sex, rvrc, money, flowers, onlinetime;
		public final List<Integer> favorForums = new ArrayList<>();

		/** The password token that login hands out and later requests carry. */
		public String token() {
			return md5("token:" + uid + ":" + password);
		}

		public String faceurl() {
			return IMAGE_BASE + "face/" + uid + ".jpg";
		}
	}

	public static class Group {
		public String name, icon;
		public final List<Board> boards = new ArrayList<>();
	}

	public static class Board {
		public int fid;
		public String name;
		public final List<Long> managers = new ArrayList<>();
	}

	public static class Topic {
		public long tid;
		public int fid, topped, digest, hits;
		public String subject;
		public final List<Post> posts = new ArrayList<>();
		public final Set<Long> favoredBy = new LinkedHashSet<>(), goodBy = new LinkedHashSet<>();

		public Post first() {
			return posts.get(0);
		}

		public String lastpost() {
			return posts.get(posts.size() - 1).date;
		}

		public int replies() {
			return posts.size() - 1;
		}

		public boolean ifupload() {
			return posts.stream().anyMatch(p -> !p.aids.isEmpty());
		}
	}

	public static class Post {
		public long pid, tid, uid;
		public String date, content;
		public final List<Long> aids = new ArrayList<>();
	}

	public static class Attachment {
		public long aid;
		public String name;
		/** Uploaded bytes; null for seeded ones, which are drawn on demand. */
		public byte[] data;
	}

	public static class Event {
		public long tid;
		public int typeid;
		public String startdate;
		public final Set<Long> signups = new LinkedHashSet<>();
	}

	public static class Conversation {
		public long mid, a, b;
		public final List<Message> messages = new ArrayList<>();
		/** Unread message count per participant uid. */
		public final Map<Long, Integer> unread = new HashMap<>();

		public long other(long uid) {
			return uid == a ? b : a;
		}
	}

	public static class Message {
		public long uid;
		public String date, content;
	}

	public static class Notice {
		public long to, from, tid;
		/** 1 reply to your thread, 2 reply to your post, 3 good on your thread. */
		public int type;
		public String date, content;
		public boolean read;
	}

	public static class Version {
		public int code;
		public String name, url, content;
	}

	/** A home focus image (hotimage) or the recommend item (imagetext). */
	public static class Focus {
		public long tid;
		public String title, descript, image, url;
	}

	public final Map<Long, Account> accounts = new LinkedHashMap<>();
	public final List<Group> groups = new ArrayList<>();
	public final Map<Integer, Board> boards = new LinkedHashMap<>();
	public final Map<Long, Topic> topics = new LinkedHashMap<>();
	public final Map<Long, Attachment> attachments = new LinkedHashMap<>();
	public final List<Event> events = new ArrayList<>();
	public final Map<Long, Conversation> conversations = new LinkedHashMap<>();
	public final List<Notice> notices = new ArrayList<>();
	/** Text messages sent: {phone, message}. */
	public final List<String[]> sms = new ArrayList<>();
	/** Codes handed out by the reset page, by phone. */
	public final Map<String, String> resetCodes = new HashMap<>();
	public final List<Focus> focus = new ArrayList<>();
	public Focus recommend;
	public long headline;
	public Version version;

	/** Replaces the whole state with the seed lines. */
	public void load(List<String> lines) {
		accounts.clear();
		groups.clear();
		boards.clear();
		topics.clear();
		attachments.clear();
		events.clear();
		conversations.clear();
		notices.clear();
		sms.clear();
		resetCodes.clear();
		focus.clear();
		recommend = null;
		headline = 0;
		version = null;
		Group group = null;
		Topic topic = null;
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "account": {
				Account a = new Account();
				a.uid = Long.parseLong(f[1]);
				a.username = f[2];
				a.password = md5(f[3]);
				a.membername = f[4];
				a.sex = Integer.parseInt(f[5]);
				a.phone = f[6];
				a.rvrc = Integer.parseInt(f[7]);
				a.money = Integer.parseInt(f[8]);
				a.flowers = Integer.parseInt(f[9]);
				a.onlinetime = Integer.parseInt(f[10]);
				a.regdate = date(f[11]);
				for (long fid : ids(f[12])) {
					a.favorForums.add((int) fid);
				}
				a.weiboid = f[13].isEmpty() ? null : f[13];
				a.qqid = f[14].isEmpty() ? null : f[14];
				accounts.put(a.uid, a);
				break;
			}
			case "group":
				group = new Group();
				group.name = f[1];
				group.icon = f[2];
				groups.add(group);
				break;
			case "forum": {
				Board b = new Board();
				b.fid = Integer.parseInt(f[1]);
				b.name = f[2];
				b.managers.addAll(ids(f[3]));
				group.boards.add(b);
				boards.put(b.fid, b);
				break;
			}
			case "thread":
				topic = new Topic();
				topic.tid = Long.parseLong(f[1]);
				topic.fid = Integer.parseInt(f[2]);
				topic.topped = Integer.parseInt(f[3]);
				topic.digest = Integer.parseInt(f[4]);
				topic.hits = Integer.parseInt(f[5]);
				topic.subject = f[6];
				topics.put(topic.tid, topic);
				break;
			case "post": {
				Post p = new Post();
				p.pid = Long.parseLong(f[1]);
				p.tid = topic.tid;
				p.uid = Long.parseLong(f[2]);
				p.date = date(f[3]);
				for (int i = Integer.parseInt(f[4]); i > 0; i--) {
					p.aids.add(attach("seed.jpg", null).aid);
				}
				p.content = text(f[5]);
				topic.posts.add(p);
				break;
			}
			case "favor":
				topics.get(Long.parseLong(f[2])).favoredBy.add(Long.parseLong(f[1]));
				break;
			case "good":
				topics.get(Long.parseLong(f[2])).goodBy.add(Long.parseLong(f[1]));
				break;
			case "event": {
				Event e = new Event();
				e.tid = Long.parseLong(f[1]);
				e.typeid = Integer.parseInt(f[2]);
				e.startdate = date(f[3]);
				e.signups.addAll(ids(f[4]));
				events.add(e);
				break;
			}
			case "message": {
				long from = Long.parseLong(f[2]), to = Long.parseLong(f[3]);
				Conversation c = conversations.computeIfAbsent(Long.parseLong(f[1]), mid -> {
					Conversation n = new Conversation();
					n.mid = mid;
					n.a = from;
					n.b = to;
					return n;
				});
				addMessage(c, from, date(f[4]), text(f[6]));
				if (!"0".equals(f[5])) {
					c.unread.merge(to, -1, Integer::sum);
				}
				break;
			}
			case "notice": {
				Notice n = new Notice();
				n.to = Long.parseLong(f[1]);
				n.from = Long.parseLong(f[2]);
				n.tid = Long.parseLong(f[3]);
				n.type = Integer.parseInt(f[4]);
				n.date = date(f[5]);
				n.read = !"0".equals(f[6]);
				n.content = text(f[7]);
				notices.add(n);
				break;
			}
			case "version":
				version = new Version();
				version.code = Integer.parseInt(f[1]);
				version.name = f[2];
				version.url = f[3];
				version.content = text(f[4]);
				break;
			case "focus":
			case "recommend": {
				Focus o = new Focus();
				o.tid = Long.parseLong(f[1]);
				o.title = f[2];
				o.descript = f[3];
				o.image = f[4];
				o.url = f[5];
				if (f[0].equals("focus")) {
					focus.add(o);
				} else {
					recommend = o;
				}
				break;
			}
			case "headline":
				headline = Long.parseLong(f[1]);
				break;
			default:
				throw new IllegalArgumentException("seed line: " + line);
			}
		}
	}

	public Account account(String username) {
		return accounts.values().stream().filter(a -> a.username.equals(username)).findFirst().orElse(null);
	}

	public String name(long uid) {
		Account a = accounts.get(uid);
		return a == null ? "" : a.username;
	}

	public Post post(long pid) {
		for (Topic t : topics.values()) {
			for (Post p : t.posts) {
				if (p.pid == pid) {
					return p;
				}
			}
		}
		return null;
	}

	public long nextPid() {
		return topics.values().stream().flatMap(t -> t.posts.stream()).mapToLong(p -> p.pid).max().orElse(0) + 1;
	}

	public Attachment attach(String name, byte[] data) {
		Attachment a = new Attachment();
		a.aid = attachments.size() + 1;
		a.name = name;
		a.data = data;
		attachments.put(a.aid, a);
		return a;
	}

	public void addMessage(Conversation c, long from, String date, String content) {
		Message m = new Message();
		m.uid = from;
		m.date = date;
		m.content = content;
		c.messages.add(m);
		long to = c.other(from);
		c.unread.merge(to, 1, Integer::sum);
	}

	public void notice(long to, long from, long tid, int type, String content) {
		if (to == from) {
			return;
		}
		Notice n = new Notice();
		n.to = to;
		n.from = from;
		n.tid = tid;
		n.type = type;
		n.date = now();
		n.content = content;
		notices.add(n);
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	public static String today() {
		return now().substring(0, 10);
	}

	/** "today HH:mm" in the seed stands for today's date. */
	private static String date(String s) {
		return s.startsWith("today") ? today() + s.substring(5) : s;
	}

	private static String text(String s) {
		return s.replace("\\n", "\n");
	}

	private static List<Long> ids(String s) {
		List<Long> l = new ArrayList<>();
		for (String x : s.split(",")) {
			if (!x.isEmpty()) {
				l.add(Long.parseLong(x));
			}
		}
		return l;
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Pages needed for n items, at least 1. */
	public static int pages(int n) {
		return Math.max(1, (n + pageSize - 1) / pageSize);
	}

	/** Items of a 1-based page. */
	public static <T> List<T> page(List<T> l, int page) {
		return slice(l, (Math.max(page, 1) - 1) * pageSize);
	}

	/** Up to pageSize items from an offset. */
	public static <T> List<T> slice(List<T> l, int from) {
		return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(Math.max(from, 0), Math.min(l.size(), from + pageSize)));
	}
}
