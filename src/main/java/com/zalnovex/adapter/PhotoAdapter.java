/*
 * Shows the photos of one album in a grid, reading the album's photo list on every call so count,
 * item, id and view all match the current album. setAlbum is the single way the album is set and
 * turns null into an empty album. Images load from local file paths through the shared image
 * loader, with options built once in initImageConfig and a listener that fades each URI in only
 * the first time it appears. Each cell takes its check state from its entity and carries tags that
 * listeners use to map it back to the data.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.entity.PhotoAlbumEntity;
import com.zalnovex.entity.PhotoItemEntity;
import com.zalnovex.widget.PhotoGridItem;
import com.nordeto.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Never null after the constructor, because setAlbum substitutes an empty PhotoAlbumEntity.
     */
    private PhotoAlbumEntity album;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoadingListenerImpl mImageLoadingListenerImpl;

    public PhotoAdapter(Context context, PhotoAlbumEntity album, ImageLoader imageLoader) {
        mContext = context;
        setAlbum(album);
        mImageLoader = imageLoader;
        initImageConfig();
    }

    /**
     * Run by the constructor; one stub resource covers loading, empty URI and failure, and RGB_565
     * (2 bytes per pixel) with power-of-two sampling keeps the decoded grid bitmaps small.
     */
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
        mImageLoadingListenerImpl = new ImageLoadingListenerImpl();
    }

    public void setAlbum(PhotoAlbumEntity album) {
        if (album != null) {
            this.album = album;
        } else {
            this.album = new PhotoAlbumEntity();
        }
    }

    @Override
    public void setData(Object data) {
        // A null argument keeps the current album but still refreshes the grid.
        if (data != null) {
            PhotoAlbumEntity album = (PhotoAlbumEntity)data;
            setAlbum(album);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return album.getPhotoList().size();
    }

    @Override
    public PhotoItemEntity getItem(int position) {
        return album.getPhotoList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the photo id, so it stays tied to the photo rather than to its position.
        return album.getPhotoList().get(position).getPhotoId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoGridItem photoItem;
        // A fresh PhotoGridItem gets its position in the constructor; a recycled one only needs it
        // updated.
        if (convertView == null) {
            photoItem = new PhotoGridItem(mContext, position);
        } else {
            photoItem = ((PhotoGridItem)convertView);
            photoItem.setPosition(position);
        }

        PhotoItemEntity itemEntity = album.getPhotoList().get(position);
        // The tags let listeners map the image back to its photo id and the checkbox to its row.
        // The id goes in as a String, so PhotoActivity's findViewWithTag(Integer position) finds
        // only check boxes.
        photoItem.getImageView().setTag(String.valueOf(itemEntity.getPhotoId()));
        photoItem.getCheckBox().setTag(position);
        mImageLoader.displayImage("file:///" + itemEntity.getPhotoUri(), photoItem.getImageView(),
                mDisplayImageOptions, mImageLoadingListenerImpl);

        // The check state is set from the entity on every call, so a recycled cell never keeps the
        // previous row's check.
        boolean isSeleted = itemEntity.isSeleted();
        photoItem.setChecked(isSeleted);
        return photoItem;
    }

    public static class ImageLoadingListenerImpl extends SimpleImageLoadingListener {
        /**
         * Static and synchronized, so every listener instance, including the one PhotoAlbumAdapter
         * creates, shares one record of shown URIs for the life of the process; entries are only
         * added.
         */
        public static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView)view;
                // A URI fades in over 500 ms only on its first completed load; later loads, such
                // as after scrolling back, appear at once.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
