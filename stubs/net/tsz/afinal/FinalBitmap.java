/* Stand-in for the afinal library: own code, written from this app's callers. */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

/**
 * Loads http(s) URIs (kept in a disk cache) and local paths into ImageViews off the main thread,
 * with a memory cache. Results go to the Displayer on the main thread; a view's last display call
 * wins.
 */
public class FinalBitmap {
	private static FinalBitmap instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final Map<View, String> viewUris = new WeakHashMap<View, String>();
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
	private File diskCacheDir;
	private int loadingImage;
	private Displayer displayer;
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	private FinalBitmap(Context context) {
		this.context = context;
		diskCacheDir = context.getCacheDir();
	}

	/**
	 * One shared instance (per application).
	 */
	public static synchronized FinalBitmap create(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new FinalBitmap(app);
		}
		return instance;
	}

	public void configDiskCachePath(String path) {
		diskCacheDir = new File(path);
	}

	public void configLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDisplayer(Displayer displayer) {
		this.displayer = displayer;
	}

	public void configBitmapMaxWidth(int width) {
		maxWidth = width;
	}

	public void configBitmapMaxHeight(int height) {
		maxHeight = height;
	}

	public void display(View imageView, String uri) {
		display(imageView, uri, null);
	}

	/**
	 * Shows loadingBitmap (or the loading image) until the picture at uri is loaded.
	 */
	public void display(final View imageView, final String uri, final Bitmap loadingBitmap) {
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		viewUris.put(imageView, uri);
		Bitmap cached = memoryCache.get(uri);
		if (cached != null) {
			show(imageView, cached);
			return;
		}
		// Any view but an ImageView fails on the casts here and in show, whereas afinal's
		// FinalBitmap sets the picture as that view's background.
		if (loadingBitmap != null) {
			((ImageView) imageView).setImageBitmap(loadingBitmap);
		} else if (loadingImage != 0) {
			((ImageView) imageView).setImageResource(loadingImage);
		}
		FinalHttp.EXECUTOR.execute(() -> {
			Bitmap loaded;
			try {
				loaded = load(uri);
			} catch (IOException e) {
				loaded = null;
			}
			final Bitmap bitmap = loaded;
			handler.post(() -> {
				if (!uri.equals(viewUris.get(imageView))) {
					return;
				}
				if (bitmap != null) {
					show(imageView, bitmap);
				} else if (displayer != null) {
					displayer.loadFailDisplay(imageView, loadingBitmap);
				}
			});
		});
	}

	/**
	 * Empties the memory cache and the disk cache folder.
	 */
	public void clearCache() {
		memoryCache.evictAll();
		File[] files = diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private void show(View imageView, Bitmap bitmap) {
		if (displayer != null) {
			displayer.loadCompletedisplay(imageView, bitmap, displayConfig);
		} else {
			((ImageView) imageView).setImageBitmap(bitmap);
		}
	}

	private Bitmap load(String uri) throws IOException {
		File file = new File(uri);
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			file = new File(diskCacheDir, UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString());
			// Files in this folder are never evicted, unlike afinal's size-limited disk cache.
			if (!file.exists()) {
				fetch(uri, file);
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		while (options.outWidth / options.inSampleSize > maxWidth
				|| options.outHeight / options.inSampleSize > maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap != null) {
			memoryCache.put(uri, bitmap);
		}
		return bitmap;
	}

	private static void fetch(String uri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		if (connection.getResponseCode() >= 300) {
			throw new IOException("response status error code:" + connection.getResponseCode());
		}
		file.getParentFile().mkdirs();
		File temp = File.createTempFile("load", ".tmp", file.getParentFile());
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
			in.transferTo(out);
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("cannot write " + file);
		}
	}
}
