/*
 * Album cell for a grid: it inflates its layout into itself, keeps the thumbnail, shadow overlay
 * and two text views for callers to fill, and turns touches into feedback plus a broadcast. A
 * press shows the shadow. Lifting the finger hides it and broadcasts "album_item_click" with the
 * cell's position. Cancel or outside events only hide it. The position is fixed at construction
 * and can be replaced with setPosition, so a cell bound to another index reports the new one.
 */
package com.zalnovex.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordeto.R;

public class PhotoAlbumGridItem extends RelativeLayout {
	private ImageView ivThumbnail;
	private ImageView ivShadow;
	private TextView tvPhotoNum;
	private TextView tvAlbumName;
	private int position;
	private Context mContext;

	public PhotoAlbumGridItem(Context context, int position) {
		this(context, null, 0, position);
	}

	public PhotoAlbumGridItem(Context context, AttributeSet attrs, int position) {
		this(context, attrs, 0, position);
	}

	public PhotoAlbumGridItem(Context context, AttributeSet attrs, int defStyle, int position) {
		super(context, attrs, defStyle);
		// attachToRoot is true, so the inflated views become children of this layout; setup() must
		// run after this, or findViewById would return null.
		LayoutInflater.from(context).inflate(R.layout.gridviewitem_photoablum, this, true);
		mContext = context;
		this.position = position;
		setup();
	}

	private void setup() {
		ivThumbnail = (ImageView) findViewById(R.id.iv_photothumbnail);
		ivShadow = (ImageView) findViewById(R.id.iv_shadow);
		tvAlbumName = (TextView) findViewById(R.id.tv_photoalbumname);
		tvPhotoNum = (TextView) findViewById(R.id.tv_photonum);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			ivShadow.setVisibility(View.VISIBLE);
			break;

		case MotionEvent.ACTION_UP:
			ivShadow.setVisibility(View.GONE);
			Intent intent = new Intent();
			intent.setAction("album_item_click");
			intent.putExtra("position", position);
			// Receivers register for "album_item_click" and read the index from the "position"
			// extra.
			mContext.sendBroadcast(intent);
			break;
		case MotionEvent.ACTION_CANCEL:
			ivShadow.setVisibility(View.GONE);
			break;
		case MotionEvent.ACTION_OUTSIDE:
			ivShadow.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Returning true consumes ACTION_DOWN, which is what makes the later UP, CANCEL and
		// OUTSIDE events arrive here; the broadcast therefore fires on every UP, wherever the
		// finger is lifted.
		return true;
	}

	public ImageView getIvThumbnail() {
		return ivThumbnail;
	}

	public ImageView getIvShadow() {
		return ivShadow;
	}

	public TextView getTvPhotoNum() {
		return tvPhotoNum;
	}

	public TextView getTvAlbumName() {
		return tvAlbumName;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
