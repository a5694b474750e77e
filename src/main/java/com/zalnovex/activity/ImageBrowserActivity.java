/*
 * Shows one image with pinch zoom and lets the user save it to external storage while a
 * notification shows the progress. setup reads the "imageUrl" extra, rewrites it with
 * overrideImageUrl, hands it to TouchImageView, and sets up a FinalBitmap disk cache only when an
 * SD card is present. save downloads the current url with FinalHttp into Config.IMAGE_FOLDER under
 * a name built by getFileName. It uses mDownloadTaskList to ignore a second request while the same
 * file is still downloading, and posts progress and completion under notification id 1.
 */
package com.zalnovex.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.SDCardListener;
import com.zalnovex.common.Util;
import com.zalnovex.widget.TouchImageView;
import com.nordeto.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 图片浏览页面
 * 
 */
public class ImageBrowserActivity extends BaseActivity {

	/** 图片路径 **/
	private String mCurrentUrl;

	/** 支持图片变大变小 **/
	private TouchImageView mTouchImageView;

	/** finalbitmap **/
	private FinalBitmap mFinalBitmap;
	
	/** 记录下载的图片 **/
	private List<String> mDownloadTaskList = new ArrayList<String>();
	
	/**
	 * Posts every download notification under id 1, so each update replaces the previous one.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * Rebuilt on each progress update; the completion notification starts from the last builder
	 * created that way.
	 */
	private NotificationCompat.Builder mBuilder;
	
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_imagebrowser);
		Bundle params = getIntent().getExtras();
		if (params != null && params.containsKey("imageUrl")) {
			// Without the extra, mCurrentUrl stays null.
			mCurrentUrl = overrideImageUrl(params.getString("imageUrl"));
		}
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);  
		setupTouchImageView();
		setupFinalBitmap();
	}
	
	/**
	 * 转换图片url
	 * @param url
	 * @return
	 */
	private String overrideImageUrl(String url) {
		// URLs matching the site pattern pass through unchanged; others are cut just before
		// "mobile_img_pid", also dropping the one character in front of it, e.g.
		// "a.jpg?mobile_img_pid=3" becomes "a.jpg".
		Matcher myMatcher = Util.pattern(url, ".zalnovex.com");
		if (!myMatcher.find()) {
			url = url.substring(0, url.lastIndexOf("mobile_img_pid") - 1);
		}
		return url;
	}

	/**
	 * 初始化FinalBitmap
	 */
	private void setupFinalBitmap() {

		// Without an SD card no FinalBitmap is created and only a toast is shown.
		if (SDCardListener.isSDCardAvailable()) {
			mFinalBitmap = FinalBitmap.create(mContext);
			mFinalBitmap.configDiskCachePath(Config.CACHE_FOLDER);
			// On success the displayer sets the bitmap directly; a failed load leaves the view as
			// it was.
			mFinalBitmap.configDisplayer(new Displayer() {

				@Override
				public void loadCompletedisplay(View imageView, Bitmap bitmap,
						BitmapDisplayConfig config) {
					((ImageView) imageView).setImageBitmap(bitmap);
				}

				@Override
				public void loadFailDisplay(View imageView, Bitmap bitmap) {
				}
			});
		} else {
			Toast.makeText(mContext, "未找到SD卡，无法浏览图片", Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * 初始化TouchImageView
	 */
	private void setupTouchImageView() {
		mTouchImageView = (TouchImageView) findViewById(R.id.image);
		// TouchImageView fetches and shows the image from this url itself.
		mTouchImageView.setAsyImageUrl(mCurrentUrl);
	}

	@Override
	protected void load() {
	}

	/**
	 * 保存图片
	 * 
	 * @param view
	 */
	public void save(View view) {

		if (SDCardListener.isSDCardAvailable()) {
			// The file name keys both the in-progress list and the target file, so a running
			// download of the same name is ignored without a message and an already saved file
			// only gets a toast.
			if(!mDownloadTaskList.contains(getFileName(mCurrentUrl)))
			{
				final File file = new File(Config.IMAGE_FOLDER + "/" + getFileName(mCurrentUrl));
				if (!file.exists()) {
					mDownloadTaskList.add(getFileName(mCurrentUrl));
					FinalHttp mFinalHttp = new FinalHttp();
					mFinalHttp.download(mCurrentUrl, Config.IMAGE_FOLDER + "/"+ getFileName(mCurrentUrl), new AjaxCallBack<File>() {

								@Override
								public void onFailure(Throwable t, int errorNo,
										String strMsg) {
									super.onFailure(t, errorNo, strMsg);
									// Failure clears the whole task list, removes the notification
									// and deletes the partial file, so a later save can start
									// again.
									mDownloadTaskList.clear();
									mNotificationManager.cancel(1);
									file.delete();
									Toast.makeText(mContext,"图片下载失败", Toast.LENGTH_LONG).show();
								}

								@Override
								public void onLoading(long count, long current) {
									super.onLoading(count, current);
									onNotifyDownloading(count, current);
								}

								@Override
								public void onSuccess(File t) {
									super.onSuccess(t);
									onNotifyDownloadSuccess();
								}

								private void onNotifyDownloading(long count,
										long current) {
									// Shows the share of bytes done as a whole percent, e.g. 512
									// of 2048 gives 0.25, shown as "25%".
									NumberFormat nf = NumberFormat.getPercentInstance(); 
									nf.setMinimumFractionDigits(0);
									mBuilder = new NotificationCompat.Builder(ImageBrowserActivity.this);
									mBuilder.setContentTitle("下载图片")
											.setTicker("正在下载图片...")
											.setSmallIcon(R.drawable.ic_notifiy_download)
											.setContentText("已完成" +  nf.format(current*1.0/count*1.0) )
						                    .setProgress(Integer.parseInt(count+""),Integer.parseInt(current+""), false);
									Notification mNotification = mBuilder.build();  
							        Intent intent = new Intent();   
									// An empty Intent serves as the content intent for this
									// notification and the completion one.
									PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
									mNotification.contentIntent = contentIntent;   
									mNotificationManager.notify(1, mNotification);  
								}
								
								private void onNotifyDownloadSuccess()
								{
									// Success also clears the list, so a new save of the same name
									// reaches the file check in save and is reported as already
									// present.
									mDownloadTaskList.clear();
									Toast.makeText(mContext,"图片下载完成", Toast.LENGTH_SHORT).show();
									// Reuses the builder from the last progress update, clears the
									// progress bar and lets the notification close when tapped.
									mBuilder.setContentTitle("图片下载完成！")
									.setTicker("图片下载完成！")
									.setProgress(0, 0, false)
									.setSmallIcon(R.drawable.ic_notify_complete)
									.setContentText("图片已保存至/sdcard/Xizi/Image/目录下。")
									.setAutoCancel(true);
									Notification mNotification = mBuilder.build();  
							        Intent intent = new Intent();   
									PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
									mNotification.contentIntent = contentIntent;   
									mNotificationManager.notify(1, mNotification); 
								}
							});
				} else {
					Toast.makeText(mContext, "图片已存在", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(mContext, "未找到SD卡", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 获取文件名称
	 * 
	 * @param urlString
	 * @return
	 */
	private String getFileName(String urlString) {
		String fileName = null;
		String regex = "[a-zA-Z0-9_]+";
		Pattern pattern = Pattern.compile(regex);
		// The name is the first run of letters, digits and underscores after the last '/' plus
		// ".jpg", e.g. ".../pic_01.png" gives "pic_01.jpg"; with no such run the result is
		// "null.jpg".
		String sub = mCurrentUrl.substring(urlString.lastIndexOf("/"));
		Matcher matcher = pattern.matcher(sub);
		if (matcher.find())
			fileName = matcher.group();
		return fileName + ".jpg";
	}
}
