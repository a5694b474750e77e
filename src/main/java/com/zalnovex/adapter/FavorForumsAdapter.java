/*
 * List adapter for favourite forums that shows only each forum's name. It inflates the forum row
 * layout and reuses ForumExpandableListAdapter.ChildViewHolder as its cached holder.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.entity.ForumEntity;
import com.nordeto.R;

import java.util.ArrayList;

public class FavorForumsAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ForumEntity> mForumEntityArray;

    public FavorForumsAdapter(Context context, ArrayList<ForumEntity> forumEntityArray) {
        mContext = context;
        mForumEntityArray = forumEntityArray;
    }

    @Override
    public int getCount() {
        return mForumEntityArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mForumEntityArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // Borrowing that holder class ties this adapter to it, so changes to ChildViewHolder
        // affect both adapters.
        ForumExpandableListAdapter.ChildViewHolder childViewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listitem_forum, null);
            childViewHolder = new ForumExpandableListAdapter.ChildViewHolder();
            childViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ForumExpandableListAdapter.ChildViewHolder) convertView.getTag();
        }
        String nameString = mForumEntityArray.get(position).getForumName();
        childViewHolder.nameTextView.setText(nameString);
        return convertView;
    }

    @Override
    public void setData(Object data) {
        // Replaces the list without calling notifyDataSetChanged; a non-ArrayList argument throws
        // ClassCastException.
        mForumEntityArray = (ArrayList<ForumEntity>) data;
    }

}
