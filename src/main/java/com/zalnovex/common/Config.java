/*
 * Holds app-wide constants: the name of the one shared preferences file, the keys stored in it,
 * storage folder paths, and limits for photo posts and the focus-image timer.
 */
package com.zalnovex.common;

import android.os.Environment;

public class Config {

	public static final String SHAREDPREFERENCE_NAME = "settings";

	public static final String FORUMS_CHECK_TIME_KEY = "forums_check_time";
	public static final String VERSION_CHECK_TIME_KEY = "version_check_time";
	public static final String VERSION_HASNEW_KEY = "version_hasnew";
	public static final String TODAY_POST_NUM_KEY = "today_post_num";
	public static final String USER_MESSAGE_COUNT_KEY = "user_message_count";
	public static final String USER_NOTIFY_COUNT_KEY = "user_notify_count";
	public static final String SETTING_NOTIFICATION_KEY = "setting_notification";
	public static final String SETTINT_MUSIC_KEY = "setting_music";
	public static final String POST_SUBJECT_KEY = "post_subject";
	public static final String POST_CONTENT_KEY = "post_content";
	public static final String POST_PHOTO_URI_SIZE_KEY = "post_photo_uri_size";
	public static final String POST_PHOTO_URI_KEY = "post_photo_uri_";
	public static final String REPLY_CONTENT_KEY = "reply_content";
	public static final String REPLY_PHOTO_URI_SIZE_KEY = "reply_photo_uri_size";
	public static final String REPLY_PHOTO_URI_KEY = "reply_photo_uri_";

	/** 缓存的板块文件，DES加密后存于应用的files目录 */
	public static final String FORUMDS_NAME = "forums";
	public static final String DES_KEY = "zalnovex";
	/**
	 * Resolved once, at class load; Util builds the path of the files folder from it.
	 */
	public static final String DATA_PATH = Environment.getDataDirectory().getPath();

	/**
	 * The external-storage paths are also fixed at class load, so a later storage change is not
	 * reflected in them; XiziApplication creates the three subfolders at start.
	 */
	private static final String ROOT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Xizi";
	public static final String CACHE_FOLDER = ROOT_FOLDER + "/Cache";
	public static final String IMAGE_FOLDER = ROOT_FOLDER + "/Image";
	public static final String CAMERA_FOLDER = ROOT_FOLDER + "/Camera";

	public static final int MAX_PHOTO_NUM = 5;
	/** 焦点图自动切换的秒数 */
	public static final int FOCUSIMAGE_AUTOSWITCH_TIME = 5;
}
