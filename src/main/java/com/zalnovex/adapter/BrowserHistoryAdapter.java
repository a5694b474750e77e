/*
 * Backs a list of browsed threads with a list of history entries, showing each entry's subject in
 * one row and exposing the thread id and subject by position for click handling. addData appends a
 * further page and refreshes the list. setData replaces the list without refreshing. The footer
 * views for more and loading are inflated fresh on every call.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.entity.finaldb.HistoryTableEntity;
import com.nordeto.R;

import java.util.List;

/**
 * Browsed threads, shown page by page through the "more" footer.
 */
public class BrowserHistoryAdapter extends BaseAdapter implements IMoreAdapter {

    private Context mContext;
    private List<HistoryTableEntity> mHistoryList;

    public BrowserHistoryAdapter(Context context, List<HistoryTableEntity> historyList) {
        mContext = context;
        mHistoryList = historyList;
    }

    @Override
    public int getCount() {
        return mHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows shift; getItemTid gives the thread
        // itself.
        return position;
    }

    public long getItemTid(int position) {
        return mHistoryList.get(position).getTid();
    }

    public String getItemSubject(int position) {
        return mHistoryList.get(position).getSubject();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_history, null);
        }
        ((TextView) convertView.findViewById(R.id.subject)).setText(mHistoryList.get(position).getSubject());
        return convertView;
    }

    @Override
    public void setData(Object data) {
        // The given list is stored as is, so later addData calls append into that same list
        // object.
        mHistoryList = (List<HistoryTableEntity>) data;
    }

    public void addData(List<HistoryTableEntity> historyList) {
        // Appends in place, so the list passed in must be mutable.
        mHistoryList.addAll(historyList);
        notifyDataSetChanged();
    }

    @Override
    public View getMoreView() {
        return LayoutInflater.from(mContext).inflate(R.layout.listitem_more_normal, null);
    }

    @Override
    public View getMoreLoadingView() {
        return LayoutInflater.from(mContext).inflate(R.layout.listitem_more_loading, null);
    }

}
