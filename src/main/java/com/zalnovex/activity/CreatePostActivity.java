/*
 * Lets a logged-in user compose a forum post and send its subject, content and photo paths through
 * CreatePostAction. A draft is kept in shared preferences as subject, content, a photo count and
 * one key per photo, formed as POST_PHOTO_URI_KEY plus the index. Opening the screen offers to
 * restore a stored draft. Leaving by the back key or finish(View) offers to save or discard the
 * draft, and a successful post clears it and opens PostActivity. Photos come from the camera
 * (request 110, path kept in imageFilePath) or from an imageuri extra, which onResume applies
 * after onNewIntent swaps in the new intent.
 */
package com.zalnovex.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovex.action.CreatePostAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.SDCardListener;
import com.zalnovex.common.Util;
import com.zalnovex.widget.CustomDialog;
import com.zalnovex.widget.CustomToast;
import com.zalnovex.widget.PostToolbar;
import com.nordeto.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛发帖界面
 */
@SuppressWarnings("deprecation")
public class CreatePostActivity extends BaseActivity {

	private CreatePostAction mAction;
	private ProgressDialog mProgressDialog;

	@ViewInject(id = R.id.content)
	private EditText mContentEditText;
	@ViewInject(id = R.id.subject)
	private EditText mSubjectEditText;
	@ViewInject(id = R.id.forumname)
	private TextView mForumNameTextView;
	@ViewInject(id = R.id.posttoolbar)
	private PostToolbar mPostToolBar;

