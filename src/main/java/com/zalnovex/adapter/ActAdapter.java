/*
 * Adapter for the activity page list, mixing four row layouts around one list of pushed activity
 * entries and a JSON object of per-type counts. getItemViewType maps each position to a layout and
 * getView dispatches to one builder per type. Each builder inflates its layout once and caches
 * child views in a matching ViewHolder tag for recycling. Entry rows read the list at position
 * minus one because row 0 is the title, and the tid and subject helpers use the same offset. The
 * list and counts are fixed at construction, since setData ignores its argument.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ActPushdataEntity;
import com.zalnovex.widget.AsyImageView;
import com.nordeto.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fixed-layout list for the activity page. Position 0 is the "latest activity" title, 1 is the
 * recommended entry, 2 and 3 are pushed entries, and the last row (4 with three entries) is the
 * category table with counts from mTypeNum.
 */
public class ActAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Entries shown from position 1 on; the caller's list is kept by reference.
     */
    private ArrayList<ActPushdataEntity> mPushdataArray;
    /**
     * Maps typeid strings to activity counts, read with getString in the table row.
     */
    private JSONObject mTypeNum;

    public ActAdapter(Context context, ArrayList<ActPushdataEntity> pushdataArray, JSONObject typeNum) {
        mContext = context;
        mPushdataArray = pushdataArray;
        mTypeNum = typeNum;
    }

    @Override
    public int getCount() {
        // One extra row for the title and one for the table: 3 entries give 5 rows, positions 0 to
        // 4.
        return mPushdataArray.size() + 2;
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
    public int getViewTypeCount() {
        // One recycling pool per layout (title, recommended, pushed entry, table); the list view
        // only hands back a convertView of the same type.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is the table, also with fewer than 3 entries. Positions past 4 fall back to
        // type 0 and get the title layout.
        if (position == getCount() - 1) {
            return 3;
        }
        int type = 0;
        switch (position) {
            case 0:
                // 最新活动textView
                type = 0;
                break;
            case 1:
                // 推荐活动
                type = 1;
                break;
            case 2:
                // 推荐活动
                type = 2;
                break;
            case 3:
                // 推荐活动
                type = 2;
                break;
            // Reached only with 4 or more entries, since with 3 the last-row check above already
            // returned; with 4 entries both position 4 and position 5 show the table.
            case 4:
                // 全部活动
                type = 3;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // getItemViewType only returns 0 to 3, so every row goes through one of these builders.
        switch (type){
            case 0:
                convertView = getLatestActivityView(position, convertView, parent);
                break;
            case 1:
                convertView = getRecommendView(position, convertView, parent);
                break;
            case 2:
                convertView = getPushDataView(position, convertView, parent);
                break;
            case 3:
                convertView = getActivitisView(position, convertView, parent);
                break;
        }
        return convertView;
    }

    public View getLatestActivityView(int position, View convertView, ViewGroup parent){

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The title row binds no per-position data, so a recycled view is returned as is; the
        // stored holder is never read back.
        if (convertView == null){
            // Inflated without a parent, so layout_ attributes on the XML root are not applied.
            convertView = layoutInflater.inflate(R.layout.listitem_act_latestactivity, null);
            ViewHolder0 viewHolder = new ViewHolder0();
            viewHolder.latestActivityTextView = (TextView) convertView.findViewById(R.id.latestactivity);
            convertView.setTag(viewHolder);
        }
        return convertView;
    }

    public View getRecommendView(int position, View convertView, ViewGroup parent){

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        ViewHolder1 vh1;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listitem_recommend, null);
            vh1 = new ViewHolder1();
            vh1.recommendImageView = (ImageView) convertView.findViewById(R.id.recommendIcon);
            vh1.recommendTextView = (TextView) convertView.findViewById(R.id.recommendText);
            convertView.setTag(vh1);
        } else {
            vh1 = (ViewHolder1) convertView.getTag();
        }
        // Position 1 shows entry 0; only the subject text is bound, and the icon view keeps what
        // the layout defines.
        ActPushdataEntity pushData = mPushdataArray.get(position - 1);
        vh1.recommendTextView.setText(pushData.getSubject());
        return convertView;
    }

    public View getPushDataView(int position, View convertView, ViewGroup parent){

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        ViewHolder2 vh2;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listitem_act_pushdata, null);
            vh2 = new ViewHolder2();
            vh2.faceImageView = (AsyImageView) convertView.findViewById(R.id.face);
            vh2.authorTextView = (TextView) convertView.findViewById(R.id.author);
            vh2.convenerTextView = (TextView) convertView.findViewById(R.id.convener);
            vh2.subjectTextView = (TextView) convertView.findViewById(R.id.subject);
            vh2.signupnum0TextView = (TextView) convertView.findViewById(R.id.signupnumText);
            vh2.signupnum1TextView = (TextView) convertView.findViewById(R.id.signupnum);
            vh2.startdate0TextView = (TextView) convertView.findViewById(R.id.startdateText);
            vh2.startdate1TextView = (TextView) convertView.findViewById(R.id.startdate);
            convertView.setTag(vh2);
        } else {
            vh2 = (ViewHolder2) convertView.getTag();
        }
        // 加分割线
        ((RelativeLayout) convertView).removeView(convertView.findViewWithTag("split_line"));
        // Only position 3, the second pushed row, gets a divider pinned to its bottom edge.
        if (position == 3){
            View split_line = new View(mContext);
            split_line.setTag("split_line");
            split_line.setBackgroundColor(0xffbebebe);
            RelativeLayout relativeLayout = (RelativeLayout) convertView;
            // Full width and 0.5 dp tall, converted to pixels by Util.dp2px.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Util.dp2px(mContext, 0.5f));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(split_line, lp);
        }

        // Positions 2 and 3 show entries 1 and 2; with fewer entries the table takes the place.
        ActPushdataEntity pushData = mPushdataArray.get(position - 1);
        vh2.faceImageView.setRoundCornerDisplayer(8);
        // 加载头像

        vh2.faceImageView.setAsyImageUrl(pushData.getFaceurl(), R.drawable.img_face_default);
        vh2.authorTextView.setText(pushData.getAuthor());
        // Author colour comes from the entry's sex value through Util.getSexColor.
        vh2.authorTextView.setTextColor(Util.getSexColor(pushData.getSex()));
        vh2.subjectTextView.setText(pushData.getSubject());
        // Only the value views are bound; the label views and the convener view keep their layout
        // text.
        vh2.signupnum1TextView.setText(String.valueOf(pushData.getSignupnum()));
        vh2.startdate1TextView.setText(pushData.getStartdate());
        return convertView;
    }

    public View getActivitisView(int position, View convertView, ViewGroup parent){

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        ViewHolder3 vh3;
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.listitem_act_activities, null);
            vh3 = new ViewHolder3();
            vh3.activitiesTextView = (TextView) convertView.findViewById(R.id.activities);
            vh3.tableText0TextView = (TextView) convertView.findViewById(R.id.table_text0);
            vh3.tableText1TextView = (TextView) convertView.findViewById(R.id.table_text1);
            vh3.tableText2TextView = (TextView) convertView.findViewById(R.id.table_text2);
            vh3.tableText3TextView = (TextView) convertView.findViewById(R.id.table_text3);
            vh3.tableText4TextView = (TextView) convertView.findViewById(R.id.table_text4);
            vh3.tableText5TextView = (TextView) convertView.findViewById(R.id.table_text5);
            vh3.tableText6TextView = (TextView) convertView.findViewById(R.id.table_text6);
            vh3.tableText7TextView = (TextView) convertView.findViewById(R.id.table_text7);
            vh3.tableText8TextView = (TextView) convertView.findViewById(R.id.table_text8);
            vh3.tableText9TextView = (TextView) convertView.findViewById(R.id.table_text9);
            vh3.tableText10TextView = (TextView) convertView.findViewById(R.id.table_text10);
            convertView.setTag(vh3);
        }else{
            vh3 = (ViewHolder3) convertView.getTag();
        }
        try {
            // Each label reads the count of the typeid its button opens. A missing key throws
            // JSONException, which is only logged, so labels before it are updated and the rest
            // keep their old text.
            vh3.tableText1TextView.setText("运动(" + mTypeNum.getString("5") + ")");
            vh3.tableText2TextView.setText("户外(" + mTypeNum.getString("4") + ")");
            vh3.tableText3TextView.setText("交流(" + mTypeNum.getString("3") + ")");
            vh3.tableText4TextView.setText("亲子(" + mTypeNum.getString("1") + ")");
            vh3.tableText5TextView.setText("美食(" + mTypeNum.getString("2") + ")");
            vh3.tableText6TextView.setText("摄影(" + mTypeNum.getString("6") + ")");
            vh3.tableText7TextView.setText("公益(" + mTypeNum.getString("7") + ")");
            vh3.tableText8TextView.setText("其他(" + mTypeNum.getString("8") + ")");
            // Labels 9 and 10 read keys "10" and "9" respectively, so the key order here does not
            // follow the label order.
            vh3.tableText9TextView.setText("商家活动(" + mTypeNum.getString("10") + ")");
            vh3.tableText10TextView.setText("看房团(" + mTypeNum.getString("9") + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Empty: data passed here is dropped, so this adapter always shows the list and counts given
     * to its constructor.
     */
    @Override
    public void setData(Object data) {

    }

    /**
     * Takes a list-view position and subtracts one to match the row layout, so position 2 returns
     * entry 1's tid.
     */
    public long getPushDataTid(int position){
        return mPushdataArray.get(position-1).getTid();
    }

    public String getPushDataSubject(int position){
        return mPushdataArray.get(position-1).getSubject();
    }

    /**
     * Holders 0 to 3 match view types 0 to 3; each is stored as its row view's tag.
     */
    public static class ViewHolder0 {
        public TextView latestActivityTextView;
    }

    public static class ViewHolder1 {
        public ImageView recommendImageView;
        public TextView recommendTextView;
    }

    public static class ViewHolder2 {
        public TextView convenerTextView;
        public TextView authorTextView;
        public AsyImageView faceImageView;
        public TextView subjectTextView;
        public TextView signupnum0TextView;
        public TextView signupnum1TextView;
        public TextView startdate0TextView;
        public TextView startdate1TextView;
    }

    public static class ViewHolder3 {
        public TextView activitiesTextView;
        public TextView tableText0TextView;
        public TextView tableText1TextView;
        public TextView tableText2TextView;
        public TextView tableText3TextView;
        public TextView tableText4TextView;
        public TextView tableText5TextView;
        public TextView tableText6TextView;
        public TextView tableText7TextView;
        public TextView tableText8TextView;
        public TextView tableText9TextView;
        public TextView tableText10TextView;
    }

}
