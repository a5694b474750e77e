/*
 * Thread list adapter that also supplies footer views for loading more pages. Each row shows
 * subject, author and a reply-count and date line. Its icon is chosen from topped, digest and
 * attachment state in that priority, and its subject colour from read state and the current skin.
 * addPushData appends a page and setIsReaded marks one row, both triggering a redraw, while
 * setData only swaps the list. getMoreView and getMoreLoadingView inflate a fresh footer on each
 * call.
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

public class DefaultThreadAdapter extends BaseAdapter implements IMoreAdapter {

    private Context mContext;
    /**
     * Kept by reference, so addPushData and setIsReaded also change the caller's list.
     */
    private ArrayList<DefaultThreadEntity> mDefaultThreadEntity;

    public DefaultThreadAdapter(Context context, ArrayList<DefaultThreadEntity> defaultThreadEntity) {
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
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        ViewHolder vh;
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.listitem_defaultthread, null);
            vh = new ViewHolder();
            vh.iconView = (ImageView) convertView.findViewById(R.id.icon);
            vh.subjectTextView = (TextView) convertView.findViewById(R.id.subject);
            vh.authorTextView = (TextView) convertView.findViewById(R.id.author);
            vh.postdateTextView = (TextView) convertView.findViewById(R.id.postdate);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder) convertView.getTag();
        }
        DefaultThreadEntity defaultThreadEntity = mDefaultThreadEntity.get(position);
        vh.subjectTextView.setText(defaultThreadEntity.getSubject());
        vh.authorTextView.setText(defaultThreadEntity.getAuthor());
        // A thread with 12 replies and postdate d reads "回：12 / d".
        vh.postdateTextView.setText("回：" + defaultThreadEntity.getReplyNum() + " / " + defaultThreadEntity.getPostdate());

        // 置顶/精华/附件标识
        if (defaultThreadEntity.getTopped() > 0) {
            // The drawable id is ic_topped1 plus topped minus 1, so topped 1 gives ic_topped1 and
            // topped 2 the next id; this relies on the topped drawables having consecutive
            // generated ids. Topped takes priority over digest and attachment.
            vh.iconView.setImageResource(R.drawable.ic_topped1 + (defaultThreadEntity.getTopped() - 1));
        } else if (defaultThreadEntity.getDigest() == 2) {
            vh.iconView.setImageResource(R.drawable.ic_digest2);
        } else if (defaultThreadEntity.getDigest() == 3) {
            vh.iconView.setImageResource(R.drawable.ic_digest3);
        } else if (defaultThreadEntity.isIfupload()) {
            vh.iconView.setImageResource(R.drawable.ic_ifupload);
        } else {
            // Clearing matters for recycled rows, which would otherwise keep another thread's
            // icon.
            vh.iconView.setImageBitmap(null);
        }
        // 已读/未读标题颜色
        int theme = new SkinSettingManager(mContext).getSkinFromPref();
        // Four fixed colours, one for each combination of read state and night theme versus any
        // other skin.
        if (defaultThreadEntity.getIsReaded()) {
            // 晚上主题
            if (theme == R.style.NightTheme) {
                vh.subjectTextView.setTextColor(0xff6c6c6c);
            } else {
                vh.subjectTextView.setTextColor(0xff999999);
            }
        } else {
            if (theme == R.style.NightTheme) {
                // 晚上主题
                vh.subjectTextView.setTextColor(0xffdbdbc8);
            } else {
                vh.subjectTextView.setTextColor(0xff333333);
            }
        }
        return convertView;
    }

    @Override
    public void setData(Object data) {
        mDefaultThreadEntity = (ArrayList<DefaultThreadEntity>) data;
    }

    @Override
    public View getMoreView() {
        // A new view is inflated on every call; nothing is cached, so each call returns a distinct
        // footer instance.
        View moreView = LayoutInflater.from(mContext).inflate(R.layout.listitem_more_normal, null);
        return moreView;
    }

    @Override
    public View getMoreLoadingView() {
        View moreView = LayoutInflater.from(mContext).inflate(R.layout.listitem_more_loading, null);
        return moreView;
    }

    // 叠加列表数据
    public void addPushData(ArrayList<DefaultThreadEntity> pushdataArray){
        // Appends to the held list, which is also the caller's, then redraws; a null page throws
        // NullPointerException.
        mDefaultThreadEntity.addAll(pushdataArray);
        notifyDataSetChanged();
    }

    public void setIsReaded(boolean isReaded, int position){
        // Position is a list index; the flag drives the subject colour chosen in getView.
        mDefaultThreadEntity.get(position).setIsReaded(isReaded);
        notifyDataSetChanged();
    }

    // 列表项的控件缓存
    static class ViewHolder{
        ImageView iconView;
        TextView subjectTextView;
        TextView authorTextView;
        TextView postdateTextView;
    }

}
