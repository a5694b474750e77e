package com.zalnovex.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.HomeFocusImageEntity;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.ArrayList;

/**
 * Reports Integer.MAX_VALUE items (none for an empty array) so the gallery scrolls without end; each
 * position wraps onto the image array by modulo.
 */
public class HomeFocusImageAdapter extends BaseAdapter {

    private Context mContext;
    private SparseArray<View> mViews;
    private ArrayList<HomeFocusImageEntity> mFocusImageArray;

    public HomeFocusImageAdapter(Context context, ArrayList<HomeFocusImageEntity> focusImageArray) {
        mViews = new SparseArray<View>();
        mContext = context;
        mFocusImageArray = focusImageArray;
    }

    @Override
    public int getCount() {
        return mFocusImageArray.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return mFocusImageArray.get(position % mFocusImageArray.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Shifts positions of zero or below up by one array length before the modulo. With 4
		// images, 0 becomes 4, which is index 0. An empty array has no positions to show.
		if(position <= 0)		
	       position += mFocusImageArray.size();
		ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.galleryitem_focusimage, null);
            holder = new ViewHolder();
            holder.imageView = (AsyImageView) convertView.findViewById(R.id.image);
            holder.subjectTextView = (TextView) convertView.findViewById(R.id.subject);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HomeFocusImageEntity homeFocusImageEntit = mFocusImageArray.get(position % mFocusImageArray.size());
        // image height follows the screen width at a 480:235 ratio
        int heightPixels = Util.screenWidth(mContext) * 235 / 480;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                heightPixels);
        holder.imageView.setLayoutParams(rlp);
        holder.imageView.setAsyImageUrl(homeFocusImageEntit.getImageUrl());
        holder.subjectTextView.setText(homeFocusImageEntit.getSubject());
        // Keeps only the last view bound for each image index.
        mViews.put(position % mFocusImageArray.size(), convertView);
        return mViews.get(position % mFocusImageArray.size());
    }
	
	@Override
	public void setData(Object data) {
		
	}
	
	static class ViewHolder{
		AsyImageView imageView;
		TextView subjectTextView;
	}
}
