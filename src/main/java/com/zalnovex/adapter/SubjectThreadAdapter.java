/*
 * Shows a forum thread list: each DefaultThreadEntity becomes a row with subject, author, post
 * date, reply count, a status icon, and a subject color set by read state and the current skin.
 * Rows are recycled through a ViewHolder kept in the view tag. The same list backs getItemTid and
 * getItemSubject for clicks, grows through addPushData and takes read marks through setIsReaded;
 * those two refresh the view, while setData only swaps the list.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.SkinSettingManager;
import com.zalnovex.entity.DefaultThreadEntity;
import com.nordeto.R;

import java.util.ArrayList;

public class SubjectThreadAdapter extends BaseAdapter {
    
    private Context mContext;
    /**
     * Held by reference; addPushData and setIsReaded change it in place, so the caller's list
     * changes too.
     */
    private ArrayList<DefaultThreadEntity> mDefaultThreadEntity;
    
    public SubjectThreadAdapter(Context context, ArrayList<DefaultThreadEntity> defaultThreadEntity) {
        mContext = context;
        mDefaultThreadEntity = defaultThreadEntity;
    }
    
    @Override
    public int getCount() {
        return mDefaultThreadEntity.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mDefaultThreadEntity.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public long getItemTid(int position) {
        return mDefaultThreadEntity.get(position).getTid();
    }
    
    public String getItemSubject(int position) {
        return mDefaultThreadEntity.get(position).getSubject();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_allthread_subject, null);
            
            holder = new ViewHolder();
            holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
            holder.subjectTextView = (TextView)convertView.findViewById(R.id.subject);
            holder.authorTextView = (TextView)convertView.findViewById(R.id.author);
            holder.postdateTextView = (TextView)convertView.findViewById(R.id.postdate);
            holder.replyNumTextView = (TextView)convertView.findViewById(R.id.replynum);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        DefaultThreadEntity oneEntity = mDefaultThreadEntity.get(position);
        
        holder.subjectTextView.setText(oneEntity.getSubject());
        holder.authorTextView.setText(oneEntity.getAuthor());
        // Fixed labels are put in front of the post date and the reply count.
        holder.postdateTextView.setText("发表于：" + oneEntity.getPostdate());
        holder.replyNumTextView.setText("回：" + oneEntity.getReplyNum());
        
        // Icon priority: a topped level beats digest 2 or 3, which beats an upload mark; with none
        // the icon is cleared so a recycled row does not keep the last one. Topped level n uses
        // the drawable n - 1 places after the base id, e.g. level 1 the base itself and level 2
        // the next one.
        if (oneEntity.getTopped() > 0) {
            // topped icons are consecutive drawables starting at this id
            holder.iconView.setImageResource(2130837727 + (oneEntity.getTopped() - 1));
        } else if (oneEntity.getDigest() == 2) {
            holder.iconView.setImageResource(R.drawable.ic_digest2);
        } else if (oneEntity.getDigest() == 3) {
            holder.iconView.setImageResource(R.drawable.ic_digest3);
        } else if (oneEntity.isIfupload()) {
        	holder.iconView.setImageResource(R.drawable.ic_ifupload);
        } else {
            holder.iconView.setImageBitmap(null);
        }
        
        // The skin preference is read on every getView, so a theme change shows on the next
        // refresh.
        SkinSettingManager skinManager = new SkinSettingManager(mContext);
        int skin = skinManager.getSkinFromPref();
        // Read and unread subjects get different colors, with a separate pair when the stored skin
        // equals the NightTheme style id.
        if (oneEntity.getIsReaded()) {
            if (skin == R.style.NightTheme) {
                holder.subjectTextView.setTextColor(0xFF6C6C6C);
            } else {
                holder.subjectTextView.setTextColor(0xFF999999);
            }
        } else {
            if (skin == R.style.NightTheme) {
                holder.subjectTextView.setTextColor(0xFFDBDBC8);
            } else {
                holder.subjectTextView.setTextColor(0xFF333333);
            }
        }
        
        return convertView;
    }
    
    static class ViewHolder {
        ImageView iconView;
        TextView subjectTextView;
        TextView authorTextView;
        TextView postdateTextView;
        TextView replyNumTextView;
    }
    
    @Override
    public void setData(Object dataObject) {
        // Only the ArrayList part of the cast is checked; this replaces the reference and does not
        // refresh the view by itself.
        mDefaultThreadEntity = (ArrayList<DefaultThreadEntity>)dataObject;
    }

    public void addPushData(ArrayList<DefaultThreadEntity> pushdataArray) {
        // Appends in place and refreshes, e.g. 20 rows plus 20 pushed rows give 40.
        mDefaultThreadEntity.addAll(pushdataArray);
        notifyDataSetChanged();
    }
    
    public void setIsReaded(boolean isReaded, int position) {
        // Marks one row in place and refreshes, so that row's subject color changes to the read
        // color.
        mDefaultThreadEntity.get(position).setIsReaded(isReaded);
        notifyDataSetChanged();
    }
    
}
