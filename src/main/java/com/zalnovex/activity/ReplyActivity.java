/*
 * Screen for writing a reply to a thread, optionally quoting one post, with text and attached
 * photos. setup reads the tid and pid extras, sends a logged-out user to login, offers to restore
 * a draft kept in shared preferences, and wires the toolbar and two actions. load fetches the
 * quoted post when pid is positive, and its listener fills the quote fields that send wraps around
 * the typed text. Leaving through the back key or finish(View) goes through saveReply, and a
 * successful send clears the draft and returns RESULT_SUCCESS.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovex.action.PostContentAction;
import com.zalnovex.action.ReplyAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.common.Config;
import com.zalnovex.common.Util;
import com.zalnovex.widget.CustomDialog;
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

public class ReplyActivity extends BaseActivity {
	@ViewInject(id = R.id.posttoolbar)
	private PostToolbar mPostToolBar;
	/**
	 * Result code set just before finishing after a successful send, so the caller can tell a
	 * posted reply from a plain close.
	 */
	public static final int RESULT_SUCCESS = 1;
	private ProgressDialog mProgressDialog;
	/**
	 * Thread id from the tid extra; stays 0 when the extra is absent.
	 */
	private long mTid;
	/**
	 * Id of the quoted post; a positive value turns on the quote layout, the request in load and
	 * the quote check in send.
	 */
	private long mPid;
	private ReplyAction mAction;
	private SharedPreferences mSharedPreferences;

	@ViewInject(id = R.id.content)
	private EditText mContentView;

	@ViewInject(id = R.id.quote)
	private TextView mQuoteTextView;
	@ViewInject(id = R.id.layout1)
	private RelativeLayout mQuoteLayout;

	@ViewInject(id = R.id.loading)
	private ProgressBar mLoadingProgressBar;
	private PostContentAction mPostContentAction;
	/**
	 * Both quote fields are filled by the PostContentAction listener; send refuses a quoting reply
	 * while mQuoteContent is still empty.
	 */
	private String mQuoteUsername;
	private String mQuoteContent;
	/**
	 * Path chosen before the camera starts; onActivityResult adds it to the photo board only after
	 * the camera reports success.
	 */
	private String imageFilePath;

	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_reply);
		Bundle params = getIntent().getExtras();
		if (params != null) {
			if (params.containsKey("tid")) {
				mTid = params.getLong("tid");
			}
			if (params.containsKey("pid")) {
				mPid = params.getLong("pid");
				mQuoteLayout.setVisibility(View.VISIBLE);
			}
		}
		// finish() only schedules the close, so the wiring below still runs for a logged-out user.
		if(mLoginUserEntity==null){
			Util.go2Activity(mContext,UserLoginActivity.class,null);
			finish();
		}
		mPostToolBar.bindEditor(mContentView);

		mSharedPreferences = mContext.getSharedPreferences(
				Config.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		// A draft counts as present if either text or a non-zero photo count was saved; only then
		// is the restore prompt shown.
		if (mSharedPreferences.getString(Config.REPLY_CONTENT_KEY, null) != null
				|| mSharedPreferences.getInt(Config.REPLY_PHOTO_URI_SIZE_KEY,
						0) != 0)
			createDialog();
		setupDialogListener();
		setupProgressDialog();
		setupAction();
		setupPostContentAction();

	}

	@Override
	protected void onResume() {
		// Photos chosen elsewhere arrive as an imageuri string list; the extra is removed after
		// use so a later resume does not put the same photos back.
		Bundle params = getIntent().getExtras();
		if (params != null) {
			if (params.containsKey("imageuri")) {
				ArrayList<String> imageUriArray = params
						.getStringArrayList("imageuri");
				if (imageUriArray != null)
					mPostToolBar.setPhotoData(imageUriArray);
			}
			getIntent().removeExtra("imageuri");
		}
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so onResume, which reads getIntent(), sees the extras of the
		// newest launch rather than the first.
		setIntent(intent);
	}

	/**
	 * Choosing load fills text and photos through loadReply; declining clears the text key and
	 * sets the photo count to 0, which is enough for the check in setup to treat the draft as gone
	 * even though the numbered photo keys remain.
	 */
	private void createDialog() {
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialogTheme);
		dialog.showInfo("是否加载草稿？", "加载", "不加载");

		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadReply();
				dialog.dismiss();
			}
		});
		dialog.getCancelButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mSharedPreferences
								.edit();
						editor.putString(Config.REPLY_CONTENT_KEY, null);
						editor.putInt(Config.REPLY_PHOTO_URI_SIZE_KEY, 0);
						editor.commit();
						dialog.dismiss();
					}
				});
	}

	@SuppressLint("SimpleDateFormat")
	private String getPhoto() {
		// The file is named after the current second; the path is returned so onActivityResult can
		// find the picture the camera was told to write there.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String time = sdf.format(new Date());

		String filepath = Config.CAMERA_FOLDER + File.separator + "IMG_" + time
				+ ".jpg";
		File file = new File(filepath);
		Uri imageuri = Uri.fromFile(file);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
		// 110 is the request code onActivityResult checks for camera results.
		startActivityForResult(intent, 110);
		return filepath;
	}

	private void setupDialogListener() {
		mPostToolBar.getPhotoBoard().setCameraClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						imageFilePath = getPhoto();
						mPostToolBar.getPhotoBoard().dismissDialog();
					}

				});
		mPostToolBar.getPhotoBoard().setAblumClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes the photos already on the board to the album screen under
						// imageUriArray.
						Bundle params = new Bundle();
						params.putStringArrayList("imageUriArray",
								mPostToolBar.getPhotoBoard()
										.getPhotoUriArray());
						Util.go2Activity(mContext, PhotoAlbumActivity.class,
								params);
						mPostToolBar.getPhotoBoard().dismissDialog();
					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture, another request code or an unset path leaves the board unchanged.
		if (resultCode == RESULT_OK
				&& requestCode == 110
				&& !Util.isEmptyString(imageFilePath)) {
			mPostToolBar.getPhotoBoard().addOnePhotoData(imageFilePath);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadReply() {
		mContentView.setText(mSharedPreferences.getString(
				Config.REPLY_CONTENT_KEY, null));
		// Photos are stored as a count plus one key per index: with a count of 2 the keys read are
		// REPLY_PHOTO_URI_KEY followed by 0 and then by 1.
		int size = mSharedPreferences.getInt(Config.REPLY_PHOTO_URI_SIZE_KEY, 0);
		ArrayList<String> imageUriArray = new ArrayList<String>();
		for (int i = 0; i < size; i++)
			imageUriArray.add(mSharedPreferences.getString(
					Config.REPLY_PHOTO_URI_KEY + i, null));
		mPostToolBar.setPhotoData(imageUriArray);
	}

	private void setupProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("数据传输中，请稍候……");
		mProgressDialog.setCancelable(true);
	}

	private void setupAction() {
		mAction = new ReplyAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				mProgressDialog.dismiss();
				// Clears the draft once the server accepts, so the next opening does not offer to
				// restore text already posted.
				mSharedPreferences.edit().putString(Config.REPLY_CONTENT_KEY, null)
						.putInt(Config.REPLY_PHOTO_URI_SIZE_KEY, 0).commit();
				setResult(RESULT_SUCCESS);
				finish();
				String msg = (String) map.get("msg");
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mProgressDialog.dismiss();
				// The progress dialog is dismissed in every case so the user can try again; an
				// empty message shows no toast.
				if (!Util.isEmptyString(errMessage))
					Toast.makeText(mContext, errMessage, Toast.LENGTH_LONG)
							.show();
			}
		});
	}

	private void setupPostContentAction() {
		mPostContentAction = new PostContentAction(mContext, mHandler);
		mPostContentAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {

			@Override
			public void loadFinished(Map<String, Object> map) {
				// The spinner is hidden on success and on failure alike; missing keys leave the
				// quote fields unset.
				mLoadingProgressBar.setVisibility(View.GONE);
				if (map.containsKey("author"))
					mQuoteUsername = (String) map.get("author");
				if (map.containsKey("postcontent")) {
					mQuoteContent = (String) map.get("postcontent");
					mQuoteTextView.setText(mQuoteContent);
				}
			}

			@Override
			public void loadFailed(String errMessage, HttpResponse rep) {
				mLoadingProgressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void load() {
		// Only a quoting reply needs the quoted post, identified by tid and pid together.
		if (mPid > 0) {
			JSONObject params = new JSONObject();
			try {
				params.put("tid", mTid);
				params.put("pid", mPid);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPostContentAction.startRequest(params);
		}
	}

	@Override
	public void finish(View view) {
		saveReply();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the screen directly; saveReply either finishes when there is nothing
		// to keep or asks first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveReply();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void send(View view) {
		// Checks run in order: empty text, then a quoting reply whose quoted content never loaded;
		// only when both pass is the request sent.
		if (Util.isEmptyString(mContentView.getText().toString()))
			Toast.makeText(mContext, "回复内容不能为空", Toast.LENGTH_LONG).show();
		else if (mPid > 0 && Util.isEmptyString(mQuoteContent))
			Toast.makeText(mContext, "引用内容加载失败，无法回复", Toast.LENGTH_LONG)
					.show();
		else {
			mProgressDialog.show();
			JSONObject dataParam = new JSONObject();
			JSONObject params = new JSONObject();
			try {
				dataParam.put("tid", mTid);
				dataParam.put("uid", mLoginUserEntity.getUid());
				dataParam.put("username", mLoginUserEntity.getUsername());
				dataParam.put("password", mLoginUserEntity.getPassword());
				// For a quoting reply, author a, quote hi and typed text ok give
				// [quote]a:hi[/quote]ok; otherwise the typed text is sent as is.
				dataParam
						.put(
								"content",
								mPid > 0 ? "[quote]" + mQuoteUsername + ":"
										+ mQuoteContent + "[/quote]"
										+ mContentView.getText().toString()
										: mContentView.getText().toString());
				dataParam.put("phonetype", 1);
				// The fields travel as one JSON string under data, with the photo list put beside
				// it as its own entry.
				params.put("data", dataParam.toString());
				params.put("photouriarray", mPostToolBar.getPhotoBoard()
						.getPhotoUriArray());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAction.startRequest(params);

		}

	}

	private void saveReply() {
		// No text and no photos means nothing to keep, so the screen closes without a prompt.
		if (Util.isEmptyString(mContentView.getText().toString())
				&& mPostToolBar.getPhotoBoard().getPhotoUriArray().size() <= 0) {
			finish();
		} else {
			final CustomDialog dialog = new CustomDialog(mContext,
					R.style.CustomDialogTheme);
			dialog.showInfo("回复未发送，是否保存草稿？", "保存", "不保存");

			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putString(Config.REPLY_CONTENT_KEY, mContentView
							.getText().toString());
					// Writes the count, then each path under its numbered key, matching the layout
					// loadReply reads back.
					editor.putInt(Config.REPLY_PHOTO_URI_SIZE_KEY,
							mPostToolBar.getPhotoBoard().getPhotoUriArray()
									.size());
					for (int i = 0; i < mPostToolBar.getPhotoBoard()
							.getPhotoUriArray().size(); i++) {
						editor.remove(Config.REPLY_PHOTO_URI_KEY + i);
						editor.putString(
								Config.REPLY_PHOTO_URI_KEY + i,
								mPostToolBar.getPhotoBoard().getPhotoUriArray()
										.get(i));
					}
					editor.commit();
					finish();
					dialog.dismiss();
				}
			});
			dialog.getCancelButton().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SharedPreferences.Editor editor = mSharedPreferences
									.edit();
							// Declining clears the draft the same way the restore prompt does,
							// then closes.
							editor.putString(Config.REPLY_CONTENT_KEY, null);
							editor.putInt(Config.REPLY_PHOTO_URI_SIZE_KEY, 0);
							editor.commit();
							finish();
							dialog.dismiss();
						}
					});

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		onPause();
	}
}
