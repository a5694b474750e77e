/*
 * Keeps the photos picked for a post as two parallel lists, file paths and bitmaps decoded from
 * them at a quarter of each side, and shows them in a grid followed by an add button while fewer
 * than Config.MAX_PHOTO_NUM are held. setData, addOnePhotoData, addMorePhotoData and removeAtIndex
 * each end in notifyDataSetChanged, which also reports the current path list to the registered
 * listener. The add button is one layout built once and returned for its slot every time. Removed
 * bitmaps are recycled, so bitmaps taken from getBitmapArray must not be drawn after a removal or
 * reset.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.nordeto.R;

import java.util.ArrayList;

public class PhotoBoardGalleryAdapter extends BaseAdapter {

    public interface OnPhotoBoardGalleryListener {
        /**
         * Receives the adapter and its current path list after every refresh.
         */
        public void onDataChanged(PhotoBoardGalleryAdapter adapter, ArrayList<String> mImageUriArray);
    }

    private Context mContext;

    /**
     * Built once in the constructor and returned for the add slot on each getView.
     */
    private RelativeLayout mAddBtnLayout;

    private OnPhotoBoardGalleryListener mOnPhotoBoardGalleryListener;

    /**
     * Index i here matches index i in mImageArray; removeAtIndex and the grid rely on both lists
     * staying aligned.
     */
    private ArrayList<String> mImageUriArray;

    private ArrayList<Bitmap> mImageArray;

    static class ViewHolder {
        ImageView imageView;
    }

    public PhotoBoardGalleryAdapter(Context context) {
        mContext = context;
        mImageArray = new ArrayList<Bitmap>();
        mImageUriArray = new ArrayList<String>();

        setupAddBtnLayout();
    }

    private void setupAddBtnLayout() {
        mAddBtnLayout = new RelativeLayout(mContext);
        mAddBtnLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        ImageView addBtn = new ImageView(mContext);
        // The button is 70 dp square with 5 dp top and right margins, converted to pixels for the
        // screen density.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dp2px(mContext, 70),
                Util.dp2px(mContext, 70));
        lp.setMargins(0, Util.dp2px(mContext, 5), Util.dp2px(mContext, 5), 0);

        addBtn.setLayoutParams(lp);
        addBtn.setBackgroundResource(R.drawable.ic_photoboard_add);
        mAddBtnLayout.addView(addBtn);
    }

    @Override
    public int getCount() {
        // One extra cell holds the add button while under the limit; e.g. 3 photos under the limit
        // give 4 cells, the last one for the button, and at the limit there is no button cell.
        if (mImageArray.size() < Config.MAX_PHOTO_NUM) {
            return mImageArray.size() + 1;
        } else {
            return mImageArray.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // No item object is given; callers read paths through getData and bitmaps through
        // getBitmapArray.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the add slot, at index equal to the photo count, is type 1; all photos are type 0,
        // so a recycled photo view is never offered to the add slot.
        if (mImageArray.size() < Config.MAX_PHOTO_NUM) {
            if (position == mImageArray.size())
                return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        if (mImageArray.size() < Config.MAX_PHOTO_NUM)
            return 2;
        else
            return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The add slot ignores convertView and returns the single prebuilt layout.
        if (mImageArray.size() < Config.MAX_PHOTO_NUM) {
            if (position == mImageArray.size()) {
                return getAddBtnView();
            } else {
                return getDefaultView(position, convertView, parent);
            }
        } else {
            return getDefaultView(position, convertView, parent);
        }

    }

    private View getAddBtnView() {
        return mAddBtnLayout;
    }

    private View getDefaultView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridviewitem_photoboard, null);

            holder = new ViewHolder();
            holder.imageView = (ImageView)convertView.findViewById(R.id.image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // decodeFile returns null for a file it cannot decode, which leaves this cell's image
        // empty.
        holder.imageView.setImageBitmap(mImageArray.get(position));

        return convertView;
    }

    /**
     * Every element, nulls included, goes into data, so removeAll(data) empties the bitmap list
     * after each bitmap is recycled; the path list is left as it is and no refresh is sent.
     */
    public void removeAll() {

        ArrayList<Bitmap> data = new ArrayList<Bitmap>();

        for (Bitmap bitmap : mImageArray) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            data.add(bitmap);
        }
        mImageArray.removeAll(data);

    }

    @Override
    public void setData(Object dataObject) {

        // The new path list is held by reference; old bitmaps are recycled first and one bitmap is
        // then decoded per new path, so both lists end the same length.
        mImageUriArray = (ArrayList<String>)dataObject;
        if (mImageArray == null) {
            mImageArray = new ArrayList<Bitmap>();
        } else {
            removeAll();
        }

        for (String uri : mImageUriArray) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of width and height, one sixteenth of the
            // pixels, e.g. 4000x3000 becomes 1000x750.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(uri, options);
            mImageArray.add(bitmap);
        }

        notifyDataSetChanged();
    }

    /**
     * 外部直接调用，在底层数组中增这个值然后刷新列表
     */
    public void addOnePhotoData(String data) {
        if (mImageArray == null) {
            mImageArray = new ArrayList<Bitmap>();
        }
        if (mImageUriArray == null) {
            mImageUriArray = new ArrayList<String>();
        }
        // Path and bitmap are added together so both lists stay index-aligned.
        mImageUriArray.add(data);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(data, options);
        mImageArray.add(bitmap);
        notifyDataSetChanged();
    }

    public void addMorePhotoData(ArrayList<String> dataArray) {
        // Paths are appended first, then one bitmap per path in the same order, so indexes still
        // pair up.
        mImageUriArray.addAll(dataArray);
        if (mImageArray == null) {
            mImageArray = new ArrayList<Bitmap>();
        }
        for (String uri : dataArray) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(uri, options);
            mImageArray.add(bitmap);
        }
        notifyDataSetChanged();
    }

    public RelativeLayout getAddBtn() {
        return mAddBtnLayout;
    }

    public ArrayList<String> getData() {
        return mImageUriArray;
    }

    /**
     * Overridden so any refresh, including one called from outside, also reports the paths to the
     * listener.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mOnPhotoBoardGalleryListener != null) {
            mOnPhotoBoardGalleryListener.onDataChanged(this, mImageUriArray);
        }
    }

    public void setOnPhotoBoardGalleryListener(OnPhotoBoardGalleryListener listener) {
        mOnPhotoBoardGalleryListener = listener;
    }

    /**
     * Removes the same index from both lists and recycles the removed bitmap, so the path and its
     * cell go together; an index out of range throws IndexOutOfBoundsException at the first
     * remove.
     */
    public void removeAtIndex(int index) {
        mImageUriArray.remove(index);
        Bitmap bitmap = mImageArray.remove(index);
        if (bitmap != null) {
            bitmap.recycle();
        }
        notifyDataSetChanged();
    }

    public ArrayList<Bitmap> getBitmapArray() {
        return mImageArray;
    }

}
