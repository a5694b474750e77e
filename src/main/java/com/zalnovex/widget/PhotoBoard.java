/*
 * Photo-picking panel: a grid of chosen photos from PhotoBoardGalleryAdapter, a hint below it
 * saying how many more can be added up to Config.MAX_PHOTO_NUM, and a dialog offering camera or
 * album. Tapping a photo cell removes it, while tapping a cell past the photos opens the dialog.
 * Callers wire the dialog options with setCameraClickListener and setAblumClickListener, pass
 * results in through addOnePhotoData or setPhotoData, and close the dialog with dismissDialog.
 * Whenever the adapter reports a change, the hint text is rewritten and the parent toolbar's photo
 * count is updated, if a parent was set.
 */
package com.zalnovex.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.adapter.PhotoBoardGalleryAdapter;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.nordeto.R;

import java.util.ArrayList;

public class PhotoBoard extends RelativeLayout {
	private GridView mGridView;
	private PhotoBoardGalleryAdapter mAdapter;
	private Context mContext;
	private ViewGroup mParentView;
	private Dialog mMenuDialog;
	private TextView mCanAddNumTextView;
	private View dialogView;
	private RelativeLayout camera;
	private RelativeLayout ablum;

	public PhotoBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setup();
	}

	public PhotoBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setup();
	}

	public PhotoBoard(Context context) {
		super(context);
		mContext = context;
		setup();
	}

	private void setup() {
		setBackgroundColor(0xfff1f5f8);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		// Order matters: the adapter must exist before the grid attaches it, and the grid must be
		// added with id gallery before the hint is placed BELOW it.
		setupAdapter();
		setupGridView();
		setupDialogView();
		setupCanAddNumTextView();
	}

	/*
	 * 选择拍照或相册的对话框
	 */
	private void setupDialogView() {
		// Inflated with a null root, so the layout belongs to the dialog alone and its root layout
		// params are not applied.
		dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom_publish, null);
		camera = (RelativeLayout) dialogView.findViewById(R.id.camera_layout);
		ablum = (RelativeLayout) dialogView.findViewById(R.id.ablum_layout);
		mMenuDialog = new Dialog(mContext, R.style.DialogTheme);
		mMenuDialog.setContentView(dialogView);
		mMenuDialog.setCanceledOnTouchOutside(true);
	}

	private void setupAdapter() {
		mAdapter = new PhotoBoardGalleryAdapter(getContext());
		mAdapter.setOnPhotoBoardGalleryListener(new PhotoBoardGalleryAdapter.OnPhotoBoardGalleryListener() {

			@Override
			public void onDataChanged(PhotoBoardGalleryAdapter adapter, ArrayList<String> imageUriArray) {
				// With a limit of 9 and 4 URIs, canAddNum is 5 and the hint reads "还能添加5张图片"; at
				// zero or below it switches to "不能继续添加图片".
				int canAddNum = Config.MAX_PHOTO_NUM - imageUriArray.size();
				if (canAddNum > 0) {
					mCanAddNumTextView.setText("还能添加" + canAddNum + "张图片");
				} else {
					mCanAddNumTextView.setText("不能继续添加图片");
				}
				// The cast requires that setParentView was given a PostToolbar.
				if (mParentView != null) {
					((PostToolbar) mParentView).setPhotoNum(imageUriArray.size());
				}
			}
		});
	}

	private void setupGridView() {
		final int rowItemNum = 3;
		// The 40dp accounts for the 10dp left and right padding plus two 10dp gaps between three
		// columns; for example, a 1080px screen at density 3 gives (1080 - 120) / 3 = 320px per
		// column.
		int itemWidthPixels = (Util.screenWidth(getContext()) - Util.dp2px(getContext(), 40)) / rowItemNum;
		mGridView = new GridView(getContext());
		mGridView.setId(R.id.gallery);
		mGridView.setPadding(Util.dp2px(getContext(), 10.0F), Util.dp2px(getContext(), 5.0F), Util.dp2px(getContext(), 10.0F), Util.dp2px(getContext(), 10.0F));
		mGridView.setHorizontalSpacing(Util.dp2px(getContext(), 10.0F));
		mGridView.setVerticalSpacing(Util.dp2px(getContext(), 10.0F));
		// AUTO_FIT combined with this column width yields the three columns computed above.
		mGridView.setNumColumns(GridView.AUTO_FIT);
		mGridView.setColumnWidth(itemWidthPixels);
		// A transparent selector removes the default press highlight on cells.
		mGridView.setSelector(getResources().getDrawable(android.R.color.transparent));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(mGridView, lp);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<String> imageUriArray = mAdapter.getData();
				// When the list is full, any tapped cell is treated as a photo and removed.
				// Otherwise only positions inside the list remove a photo; a position past its
				// end, or a null list, falls through to the dialog.
				if (imageUriArray != null) {
					if (imageUriArray.size() >= Config.MAX_PHOTO_NUM) {
						mAdapter.removeAtIndex(position);
						return;
					}
					if (position < imageUriArray.size()) {
						mAdapter.removeAtIndex(position);
						return;
					}
				}
				mMenuDialog.show();
			}
		});
	}

	/*
	 * 提示能添加几张图标
	 */
	private void setupCanAddNumTextView() {
		mCanAddNumTextView = new TextView(getContext());
		mCanAddNumTextView.setGravity(Gravity.CENTER);
		mCanAddNumTextView.setTextColor(0xff578aa2);
		// The initial count assumes an empty list until the adapter first reports data.
		mCanAddNumTextView.setText("还能添加" + Config.MAX_PHOTO_NUM+ "张图片");
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, R.id.gallery);
		addView(mCanAddNumTextView, lp);
	}

	public void setCameraClickListener(OnClickListener mCameraClickListener) {
		// camera and ablum are looked up from the dialog layout at construction; the check skips
		// wiring if that id is absent.
		if (camera != null) {
			camera.setOnClickListener(mCameraClickListener);
		}
	}

	public void setAblumClickListener(OnClickListener mAblumClickListener) {
		if (ablum != null) {
			ablum.setOnClickListener(mAblumClickListener);
		}
	}

	/**
	 * 处理回调，把数据赋值給adapter的ArrayList中
	 */
	public void addOnePhotoData(String uri) {
		// The hint and parent count change only when the adapter calls onDataChanged.
		mAdapter.addOnePhotoData(uri);
	}

	/**
	 * dialog消失
	 */
	public void dismissDialog() {
		// Checking isShowing makes the call do nothing when the dialog is already closed.
		if (mMenuDialog != null && mMenuDialog.isShowing()) {
			mMenuDialog.dismiss();
		}
	}

	/**
	 * 把数据传入adapter
	 */
	public void setPhotoData(Object data) {
		mAdapter.setData(data);
	}

	public void setParentView(ViewGroup parentView) {
		mParentView = parentView;
	}

	public ArrayList<String> getPhotoUriArray() {
		return mAdapter.getData();
	}

	public ArrayList<Bitmap> getPhotoArray() {
		return mAdapter != null ? mAdapter.getBitmapArray() : null;
	}
}
