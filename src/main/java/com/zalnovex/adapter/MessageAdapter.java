/*
 * Binds a list of message entities to rows showing avatar, name, time, message count and content.
 * Positions index the list directly, with no offset. A badge on the avatar shows the unread count
 * when it is above zero and is hidden otherwise. setNotReadNum edits one entry and redraws;
 * setData swaps the whole list.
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
import com.zalnovex.entity.MessageEntity;
import com.zalnovex.widget.AsyImageView;
import com.zalnovex.widget.BadgeView;
import com.nordeto.R;

import java.util.ArrayList;

// 私信适配器
public class MessageAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<MessageEntity> mMessageEntityArray;

    public MessageAdapter(Context context, ArrayList<MessageEntity> messageEntityArray) {
        mContext = context;
        mMessageEntityArray = messageEntityArray;
    }

    @Override
    public int getCount() {
        return mMessageEntityArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageEntityArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public long getItemMid(int position) {
        return mMessageEntityArray.get(position).getMid();
    }

    public String getItemUserName(int position) {
        return mMessageEntityArray.get(position).getUsername();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_message, null);
            holder = new ViewHolder();
            holder.faceImageView = (AsyImageView)convertView.findViewById(R.id.faceview);
            holder.usernameTextView = (TextView)convertView.findViewById(R.id.username);
            holder.midifytimeTextView = (TextView)convertView.findViewById(R.id.time);
            holder.messageNumTextView = (TextView)convertView.findViewById(R.id.messagenum);
            holder.contentTextView = (TextView)convertView.findViewById(R.id.content);
            // The badge is created once per row view, attached to the avatar view, and reused
            // whenever the row is recycled.
            holder.badgeView = new BadgeView(mContext, holder.faceImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        MessageEntity messageEntity = mMessageEntityArray.get(position);
        // Decoded again on every bind and used as the image shown while the avatar loads.
        Bitmap loadingBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.img_face_default);
        holder.faceImageView.setAsyImageUrl(messageEntity.getFaceurl(), loadingBitmap);
        // A count of 0 or less hides the badge, so a recycled row does not keep the previous
        // entry's number.
        if (messageEntity.getNotReadNum() > 0) {
            holder.badgeView.setText(String.valueOf(messageEntity.getNotReadNum()));
            holder.badgeView.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
            holder.badgeView.setBadgeMargin(0);
            holder.badgeView.setBadgeBackgroundDrawable(R.drawable.bg_roundcorner_fea203);
            holder.badgeView.show();
        } else {
            holder.badgeView.hide();
        }
        holder.usernameTextView.setText(messageEntity.getUsername());
        // Util.getSexColor maps the sex field to the colour of the user name.
        holder.usernameTextView.setTextColor(Util.getSexColor(messageEntity.getSex()));
        holder.midifytimeTextView.setText(messageEntity.getMidifyTime());
        // Shows the message count followed by the 条私信 suffix, for example 3 becomes 3条私信.
        holder.messageNumTextView.setText(messageEntity.getMessageNum() + "条私信");
        holder.contentTextView.setText(messageEntity.getContent());
        return convertView;
    }

    @Override
    public void setData(Object data) {
        // Replaces the list without calling notifyDataSetChanged, so the rows change only when
        // something else notifies the adapter; anything other than an ArrayList throws
        // ClassCastException.
        mMessageEntityArray = (ArrayList<MessageEntity>)data;
    }

    /**
     * Changes the unread count of one entry and redraws; setting it to 0 hides that row's badge.
     */
    public void setNotReadNum(int position, int notReadNum) {
        mMessageEntityArray.get(position).setNotReadNum(notReadNum);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        AsyImageView faceImageView;
        TextView usernameTextView;
        TextView midifytimeTextView;
        TextView messageNumTextView;
        TextView contentTextView;
        BadgeView badgeView;
    }
}
