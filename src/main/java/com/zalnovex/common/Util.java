/*
 * Collects static helpers used across the app: server URL lookup, request signing parameters,
 * activity navigation, text and number checks, bitmap scaling and rounding, files-folder I/O and
 * list splitting. The only shared state is the last click time used by isFastDoubleClick; the
 * other helpers depend only on their arguments and the context.
 */
package com.zalnovex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;

import com.nordeto.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class Util {

	private static final String ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** 上传图片解码后的最大边长 */
	private static final int UPLOAD_MAX_SIZE = 1024;

	/**
	 * Shared by every caller of isFastDoubleClick, so a click on any screen counts against the
	 * next one.
	 */
	private static long lastClickTime;

	public static String getMobileUrl(Context context) {
		return context.getString(R.string.MOBILE_SERVER_URL);
	}

	public static String getBBSUrl(Context context) {
		return context.getString(R.string.BBS_SERVER_URL);
	}

	/**
	 * 接口校验参数：randomStr为随机串的AES密文，xzkey为签名key加随机串的MD5
	 */
	public static HashMap<String, String> getXiziKeyParams() throws Exception {
		// The length is 10 to 19: nextInt(10) gives 0 to 9, then 10 is added.
		String randomStr = randomString(ALPHANUMERIC, new Random().nextInt(10) + 10);
		AesUtil aesUtil = new AesUtil("YOUR_AES_KEY".getBytes(), "YOUR_AES_IV".getBytes(), Cipher.ENCRYPT_MODE);
		HashMap<String, String> map = new HashMap<String, String>();
		// Both values come from the same plain random string, which is not itself returned.
		map.put("randomStr", aesUtil.aesEncrypt(randomStr));
		map.put("xzkey", new MD5().getCode("YOUR_SIGN_KEY" + randomStr));
		return map;
	}

	public static String randomString(String chars, int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn independently and uniformly from chars; an empty chars
			// string makes nextInt throw unless length is zero.
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	public static void go2Activity(Context context, Class<?> cls, Bundle bundle) {
		context.startActivity(intent(context, cls, bundle));
	}

	/**
	 * The context must be an Activity, since the cast fails otherwise.
	 */
	public static void go2ActivityForResult(Context context, Class<?> cls, Bundle bundle,
			int requestCode) {
		((Activity) context).startActivityForResult(intent(context, cls, bundle), requestCode);
	}

	private static Intent intent(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		return intent;
	}

	public static boolean isEmptyString(String text) {
		return text == null || text.length() == 0;
	}

	public static int dp2px(Context context, float dp) {
		// Adds 0.5 before truncating so the result rounds, e.g. 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	public static int screenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 用户名颜色：2为女，其余为男 */
	public static int getSexColor(int sex) {
		return sex == 2 ? 0xFFE8528F : 0xFF2F7FD8;
	}

	public static Matcher pattern(String input, String regex) {
		return Pattern.compile(regex).matcher(input);
	}

	public static boolean isMobileNO(String mobile) {
		// Accepts exactly eleven digits that start with 1 and have a second digit from 3 to 9.
		return pattern(mobile, "^1[3-9]\\d{9}$").matches();
	}

	public static String getIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address in interface order, and falls back to
			// the loopback text when none is found or listing fails.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	/** 将文本中的\\uXXXX转为对应字符 */
	public static String unicodeToUtf8(String text) {
		Matcher m = pattern(text, "\\\\u([0-9a-fA-F]{4})");
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(
					String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static boolean isTheSameDay(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(time2);
		// Both calendars use the default time zone, so two instants can fall on the same day in
		// one zone but not in another.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/** 500毫秒内的重复点击返回true */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// A click within 500 ms of the previous one counts as fast; every call, fast or not, moves
		// the stored time forward.
		boolean fast = time - lastClickTime < 500;
		lastClickTime = time;
		return fast;
	}

	/** 按比例缩小解码本地图片，最大边不超过UPLOAD_MAX_SIZE */
	public static Bitmap decodeUploadFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size until the longer side fits, e.g. for 3000 px: 3000/1 = 3000,
		// 3000/2 = 1500, 3000/4 = 750, so 4 is used and the decoded side is 750 px.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > UPLOAD_MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static ByteArrayOutputStream bitmapToByteArrayOutputStream(Bitmap bitmap,
			Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 80, out);
		return out;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader paints the source only inside the rounded rectangle, so the pixels outside
		// the corners stay transparent in the ARGB output.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				roundPx, roundPx, paint);
		return output;
	}

	/** 写入应用files目录下的文件，路径与BootActivity等读取时拼出的相同 */
	public static void writeFile(String fileName, String content, Context context)
			throws IOException {
		File file = filesDirFile(fileName, context);
		file.getParentFile().mkdirs();
		// Any existing file is replaced, not appended to.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** 读取应用files目录下的文件 */
	public static String readFile(String fileName, Context context) throws IOException {
		FileInputStream in = new FileInputStream(filesDirFile(fileName, context));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Reads in 4 KB chunks until end of stream and decodes the whole content as UTF-8 at
			// once, so a multibyte character split across two chunks stays intact.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static File filesDirFile(String fileName, Context context) {
		// readFile and writeFile both go through this path, which is built from the data directory
		// and the package name, so the two always agree.
		return new File(Config.DATA_PATH + "/data/" + context.getPackageName() + "/files/"
				+ fileName);
	}

	/** 将列表按size切分为连续的子列表 */
	public static <T> List<List<T>> splitList(List<T> list, int size) {
		List<List<T>> result = new ArrayList<List<T>>();
		for (int i = 0; i < list.size(); i += size) {
			// Each chunk is copied out of subList so it does not depend on the source list; e.g. 7
			// items with size 3 give chunks of 3, 3 and 1.
			result.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return result;
	}
}
