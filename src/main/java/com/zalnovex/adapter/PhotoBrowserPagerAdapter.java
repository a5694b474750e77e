/*
 * Pages through a list of image paths, inflating one zoomable image page per position and loading
 * the image through FinalBitmap. Each page is kept in a SparseArray keyed by position, so
 * destroyItem can find and detach the same view instantiateItem added. The page view is also the
 * key object returned to the pager, which isViewFromObject matches by identity.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalnovex.widget.TouchImageView;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class PhotoBrowserPagerAdapter extends PagerAdapter {

    private List<String> mPhotoImgList;
    private SparseArray<View> mViewsArray;
    private Context mContext;

    public PhotoBrowserPagerAdapter(List<String> pathList, Context context) {
        setmPhotoImgList(pathList);
        mViewsArray = new SparseArray<>();
        mContext = context;
    }

    /**
     * Null becomes an empty list, so getCount returns 0 instead of failing.
     */
    public void setmPhotoImgList(List<String> mPhotoImgList) {
        if (mPhotoImgList != null) {
            this.mPhotoImgList = mPhotoImgList;
        } else {
            this.mPhotoImgList = new ArrayList<String>();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is looked up by position and its entry dropped, so the map holds only pages
        // still attached.
        View view = mViewsArray.get(position);
        mViewsArray.remove(position);
        container.removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Each call inflates a fresh page; pages are not reused between positions.
        View pagerView = LayoutInflater.from(mContext).inflate(R.layout.pageritem_photobrowser, null);
        TouchImageView mImageView = (TouchImageView)pagerView.findViewById(R.id.image);

        FinalBitmap mFinalBitmap = FinalBitmap.create(mContext);
        mFinalBitmap.display(mImageView, mPhotoImgList.get(position));
        // The displayer sets the loaded bitmap on the image view and does nothing when loading
        // fails.
        mFinalBitmap.configDisplayer(new Displayer() {

            @Override
            public void loadFailDisplay(View imageView, Bitmap bitmap) {
            }

            @Override
            public void loadCompletedisplay(View imageView, Bitmap bitmap,
                    BitmapDisplayConfig config) {
                ((ImageView)imageView).setImageBitmap(bitmap);
            }
        });

        // Adding at index 0 makes the page the container's first child; the same view is stored
        // and returned as the page key.
        container.addView(pagerView, 0);
        mViewsArray.put(position, pagerView);
        return pagerView;
    }

    @Override
    public int getCount() {
        return mPhotoImgList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
