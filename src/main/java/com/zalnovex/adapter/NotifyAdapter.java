/*
 * Supplies notification rows to a list: each NotifyEntity in the held list becomes one row showing
 * a face image, a user name colored by sex, the time, a type-labelled subject and the content.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag, so the child lookups
 * run once per inflated row. getTid and getItemSubject read the entity behind a position, and
 * setData swaps in a new list; all of them index the same field, so positions must come from the
 * list currently held.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.NotifyEntity;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.ArrayList;

public class NotifyAdapter extends BaseAdapter {
    
    private Context mContext;
    /**
     * Held by reference, so changes the caller makes to this list show on the next refresh;
     * getCount calls size() on it, so it must not be null.
     */
    private ArrayList<NotifyEntity> mNotifyEntityArray;
    
    public NotifyAdapter(Context context, ArrayList<NotifyEntity> notifyEntityArray) {
        mContext = context;
        mNotifyEntityArray = notifyEntityArray;
    }
    
    @Override
    public int getCount() {
        return mNotifyEntityArray.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mNotifyEntityArray.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an entity when the list changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        
        // Child views are found and cached only when no recycled row is offered; a recycled row
        // already carries a holder pointing at this layout's children.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_notify, null);
            
            holder = new ViewHolder();
            holder.faceImageView = (AsyImageView)convertView.findViewById(R.id.faceview);
            holder.usernameTextView = (TextView)convertView.findViewById(R.id.username);
            holder.timeTextView = (TextView)convertView.findViewById(R.id.time);
            holder.subjectTextView = (TextView)convertView.findViewById(R.id.subject);
            holder.contentTextView = (TextView)convertView.findViewById(R.id.content);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        NotifyEntity oneEntity = mNotifyEntityArray.get(position);
        
        // The default face is decoded on each call and passed as the image to show until the face
        // URL finishes loading.
        Bitmap loadingBitmap =
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_face_default);
        holder.faceImageView.setAsyImageUrl(oneEntity.getFaceurl(), loadingBitmap);
        holder.usernameTextView.setText(oneEntity.getUsername());
        holder.usernameTextView.setTextColor(Util.getSexColor(oneEntity.getSex()));
        holder.timeTextView.setText(oneEntity.getDateline());
        
        String typeStr = "";
        // Types 1, 2 and 3 each choose a label that is put in front of the subject; any other type
        // leaves the label empty, so only the subject shows.
        switch (oneEntity.getType()) {
            case 1:
                typeStr = "回复你的帖子";
                break;
            case 2:
                typeStr = "留言你的回复";
                break;
            case 3:
                typeStr = "赞了你的帖子";
                break;  
            default:
                break;
        }
        holder.subjectTextView.setText(typeStr + oneEntity.getSubject());
        
        holder.contentTextView.setText(oneEntity.getContent());
        
        return convertView;
    }
    
    static class ViewHolder {
        AsyImageView faceImageView;
        TextView usernameTextView;
        TextView timeTextView;
        TextView subjectTextView;
        TextView contentTextView;
    }
    
    /**
     * Gives the thread id behind a row, for callers that act on a clicked notification.
     */
    public long getTid(int position) {
        return mNotifyEntityArray.get(position).getTid();
    }
    
    public String getItemSubject(int position) {
        return mNotifyEntityArray.get(position).getSubject();
    }

    @Override
    public void setData(Object dataObject) {
        // Only the ArrayList part of the cast is checked; elements of another type fail later,
        // when getView reads them as NotifyEntity.
        mNotifyEntityArray = (ArrayList<NotifyEntity>)dataObject;
    }
    
}
