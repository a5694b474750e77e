/*
 * Prepares process-wide state at start-up, before any activity runs: the toast helper, the cached
 * screen width in pixels, the cache, image and camera folders on external storage, and the image
 * loader with its default configuration.
 */
package com.zalnovex.common;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalnovex.widget.CustomToast;

import java.io.File;

public class XiziApplication extends Application {

	/** 屏幕宽度(px) */
	public static int DEVICE_SCREEN_WIDTH;

	@Override
	public void onCreate() {
		super.onCreate();
		CustomToast.init(this);
		DEVICE_SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		new File(Config.CACHE_FOLDER).mkdirs();
		new File(Config.IMAGE_FOLDER).mkdirs();
		new File(Config.CAMERA_FOLDER).mkdirs();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
