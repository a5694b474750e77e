/*
 * Binds one conversation's messages, using a different row layout depending on whether a message
 * was sent by the logged-in user. getItemViewType compares the logged-in uid with each message's
 * uid. getView inflates the matching layout only for new rows, and the view-type split ensures
 * each recycled row already has the right layout. The single-item addPushData appends at the end,
 * the list overload inserts at the front, and setData replaces everything; each of them redraws.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.entity.MessageDetailEntity;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.ArrayList;

public class MessageDetailAdapter extends BaseAdapter {
    /**
     * The two values returned by getItemViewType; they must stay within 0 and 1 because
     * getViewTypeCount returns 2.
     */
    private int MSG_FROM = 0;
    private int MSG_TO = 1;
    private Context mContext;
    private ArrayList<MessageDetailEntity> mMessageDetailEntityArray;

    public MessageDetailAdapter(Context context) {
        // Starts with an empty list, so the addPushData methods work before any setData call.
        mContext = context;
        mMessageDetailEntityArray = new ArrayList<MessageDetailEntity>();
    }

    public MessageDetailAdapter(Context context,
            ArrayList<MessageDetailEntity> messageDetailEntityArray) {
        mContext = context;
        mMessageDetailEntityArray = messageDetailEntityArray;
    }

    @Override
    public int getCount() {
        return mMessageDetailEntityArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageDetailEntityArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        MessageDetailEntity msg = mMessageDetailEntityArray.get(position);
        // The logged-in user is looked up again for every row; a uid equal to the message's uid
        // marks the message as the user's own.
        UserTableEntity userTableEntity = UserTableEntity.checkLogin(mContext);
        if (userTableEntity.getUid() == msg.getUid())
            return MSG_TO;
        return MSG_FROM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (convertView == null) {
            holder = new ViewHolder();
            // The layout is chosen only when the row is new; after that the recycler supplies
            // views of the same type, and binding below is the same for both layouts.
            if (getItemViewType(position) == MSG_FROM) {
                convertView = inflater.inflate(R.layout.listitem_message_from, null);
            } else {
                convertView = inflater.inflate(R.layout.listitem_message_to, null);
            }
            holder.faceImageView = (AsyImageView)convertView.findViewById(R.id.face);
            holder.contentTextView = (TextView)convertView.findViewById(R.id.content);
            holder.createdtimeTextView = (TextView)convertView.findViewById(R.id.createdtime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        MessageDetailEntity messageDetailEntity = mMessageDetailEntityArray.get(position);
        holder.faceImageView.setAsyImageUrl(messageDetailEntity.getFaceurl(),
                R.drawable.img_face_default);
        holder.contentTextView.setText(messageDetailEntity.getContent());
        holder.createdtimeTextView.setText(messageDetailEntity.getCreatedtime());
        return convertView;
    }

    @Override
    public void setData(Object data) {
        // Replaces the list with the given object and redraws; anything other than an ArrayList
        // throws ClassCastException.
        mMessageDetailEntityArray = (ArrayList<MessageDetailEntity>)data;
        notifyDataSetChanged();
    }

    public void addPushData(MessageDetailEntity messageDetailEntity) {
        // Adds one message after all existing ones, so it becomes the last row.
        mMessageDetailEntityArray.add(messageDetailEntity);
        notifyDataSetChanged();
    }

    public void addPushData(ArrayList<MessageDetailEntity> messageDetailEntityArray) {
        // Inserts the whole batch before all existing messages in its own order. For example, a
        // batch [a, b] added to [c] gives [a, b, c].
        mMessageDetailEntityArray.addAll(0, messageDetailEntityArray);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public AsyImageView faceImageView;
        public TextView contentTextView;
        public TextView createdtimeTextView;
    }
}
