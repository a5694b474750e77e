/*
 * Lists the accounts stored on the device, one row per account, with its username and a green or
 * gray dot chosen by its login flag. Rows are recycled through convertView, and setData swaps the
 * whole list without notifying the view.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.nordeto.R;

import java.util.List;

/**
 * Accounts stored on this device; the logged-in one is marked green.
 */
public class UserManagerAdapter extends BaseAdapter {

    private Context mContext;
    private List<UserTableEntity> mUserList;

    public UserManagerAdapter(Context context, List<UserTableEntity> userList) {
        mContext = context;
        mUserList = userList;
    }

    @Override
    public int getCount() {
        return mUserList.size();
    }

    @Override
    public Object getItem(int position) {
        return mUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not account ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the root layout parameters of the row are not applied;
            // recycled rows skip this step and are only rebound.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_user, null);
        }
        UserTableEntity entity = mUserList.get(position);
        ((TextView) convertView.findViewById(R.id.username)).setText(entity.getUsername());
        ((ImageView) convertView.findViewById(R.id.login)).setImageResource(
                entity.isLogin() ? R.drawable.ic_circle_green : R.drawable.ic_circle_gray);
        return convertView;
    }

    @Override
    public void setData(Object data) {
        mUserList = (List<UserTableEntity>) data;
    }

}
