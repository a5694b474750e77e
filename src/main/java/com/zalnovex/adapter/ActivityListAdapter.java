/*
 * Plain list adapter showing every pushed activity entry with the same pushed-entry row layout as
 * ActAdapter, one row per list element and no header offset. getView inflates the row once and
 * caches its children in a ViewHolder tag. On each call it binds avatar, author, subject, sign-up
 * count and start date. setData swaps in a new list, and the tid and subject helpers read it at
 * the position the list view reports.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ActPushdataEntity;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.ArrayList;

public class ActivityListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ActPushdataEntity> mPushdataArray;

    public ActivityListAdapter(Context context, ArrayList<ActPushdataEntity> pushdataArray) {
        mContext = context;
        mPushdataArray = pushdataArray;
    }

    @Override
    public int getCount() {
        return mPushdataArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mPushdataArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        ViewHolder vh;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listitem_act_pushdata, null);
            vh = new ViewHolder();
            vh.faceImageView = (AsyImageView) convertView.findViewById(R.id.face);
            vh.authorTextView = (TextView) convertView.findViewById(R.id.author);
            vh.convenerTextView = (TextView) convertView.findViewById(R.id.convener);
            vh.subjectTextView = (TextView) convertView.findViewById(R.id.subject);
            vh.signupnum0TextView = (TextView) convertView.findViewById(R.id.signupnumText);
            vh.signupnum1TextView = (TextView) convertView.findViewById(R.id.signupnum);
            vh.startdate0TextView = (TextView) convertView.findViewById(R.id.startdateText);
            vh.startdate1TextView = (TextView) convertView.findViewById(R.id.startdate);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Positions map one to one onto list indices, unlike ActAdapter's offset by one.
        ActPushdataEntity pushData = mPushdataArray.get(position);
        // No round-corner displayer is set here, unlike in ActAdapter.
        vh.faceImageView.setAsyImageUrl(pushData.getFaceurl(), R.drawable.img_face_default);
        vh.authorTextView.setText(pushData.getAuthor());
        vh.authorTextView.setTextColor(Util.getSexColor(pushData.getSex()));
        vh.subjectTextView.setText(pushData.getSubject());
        vh.signupnum1TextView.setText(String.valueOf(pushData.getSignupnum()));
        vh.startdate1TextView.setText(pushData.getStartdate());
        return convertView;
    }

    @Override
    public void setData(Object data) {
        // Replaces the list reference without calling notifyDataSetChanged; a non-ArrayList
        // argument throws ClassCastException at this cast.
        mPushdataArray = (ArrayList<ActPushdataEntity>) data;
    }

    /**
     * Reads the entry at the raw position, so the position must come from a list with no header
     * rows or it lands one entry off.
     */
    public long getItemTid(int position) {
        return mPushdataArray.get(position).getTid();
    }

    public String getItemSubject(int position) {
        return mPushdataArray.get(position).getSubject();
    }

    public static class ViewHolder {
        public AsyImageView faceImageView;
        public TextView authorTextView;
        public TextView convenerTextView;
        public TextView subjectTextView;
        public TextView signupnum0TextView;
        public TextView signupnum1TextView;
        public TextView startdate0TextView;
        public TextView startdate1TextView;
    }
}
