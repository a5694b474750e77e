/*
 * Reports whether external storage is mounted for reading and writing.
 */
package com.zalnovex.common;

import android.os.Environment;

public class SDCardListener {

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
