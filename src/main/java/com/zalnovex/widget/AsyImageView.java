/*
 * An ImageView that loads its picture from a URI through an afinal FinalBitmap loader with a disk
 * cache, a placeholder image and a 1024 by 1024 size cap. Every constructor runs init, which sets
 * the loader up only when SDCardListener reports a card. Otherwise mFinalBitmap stays null, and
 * the URL setters and setRoundCornerDisplayer do nothing.
 */
package com.zalnovex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalnovex.common.Config;
import com.zalnovex.common.SDCardListener;
import com.zalnovex.common.Util;
import com.nordeto.R;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class AsyImageView extends ImageView {
	/**
	 * Null when no SD card was available at construction; every public method checks it before
	 * use.
	 */
	private FinalBitmap mFinalBitmap;

	public AsyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AsyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AsyImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		if (SDCardListener.isSDCardAvailable()) {
			mFinalBitmap = FinalBitmap.create(getContext());
			mFinalBitmap.configDiskCachePath(Config.CACHE_FOLDER); // 缓存路径
			mFinalBitmap.configLoadingImage(R.drawable.bg_default_foucsimg);
			// Puts the loaded bitmap into the view unchanged; this displayer does nothing on a
			// failed load.
			mFinalBitmap.configDisplayer(new Displayer() {
				@Override
				public void loadCompletedisplay(final View imageView,
						final Bitmap bitmap, final BitmapDisplayConfig config) {
					((ImageView) imageView).setImageBitmap(bitmap);
				}

				@Override
				public void loadFailDisplay(final View imageView,
						final Bitmap bitmap) {

				}
			});
			
			mFinalBitmap.configBitmapMaxWidth(1024);
			mFinalBitmap.configBitmapMaxHeight(1024);
		}
	}

	/**
	 * Replaces the displayer set in init, so it affects loads that complete after this call, each
	 * bitmap passed through Util.getRoundedCornerBitmap with radius roundPx.
	 */
	public void setRoundCornerDisplayer(final float roundPx) {
		if (mFinalBitmap != null) {
			mFinalBitmap.configDisplayer(new Displayer() {
				public void loadCompletedisplay(final View imageView,
						final Bitmap bitmap, final BitmapDisplayConfig config) {
					((ImageView) imageView).setImageBitmap(Util
							.getRoundedCornerBitmap(bitmap, roundPx));
				}

				@Override
				public void loadFailDisplay(final View imageView,
						final Bitmap bitmap) {

				}
			});
		}
	}

	public void setAsyImageUrl(String uri) {
		if (mFinalBitmap != null) {
			mFinalBitmap.display(this, uri);
		}
	}

	public void setAsyImageUrl(String uri, Bitmap loadingBitmap) {
		if (mFinalBitmap != null) {
			mFinalBitmap.display(this, uri, loadingBitmap);
		}
	}

	/**
	 * The resource must be a BitmapDrawable or the cast throws ClassCastException, and it is read
	 * even when no loader exists.
	 */
	public void setAsyImageUrl(String uri, int resid) {
		Bitmap defalutFace = ((BitmapDrawable) getContext().getResources()
				.getDrawable(resid)).getBitmap();
		setAsyImageUrl(uri, defalutFace);
	}
}
