/*
 * Selectable photo cell: it inflates an image and a checkbox and reports clicks as broadcasts
 * carrying the cell's position. A checkbox click sends "check_true" or "check_false" according to
 * the box's new state. An image click sends "touch_image" unless Util.isFastDoubleClick() reports
 * a rapid repeat. setChecked changes the box without broadcasting, because only clicks run the
 * listener.
 */
package com.zalnovex.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnovex.common.Util;
import com.nordeto.R;

public class PhotoGridItem extends RelativeLayout {
	private ImageView mImageView;
	private CheckBox mCheckBox;
	private int position;
	private Context mContext;

	public PhotoGridItem(Context context, int position) {
		this(context, null, 0, position);
	}

	public PhotoGridItem(Context context, AttributeSet attrs, int position) {
		this(context, attrs, 0, position);
	}

	public PhotoGridItem(Context context, AttributeSet attrs, int defStyle, int position) {
		super(context, attrs, defStyle);
		// A non-null root attaches the layout to this view, so the lookups below find its
		// children.
		LayoutInflater.from(context).inflate(R.layout.gridviewitem_photoselect, this);
		mImageView = (ImageView) findViewById(R.id.photo);
		mCheckBox = (CheckBox) findViewById(R.id.photoselect);
		mContext = context;
		this.position = position;
		addListener();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	private void addListener() {
		mCheckBox.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CheckBox cbx = (CheckBox) v;
				Intent intent = new Intent();
				// position is read when the click happens, so a later setPosition changes what the
				// broadcast carries.
				intent.putExtra("position", position);
				// The click listener runs after the box toggles, so isChecked already holds the
				// new state.
				if (cbx.isChecked()) {
					intent.setAction("check_true");
				} else {
					intent.setAction("check_false");
				}
				mContext.sendBroadcast(intent);
			}
		});
		mImageView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!Util.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.putExtra("position", position);
					intent.setAction("touch_image");
					mContext.sendBroadcast(intent);
				}
			}
		});
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setChecked(boolean isChecked) {
		if (mCheckBox != null) {
			mCheckBox.setChecked(isChecked);
		}
	}

	public CheckBox getCheckBox() {
		return mCheckBox;
	}

}
