/* Stand-in for the afinal library: own code, written from this app's callers. */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Asynchronous HTTP on one DefaultHttpClient routed through the JVM's ProxySelector. Requests run on
 * a worker thread; the callbacks are posted to the main looper. A status of 300 or more is a
 * failure; bodies are read as UTF-8.
 */
public class FinalHttp {
	/**
	 * Unlike afinal's FinalHttp, which runs requests on a small fixed pool of threads, this stub
	 * uses an unbounded pool of daemon threads.
	 */
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});

	private final DefaultHttpClient httpClient = new DefaultHttpClient();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public FinalHttp() {
		httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(
				httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		configTimeout(10000);
	}

	public void configTimeout(int timeout) {
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void get(String url, AjaxCallBack<? super String> callBack) {
		send(new HttpGet(url), null, callBack, FinalHttp::readString);
	}

	public void post(String url, AjaxCallBack<? super String> callBack) {
		post(url, null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<? super String> callBack) {
		send(new HttpPost(url), params, callBack, FinalHttp::readString);
	}

	/**
	 * Writes the body to target, reporting onLoading about once a second and once at the end.
	 */
	public void download(String url, final String target, final AjaxCallBack<? super File> callBack) {
		send(new HttpGet(url), null, callBack, entity -> {
			File file = new File(target);
			long count = entity.getContentLength();
			long current = 0;
			long reported = System.currentTimeMillis();
			try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					current += n;
					if (System.currentTimeMillis() - reported >= 1000) {
						reported = System.currentTimeMillis();
						loading(callBack, count, current);
					}
				}
			}
			loading(callBack, count < 0 ? current : count, current);
			return file;
		});
	}

	private void loading(final AjaxCallBack<?> callBack, final long count, final long current) {
		handler.post(() -> callBack.onLoading(count, current));
	}

	private static String readString(HttpEntity entity) throws IOException {
		return entity == null ? "" : new String(EntityUtils.toByteArray(entity), StandardCharsets.UTF_8);
	}

	private <T> void send(final HttpRequestBase request, final AjaxParams params,
			final AjaxCallBack<? super T> callBack, final BodyReader<T> reader) {
		handler.post(callBack::onStart);
		EXECUTOR.execute(() -> {
			try {
				if (params != null) {
					((HttpPost) request).setEntity(params.getEntity());
				}
				// Each request is sent once here, without asking for gzip bodies. afinal's
				// FinalHttp retries failed requests and requests gzip.
				HttpResponse response = httpClient.execute(request);
				final int code = response.getStatusLine().getStatusCode();
				if (code >= 300) {
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
					final Throwable error = new HttpResponseException(code,
							response.getStatusLine().getReasonPhrase());
					handler.post(() -> callBack.onFailure(error, code, "response status error code:" + code));
				} else {
					final T result = reader.read(response.getEntity());
					handler.post(() -> callBack.onSuccess(result));
				}
			} catch (final Exception e) {
				handler.post(() -> callBack.onFailure(e, 0, e.getMessage()));
			}
		});
	}

	private interface BodyReader<T> {
		T read(HttpEntity entity) throws IOException;
	}
}