	private int mFid;
	private SharedPreferences mSharedPreferences;
	private String imageFilePath;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_createpost);

		Bundle param = getIntent().getExtras();
		if (param != null) {
			if (param.containsKey("fid")) {
				// mFid stays 0 when no fid extra is given, and that 0 is what gets sent.
				mFid = param.getInt("fid");
			}
			if (param.containsKey("title")) {
				mForumNameTextView.setText(param.getString("title"));
			}
		}

		// 未登录时跳转到登录界面
		if (mLoginUserEntity == null) {
			// finish does not stop setup, so the remaining steps still run on this instance before
			// it closes.
			Util.go2Activity(mContext, UserLoginActivity.class, null);
			this.finish();
		}

		mPostToolBar.bindEditor(mContentEditText);

		mSharedPreferences = mContext.getSharedPreferences(
				Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		String subject = mSharedPreferences.getString(Config.POST_SUBJECT_KEY,
				null);
		String content = mSharedPreferences.getString(Config.POST_CONTENT_KEY,
				null);
		int length = mSharedPreferences.getInt(Config.POST_PHOTO_URI_SIZE_KEY,
				0);
		// The restore prompt appears if any part of a draft is stored, including photos with no
		// text.
		if (subject != null || content != null || length != 0) {
			createDialog();
		}

		setupSubjectEditText();
		setupDialogListener();
		setupProgressDialog();
		setupAction();
	}

	@Override
	protected void onResume() {
		// 处理图片
		Bundle param = getIntent().getExtras();
		// onResume runs on every return to this screen. Removing imageuri after use stops a later
		// resume from overwriting photos the user has picked since.
		if (param != null) {
			if (param.containsKey("imageuri")) {
				ArrayList<String> uris = param.getStringArrayList("imageuri");
				if (uris != null) {
					mPostToolBar.setPhotoData(uris);
				}
			}
			// 处理完成后删除
			getIntent().removeExtra("imageuri");
		}

		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in onResume would keep returning the original launch intent
		// and miss the new photo list.
		setIntent(intent);
	}

	private void createDialog() {
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialogTheme);
		dialog.showInfo("是否加载草稿？", "加载", "不加载");
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadPost();
				dialog.dismiss();
			}
		});
		dialog.getCancelButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mSharedPreferences
								.edit();
						// putString with null removes the key, so the next getString returns null.
						// The per-photo keys are left in place, but a count of 0 means loadPost
						// reads none of them.
						editor.putString(Config.POST_SUBJECT_KEY, null);
						editor.putString(Config.POST_CONTENT_KEY, null);
						editor.putInt(Config.POST_PHOTO_URI_SIZE_KEY, 0);
						editor.commit();
						dialog.dismiss();
					}
				});
	}

	/**
	 * 打开照相机拍摄照片
	 * 
	 * @return 图片路径
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPhoto() {
		// The file name is IMG_ followed by the current time in yyyyMMdd_HHmmss form. The path is
		// returned before the camera runs, and the file exists only once the camera app writes it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String time = sdf.format(new Date());
		String filepath = Config.CAMERA_FOLDER + File.separator + "IMG_" + time
				+ ".jpg";
		File file = new File(filepath);
		Uri imageuri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
		// 110 must match the case in onActivityResult.
		startActivityForResult(intent, 110);
		return filepath;
	}

	/**
	 * 按钮事件
	 */
	private void setupDialogListener() {
		mPostToolBar.getPhotoBoard().setCameraClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (SDCardListener.isSDCardAvailable()) {
							try {
								// The catch covers startActivityForResult failing, for example
								// when no activity can handle the capture intent.
								imageFilePath = getPhoto();
								mPostToolBar.getPhotoBoard().dismissDialog();
							} catch (Exception e) {
								CustomToast.showText("无法连接到相机，请重启您的手机");
								e.printStackTrace();
							}
						} else {
							CustomToast.showText("请检查SD卡的状态");
						}
					}
				});
		mPostToolBar.getPhotoBoard().setAblumClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (SDCardListener.isSDCardAvailable()) {
							// 选择相册照片
							Bundle param = new Bundle();
							// The current photo paths are passed under imageUriArray.
							param.putStringArrayList("imageUriArray",
									mPostToolBar.getPhotoBoard()
											.getPhotoUriArray());
							Util.go2Activity(mContext,
									PhotoAlbumActivity.class, param);
							mPostToolBar.getPhotoBoard().dismissDialog();
						} else {
							CustomToast.showText("请检查SD卡的状态");
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture leaves imageFilePath set but adds nothing. A later successful
		// capture overwrites it first.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 110:
				if (!Util.isEmptyString(imageFilePath)) {
					mPostToolBar.getPhotoBoard()
							.addOnePhotoData(imageFilePath);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadPost() {
		mSubjectEditText.setText(mSharedPreferences.getString(
				Config.POST_SUBJECT_KEY, null));
		mContentEditText.setText(mSharedPreferences.getString(
				Config.POST_CONTENT_KEY, null));
		int length = mSharedPreferences.getInt(Config.POST_PHOTO_URI_SIZE_KEY,
				0);
		ArrayList<String> uris = new ArrayList<String>();
		// Reads exactly the stored count of keys. For example, a count of 2 reads
		// POST_PHOTO_URI_KEY+"0" and +"1", and a missing key adds null.
		for (int i = 0; i < length; i++) {
			uris.add(mSharedPreferences.getString(Config.POST_PHOTO_URI_KEY
					+ i, null));
		}
		mPostToolBar.setPhotoData(uris);
	}

	/**
	 * 标题获得焦点或被点击时，隐藏表情和图片面板
	 */
	private void setupSubjectEditText() {
		mSubjectEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus.
				mPostToolBar.hideFaceRadioGroup();
				mPostToolBar.hideXiaoxiFaceboard();
				mPostToolBar.hideFaceboard();
				mPostToolBar.hidePhotoBoard();
			}
		});
		mSubjectEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click handler is needed because tapping a field that already has focus fires
				// no focus change.
				mPostToolBar.hideFaceRadioGroup();
				mPostToolBar.hideXiaoxiFaceboard();
				mPostToolBar.hideFaceboard();
				mPostToolBar.hidePhotoBoard();
			}
		});
	}

	/**
	 * 初始化ProgressDialog
	 */
	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("数据传输中，请稍候……");
		mProgressDialog.setCancelable(true);
	}

	/**
	 * 初始化发帖数据请求任务
	 */
	private void setupAction() {
		mAction = new CreatePostAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				// The dialog is dismissed first on every outcome.
				mProgressDialog.dismiss();
				// err_msg takes precedence over tid. If neither key is present, only the dialog
				// closes.
				if (map.containsKey("err_msg")) {
					CustomToast.showText((String) map.get("err_msg"));
				} else if (map.containsKey("tid")) {
					CustomToast.showText("帖子发布成功");
					mSharedPreferences.edit().putString(Config.POST_SUBJECT_KEY, null)
							.putString(Config.POST_CONTENT_KEY, null)
							.putInt(Config.POST_PHOTO_URI_SIZE_KEY, 0).commit();
					// 把发帖返回的tid传入帖子浏览界面
					Bundle param = new Bundle();
					// The tid value must be a Long, or this cast throws.
					param.putLong("tid", (Long) map.get("tid"));
					param.putString("subject", mSubjectEditText.getText().toString());
					Util.go2Activity(mContext, PostActivity.class, param);
					CreatePostActivity.this.finish();
				}
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				if (!Util.isEmptyString(errMessage)) {
					CustomToast.showText(errMessage);
				}
			}
		});
	}

	@Override
	protected void load() {

	}

	@Override
	public void finish(View view) {
		// The close button goes through savePost, which decides whether the screen finishes.
		savePost();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key skips super, so the default close does not happen and savePost decides.
			// flag stays false.
			savePost();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 发帖
	 * 
	 * @param view
	 */
	public void send(View view) {
		// The subject is checked before the content, so an empty subject is reported first.
		if (!Util.isEmptyString(mSubjectEditText.getText().toString())) {
			if (!Util.isEmptyString(mContentEditText.getText().toString())) {
				mProgressDialog.show();

				JSONObject dataParam = new JSONObject();
				JSONObject params = new JSONObject();
				try {
					dataParam.put("fid", mFid);
					dataParam.put("uid", mLoginUserEntity.getUid());
					dataParam
							.put("username", mLoginUserEntity.getUsername());
					dataParam
							.put("password", mLoginUserEntity.getPassword());
					dataParam.put("title", mSubjectEditText.getText()
							.toString());
					dataParam.put("content", mContentEditText.getText()
							.toString());
					dataParam
							.put("phonetype", 1);
					// data carries the post fields as a JSON string nested inside params.
					params.put("data", dataParam.toString());
					params.put("photouriarray", mPostToolBar.getPhotoBoard()
							.getPhotoUriArray());
				} catch (JSONException e) {
					// If a put fails, the request is still sent with whatever fields were set
					// before the failure.
					e.printStackTrace();
				}
				mAction.startRequest(params);
			} else {
				CustomToast.showText("帖子内容不能为空");
			}
		} else {
			CustomToast.showText("帖子标题不能为空");
		}
	}

	/**
	 * 保存草稿
	 */
	private void savePost() {
		// With nothing entered and no photos, the screen closes without asking.
		if (Util.isEmptyString(mSubjectEditText.getText().toString())
				&& Util.isEmptyString(mContentEditText.getText().toString())
				&& mPostToolBar.getPhotoBoard().getPhotoUriArray().size() <= 0) {
			CreatePostActivity.this.finish();
		} else {
			final CustomDialog dialog = new CustomDialog(mContext,
					R.style.CustomDialogTheme);
			dialog.showInfo("帖子未发送，是否保存草稿？", "保存", "不保存");
			dialog.getOkButton().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SharedPreferences.Editor editor = mSharedPreferences
									.edit();
							editor.putString(Config.POST_SUBJECT_KEY,
									mSubjectEditText.getText().toString());
							editor.putString(Config.POST_CONTENT_KEY,
									mContentEditText.getText().toString());
							// The count written here is what loadPost uses to bound its reads.
							// Keys above it from an older, larger draft are left in place but
							// never read.
							editor.putInt(
									Config.POST_PHOTO_URI_SIZE_KEY,
									mPostToolBar.getPhotoBoard()
											.getPhotoUriArray().size());
							// Each path is written under its index. For example, three photos are
							// written under +0, +1 and +2 with a count of 3.
							for (int i = 0; i < mPostToolBar.getPhotoBoard()
									.getPhotoUriArray().size(); i++) {
								editor.remove(Config.POST_PHOTO_URI_KEY + i);
								editor.putString(Config.POST_PHOTO_URI_KEY + i,
										mPostToolBar.getPhotoBoard()
												.getPhotoUriArray().get(i));
							}
							editor.commit();
							CreatePostActivity.this.finish();
							dialog.dismiss();
						}
					});
			dialog.getCancelButton().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SharedPreferences.Editor editor = mSharedPreferences
									.edit();
							// Discarding clears the draft the same way the restore prompt's cancel
							// does, then closes the screen.
							editor.putString(Config.POST_SUBJECT_KEY, null);
							editor.putString(Config.POST_CONTENT_KEY, null);
							editor.putInt(Config.POST_PHOTO_URI_SIZE_KEY, 0);
							editor.commit();
							CreatePostActivity.this.finish();
							dialog.dismiss();
						}
					});
		}
	}
}
