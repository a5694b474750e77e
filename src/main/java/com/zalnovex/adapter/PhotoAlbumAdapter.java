/*
 * Lists photo albums in a grid, each cell showing the album name, its photo count and a thumbnail
 * loaded from the album's local thumbnail path. The image options match PhotoAdapter's, and its
 * listener class is reused, so the record of URIs already faded in is shared between the two
 * grids. The album list is set in the constructor, where null becomes an empty list.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.entity.PhotoAlbumEntity;
import com.zalnovex.widget.PhotoAlbumGridItem;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumAdapter extends BaseAdapter {

    /**
     * Never null after construction, because setAblumList substitutes an empty list.
     */
    private List<PhotoAlbumEntity> ablumList;
    private Context mContext;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;
    private PhotoAdapter.ImageLoadingListenerImpl mImageLoadingListenerImpl;

    public PhotoAlbumAdapter(Context context, List<PhotoAlbumEntity> ablumList,
            ImageLoader imageLoader) {
        setAblumList(ablumList);
        mImageLoader = imageLoader;
        mContext = context;
        initImageConfig();
    }

    public void initImageConfig() {
        int resId = R.drawable.ic_photo_default;
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(resId)
                .showImageForEmptyUri(resId)
                .showImageOnFail(resId)
                .cacheInMemory()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        // A new listener instance still uses the static displayedImages list, so a thumbnail
        // already faded in on the photo grid is not animated again here.
        mImageLoadingListenerImpl = new PhotoAdapter.ImageLoadingListenerImpl();
    }

    public void setAblumList(List<PhotoAlbumEntity> ablumList) {
        if (ablumList != null) {
            this.ablumList = ablumList;
        } else {
            this.ablumList = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return ablumList.size();
    }

    @Override
    public PhotoAlbumEntity getItem(int position) {
        return ablumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not follow an album if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoAlbumGridItem albumItem;
        // Both branches leave convertView pointing at the grid item, which is returned as the row
        // view.
        if (convertView == null) {
            albumItem = new PhotoAlbumGridItem(mContext, position);
            convertView = albumItem;
        } else {
            albumItem = (PhotoAlbumGridItem)convertView;
            albumItem.setPosition(position);
        }
        PhotoAlbumEntity album = ablumList.get(position);
        String uri = album.getThumbnailResUri();
        albumItem.getTvAlbumName().setText(album.getAlbumName());
        albumItem.getTvPhotoNum().setText(album.getPhotoCount());
        mImageLoader.displayImage("file:///" + uri, albumItem.getIvThumbnail(),
                mDisplayImageOptions, mImageLoadingListenerImpl);
        return convertView;
    }

    @Override
    public void setData(Object data) {
    }

}
