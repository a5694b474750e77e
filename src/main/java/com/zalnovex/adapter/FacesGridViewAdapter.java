/*
 * Grid adapter that shows each entry's bitmap in a plain ImageView sized by layout parameters from
 * the caller, with getValue and getFace exposing the entry at a grid position.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.FacesGridViewEntity;

import java.util.ArrayList;

public class FacesGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<FacesGridViewEntity> mEntityArray;
    /**
     * One instance is set on every cell the adapter creates, so all cells share the same size.
     */
    private AbsListView.LayoutParams mFaceViewLayoutParams;

    public FacesGridViewAdapter(Context context, ArrayList<FacesGridViewEntity> facesGridViewEntityArray, AbsListView.LayoutParams faceViewLayoutParams) {
        this.mContext = context;
        mEntityArray = facesGridViewEntityArray;
        mFaceViewLayoutParams = faceViewLayoutParams;
    }

    @Override
    public int getCount() {
        return mEntityArray.size();
    }

    @Override
    public Object getItem(int location) {
        return mEntityArray.get(location);
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @Override
    public View getView(int location, View view, ViewGroup parent) {
        ImageView faceImageView;
        if (view == null) {
            faceImageView = new ImageView(mContext);
            faceImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 8 dp padding on each side, each converted to pixels by Util.dp2px.
            faceImageView.setPadding(Util.dp2px(mContext, 8), Util.dp2px(mContext, 8), Util.dp2px(mContext, 8), Util.dp2px(mContext, 8));
            faceImageView.setLayoutParams(mFaceViewLayoutParams);
        } else {
            // A recycled view is cast back to ImageView, as this adapter creates no other view.
            faceImageView = (ImageView) view;
        }
        faceImageView.setImageBitmap(mEntityArray.get(location).getFace());
        return faceImageView;
    }

    @Override
    public void setData(Object data) {
        // Swaps the list without notifying the grid.
        mEntityArray = (ArrayList<FacesGridViewEntity>) data;
    }

    /**
     * Returns the value stored with the face at this grid position.
     */
    public String getValue(int location) {
        return mEntityArray.get(location).getValue();
    }

    public Bitmap getFace(int location) {
        return mEntityArray.get(location).getFace();
    }

}
