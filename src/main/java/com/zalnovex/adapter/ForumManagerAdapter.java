/*
 * Feeds a list of forum moderators, where each row shows an avatar loaded asynchronously from a
 * URL with rounded corners, the username colored by sex, and a handle text. The entity list comes
 * from the constructor and is swapped wholesale by setData, and getItemUid maps a row to the
 * moderator's user id.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ForumManagerEntity;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.ArrayList;

/**
 * FileName：ForumManagerAdapter.java
 * Description：支持论坛版主列表项适配器。
 * 
 */
public class ForumManagerAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Holds the list passed in by the caller; setData replaces the reference.
	 */
	private ArrayList<ForumManagerEntity> mForumManagerEntityArray;

	static class ViewHolder {
		AsyImageView faceView;
		TextView usernameTextView;
		TextView handleTextView;
	}

	public ForumManagerAdapter(Context context,
			ArrayList<ForumManagerEntity> forumManagerEntityArray) {
		this.mContext = context;
		this.mForumManagerEntityArray = forumManagerEntityArray;
	}

	@Override
	public int getCount() {
		return mForumManagerEntityArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mForumManagerEntityArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position; callers needing the moderator's identity use getItemUid.
		return position;
	}

	public long getItemUid(int position) {
		return mForumManagerEntityArray.get(position).getUid();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.listitem_forummanager, null);
			holder = new ViewHolder();
			holder.faceView = (AsyImageView) convertView
					.findViewById(R.id.faceview);
			holder.usernameTextView = (TextView) convertView
					.findViewById(R.id.username);
			holder.handleTextView = (TextView) convertView
					.findViewById(R.id.handle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ForumManagerEntity entity = mForumManagerEntityArray.get(position);
		// Set on every bind because recycled rows reuse the same image view; the argument 6 is the
		// corner radius.
		holder.faceView.setRoundCornerDisplayer(6);
		holder.faceView.setAsyImageUrl(entity.getFaceurl());
		holder.usernameTextView.setText(entity.getUsername());
		holder.usernameTextView.setTextColor(Util.getSexColor(entity.getSex()));
		holder.handleTextView.setText(entity.getHandle());
		return convertView;
	}

	@Override
	public void setData(Object data) {
		// The cast is unchecked, so elements of the wrong type only fail later when getView reads
		// them.
		mForumManagerEntityArray = (ArrayList<ForumManagerEntity>) data;
	}
}
