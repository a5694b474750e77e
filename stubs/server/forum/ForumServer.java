// Stands in for the forum's web servers (the mobile API, the BBS, the portal, the community over HTTPS and the reset
// page). It is an HTTP proxy on a loopback port: it answers absolute-URI requests for the http hosts and CONNECT with
// TLS for https://my.community.example and https://my.forum.example, serving every host from one in-memory Forum.
package forum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ForumServer {

	public static final String SEED = "stubs/server/forum-seed.txt";
	public static final String TLS_HOST = "my.community.example";
	public static final String RESET_HOST = "my.forum.example";
	private static final String STORE_PASSWORD = "forum-stand-in";

	private static ForumServer running;
	private static SSLContext tls;

	/** One request as received. Body fields are in params, uploaded files in files. */
	public static class Request {
		public String method, url, path;
		public final Map<String, String> headers = new LinkedHashMap<>();
		public final Map<String, String> query = new LinkedHashMap<>();
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, Upload> files = new LinkedHashMap<>();

		/** A body field, else a query field. */
		public String param(String name) {
			return params.containsKey(name) ? params.get(name) : query.get(name);
		}

		@Override
		public String toString() {
			return method + " " + url + " " + params + (files.isEmpty() ? "" : " files=" + files.keySet());
		}
	}

	public static class Upload {
		public String filename, type;
		public byte[] data;
	}

	public final Forum forum = new Forum();
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	public final int port;
	private final Api api = new Api(forum);
	private final Map<String, String> nextAnswers = new LinkedHashMap<>();
	private final ServerSocket server;
	private volatile boolean stopped;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "forum-stand-in");
		t.setDaemon(true);
		return t;
	});

	private ForumServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		reset();
		pool.execute(this::accept);
	}

	/**
	 * Starts the stand-in (or returns the running one), and points this JVM's proxy and trust store settings at it.
	 */
	public static synchronized ForumServer start() {
		try {
			if (tls == null) {
				// One key pair for the JVM: clients keep the trust they were made with after a stop() and restart.
				tls = makeTls();
			}
			if (running == null) {
				running = new ForumServer();
			}
			String port = String.valueOf(running.port);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", port);
			return running;
		} catch (Exception e) {
			throw new IllegalStateException("forum stand-in did not start", e);
		}
	}

	/** Back to the seed: state, recorded requests and queued answers. */
	public synchronized void reset() {
		try {
			List<String> seed = Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8);
			synchronized (forum) {
				Forum.pageSize = 10;
				forum.load(seed);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		requests.clear();
		synchronized (nextAnswers) {
			nextAnswers.clear();
		}
	}

	/** The next request whose URL contains urlPart gets this body (HTTP 200) instead of its real answer. */
	public void answerNext(String urlPart, String body) {
		synchronized (nextAnswers) {
			nextAnswers.put(urlPart, body);
		}
	}

	/**
	 * Later connections are closed unanswered until start() makes a new stand-in. The port stays held: were it closed,
	 * a client's own connection could take it as its local port and connect to itself, then wait for an answer.
	 */
	public void stop() {
		synchronized (ForumServer.class) {
			if (running == this) {
				running = null;
			}
		}
		stopped = true;
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				if (stopped) {
					s.close();
					continue;
				}
				pool.execute(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(60000);
			InputStream in = socket.getInputStream();
			Request r = readHead(in, "http", null);
			if (r == null) {
				return;
			}
			if (r.method.equals("CONNECT")) {
				String host = r.url.split(":")[0];
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// readHead took the CONNECT head byte by byte, so the handshake starts on the bare socket (Conscrypt,
				// which Robolectric puts first, cannot wrap a socket together with bytes already read).
				try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(),
						true)) {
					ssl.setUseClientMode(false);
					ssl.startHandshake();
					Request inner = readHead(ssl.getInputStream(), "https", host);
					if (inner != null) {
						exchange(inner, ssl.getInputStream(), ssl.getOutputStream());
					}
				}
			} else {
				exchange(r, in, socket.getOutputStream());
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void exchange(Request r, InputStream in, OutputStream out) throws IOException {
		if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		readBody(r, in);
		requests.add(r);
		Api.Answer a = canned(r);
		if (a == null) {
			synchronized (forum) {
				a = api.handle(r);
			}
		}
		if (a == null) {
			a = new Api.Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		String head = "HTTP/1.1 " + a.status + (a.status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + a.type
				+ "\r\nContent-Length: " + a.body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(a.body);
		out.flush();
	}

	private Api.Answer canned(Request r) {
		synchronized (nextAnswers) {
			for (Map.Entry<String, String> e : nextAnswers.entrySet()) {
				if (r.url.contains(e.getKey())) {
					nextAnswers.remove(e.getKey());
					return Api.text(e.getValue());
				}
			}
		}
		return null;
	}

	/** Request line and headers; the URL is made absolute from the scheme and Host where it came in origin form. */
	private static Request readHead(InputStream in, String scheme, String tunnelHost) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] parts = line.split(" ");
		Request r = new Request();
		r.method = parts[0];
		String target = parts[1];
		for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
			int c = h.indexOf(':');
			r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
		}
		if (target.startsWith("/")) {
			String host = tunnelHost != null ? tunnelHost : r.headers.get("host");
			target = scheme + "://" + host.replaceFirst(":443$|:80$", "") + target;
		}
		r.url = target;
		int q = target.indexOf('?');
		r.path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^[a-z]+://[^/]*", "");
		if (q >= 0) {
			form(target.substring(q + 1), r.query);
		}
		return r;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			b.write(c);
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		return b.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
	}

	private static void readBody(Request r, InputStream in) throws IOException {
		byte[] body;
		if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
					n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
				b.write(in.readNBytes(n));
				readLine(in);
			}
			while (!readLine(in).isEmpty()) {
				// trailers
			}
			body = b.toByteArray();
		} else {
			String len = r.headers.get("content-length");
			body = len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len));
		}
		String type = r.headers.getOrDefault("content-type", "");
		if (type.startsWith("multipart/form-data")) {
			multipart(r, body, type.replaceFirst(".*boundary=", "").replaceAll("^\"|\"$|;.*", ""));
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.ISO_8859_1), r.params);
		}
	}

	private static void form(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (!pair.isEmpty()) {
				int e = pair.indexOf('=');
				into.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
			}
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void multipart(Request r, byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, headEnd);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int end = next - 2;
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
			String name = attr(head, "name");
			String filename = attr(head, "filename");
			if (filename == null) {
				r.params.put(name, new String(data, StandardCharsets.UTF_8));
			} else {
				Upload u = new Upload();
				u.filename = filename;
				Matcher t = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
				u.type = t.find() ? t.group(1) : null;
				u.data = data;
				r.files.put(name, u);
			}
			at = next;
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * A key pair for TLS_HOST and RESET_HOST made by keytool in a temp folder, and a trust store holding its certificate, which this
	 * JVM is then told to trust.
	 */
	private static SSLContext makeTls() throws Exception {
		Path dir = Files.createTempDirectory("forum-tls");
		File keys = dir.resolve("forum.p12").toFile();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "forum", "-dname", "CN=" + TLS_HOST,
				"-ext", "SAN=dns:" + TLS_HOST + ",dns:" + RESET_HOST, "-keystore", keys.getPath(), "-storetype", "PKCS12",
				"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-validity", "3650")
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("forum", ks.getCertificate("forum"));
		File trustFile = dir.resolve("trust.p12").toFile();
		try (OutputStream out = Files.newOutputStream(trustFile.toPath())) {
			trust.store(out, STORE_PASSWORD.toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(client);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		return server;
	}
}
