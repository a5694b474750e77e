/*
 * Covers writing: replies, new threads, drafts and photo picking, all against the forum server
 * with a login from ForumTestCase. Before each test, freshScreens clears the app's static screen
 * stack, registers Media as the MediaStore provider and mounts storage. Photos reach the board in
 * two ways. camera plays the capture intent by writing a JPEG at the EXTRA_OUTPUT path, and photos
 * inserts rows into Media that the album screens list. One activity never really returns to
 * another here, so results and new intents are passed by hand with nextStarted, receiveResult and
 * controller lifecycle calls.
 */
package com.zalnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nordeto.R;
import com.zalnovex.activity.CreatePostActivity;
import com.zalnovex.activity.HomeActivity;
import com.zalnovex.activity.PhotoActivity;
import com.zalnovex.activity.PhotoAlbumActivity;
import com.zalnovex.activity.PhotoBrowserActivity;
import com.zalnovex.activity.PhotoPreviewActivity;
import com.zalnovex.activity.PostActivity;
import com.zalnovex.activity.ReplyActivity;
import com.zalnovex.activity.ThreadTabActivity;
import com.zalnovex.activity.UserLoginActivity;
import com.zalnovex.common.AppManager;
import com.zalnovex.common.Config;
import com.zalnovex.widget.CustomDialog;
import com.zalnovex.widget.FaceBoard;
import com.zalnovex.widget.PhotoAlbumGridItem;
import com.zalnovex.widget.PhotoGridItem;
import com.zalnovex.widget.PostToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import forum.Forum;

public class WritingTest extends ForumTestCase {

	@Before
	public void freshScreens() {
		// the screen stack is a static of the app, left over from other tests
		ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
		// Registers a new Media instance under the MediaStore authority, so each test starts with
		// no image rows.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The camera and album paths need mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- helpers

	private static CustomDialog dialog(String text) {
		// Takes the newest dialog and checks that it is a showing CustomDialog with this content
		// text; any other dialog type fails the cast.
		CustomDialog d = (CustomDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(text, ((TextView) d.findViewById(R.id.content)).getText().toString());
		return d;
	}

	private ActivityController<ReplyActivity> replyFromThread(long tid) {
		PostActivity post = open(PostActivity.class, new Intent(app, PostActivity.class).putExtra("tid", tid));
		// Goes through PostActivity's reply button so ReplyActivity gets the intent PostActivity
		// builds.
		post.findViewById(R.id.reply).performClick();
		// setup runs create, start and resume. The controller is returned so callers can drive
		// later lifecycle steps.
		return Robolectric.buildActivity(ReplyActivity.class, nextStarted(post, ReplyActivity.class)).setup();
	}

	private Forum.Post lastPost(long tid) {
		List<Forum.Post> posts = server.forum.topics.get(tid).posts;
		// The last of the topic's posts, where the checks expect the one just sent.
		return posts.get(posts.size() - 1);
	}

	// ---- reply

	@Test
	public void replyWithTextAndAFaceGoesAsAFormAndReturnsResultOne() {
		login("alice", "alice123");
		ReplyActivity reply = replyFromThread(103).get();
		reply.findViewById(R.id.facebtn).performClick();
		// The face button shows the FaceBoard, the toolbar's second child.
		FaceBoard faces = (FaceBoard) ((ViewGroup) reply.findViewById(R.id.posttoolbar)).getChildAt(1);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Item 0 puts the first face's code into the content, ahead of the text appended next.
		faces.performItemClick(null, 0, 0);
		content(reply).getText().append("好贴");
		click(reply, "发送");
		waitFor(reply::isFinishing);

		// RESULT_SUCCESS is the code PostActivity receives back.
		assertEquals(ReplyActivity.RESULT_SUCCESS, shadowOf(reply).getResultCode());
		assertEquals("回复成功", toast());
		Forum.Post p = lastPost(103);
		assertEquals(1, p.uid);
		assertEquals("[s:163]好贴", p.content);
		// With no photos, the last request carries no file parts.
		assertTrue(server.requests.get(server.requests.size() - 1).files.isEmpty());
	}

	@Test
	public void quoteLinkLoadsTheQuotedPostAndSendsItInQuoteTags() throws Exception {
		login("alice", "alice123");
		PostActivity post = open(PostActivity.class, new Intent(app, PostActivity.class).putExtra("tid", 102L));
		// Waits until PostActivity has loaded its page, so links can be read from that URL.
		waitFor(() -> shadowOf(web(post)).getLastLoadedUrl() != null);
		// The quote link for post 1004, with . and ? escaped for the regex.
		tap(post, link(links(shadowOf(web(post)).getLastLoadedUrl()), "mobile_reply\\.php\\?pid=1004"));
		ReplyActivity reply = open(ReplyActivity.class, nextStarted(post, ReplyActivity.class));
		TextView quote = reply.findViewById(R.id.quote);
		// The quote area shows at once; the quoted text arrives later from the server.
		assertEquals(View.VISIBLE, reply.findViewById(R.id.layout1).getVisibility());
		waitFor(() -> quote.getText().toString().equals("拍得真好，用的什么相机？"));
		content(reply).setText("手机拍的");
		click(reply, "发送");
		waitFor(reply::isFinishing);

		// The quote goes in quote tags with author and colon, followed by the reply text.
		assertEquals("[quote]bob:拍得真好，用的什么相机？[/quote]手机拍的", lastPost(102).content);
	}

	@Test
	public void replyRefusesEmptyTextOrAnUnloadedQuoteAndShowsFailures() {
		login("alice", "alice123");
		// A broken answer for the quoted content leaves the quote unloaded, so the send is refused
		// on the device.
		server.answerNext("f=postcontent", "<html>");
		ReplyActivity quoting = open(ReplyActivity.class, toReply(102).putExtra("pid", 1004L));
		// Waits for loading to end, whether it failed or not.
		waitFor(() -> quoting.findViewById(R.id.loading).getVisibility() == View.GONE);
		content(quoting).setText("x");
		click(quoting, "发送");
		assertEquals("引用内容加载失败，无法回复", toast());
		ReplyActivity empty = open(ReplyActivity.class, toReply(103));
		click(empty, "发送");
		assertEquals("回复内容不能为空", toast());
		// None of the refused sends reached the server.
		assertTrue(server.requests.stream().noneMatch(r -> r.url.contains("action=reply")));

		// tid 999 is absent on the server, which answers with the missing-thread message.
		ReplyActivity gone = open(ReplyActivity.class, toReply(999));
		content(gone).setText("x");
		click(gone, "发送");
		waitFor(() -> "帖子不存在".equals(toast()));
		// With the server down, the same send shows the network toast and the screen stays open.
		server.stop();
		click(gone, "发送");
		waitFor(() -> "网络异常，稍候再试".equals(toast()));
		assertFalse(gone.isFinishing());
	}

	@Test
	public void replyDraftIsOfferedKeptOrDroppedAndNotOfferedOnceSent() {
		login("alice", "alice123");
		ReplyActivity first = open(ReplyActivity.class, toReply(103));
		content(first).setText("草稿");
		// The back key with unsent text offers to save a draft; OK saves it and finishes.
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog("回复未发送，是否保存草稿？").getOkButton().performClick();
		assertTrue(first.isFinishing());

		ReplyActivity second = open(ReplyActivity.class, toReply(103));
		// A saved draft for the same thread is offered when the screen opens again.
		dialog("是否加载草稿？").getOkButton().performClick();
		assertEquals("草稿", content(second).getText().toString());
		click(second, "发送");
		waitFor(second::isFinishing);
		assertEquals("草稿", lastPost(103).content);

		// Counts dialogs so far: sending dropped the draft, so opening again must add none.
		int shown = ShadowDialog.getShownDialogs().size();
		ReplyActivity third = open(ReplyActivity.class, toReply(103));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		content(third).setText("不要了");
		// The return button asks the same question as the back key; cancel drops the text and
		// finishes.
		click(third, "返回");
		dialog("回复未发送，是否保存草稿？").getCancelButton().performClick();
		assertTrue(third.isFinishing());
		open(ReplyActivity.class, toReply(103));
		// The only new dialog is third's save question, so the reopened screen offered no draft
		// after cancel.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void writingWhileLoggedOutOpensLogin() {
		// While logged out, ReplyActivity starts login and finishes itself; CreatePostActivity
		// does the same.
		ReplyActivity reply = replyFromThread(103).get();
		nextStarted(reply, UserLoginActivity.class);
		assertTrue(reply.isFinishing());
		CreatePostActivity create = open(CreatePostActivity.class, toCreate(1));
		nextStarted(create, UserLoginActivity.class);
		assertTrue(create.isFinishing());
	}

	// ---- new thread

	@Test
	public void newThreadFromTheHomeForumBoardOpensInPostActivity() {
		login("alice", "alice123");
		// Home is the tab's id in the root's local activity manager.
		HomeActivity home = (HomeActivity) root().getLocalActivityManager().getActivity("Home");
		click(home, "发帖");
		// btnitem1 picks the board that comes out as fid 1, whose name the header shows.
		home.findViewById(R.id.btnitem1).performClick();
		CreatePostActivity create = open(CreatePostActivity.class, nextStarted(home, CreatePostActivity.class));
		assertEquals("城市生活", ((TextView) create.findViewById(R.id.forumname)).getText().toString());
		subject(create).setText("新帖标题");
		content(create).setText("新帖内容");
		click(create, "发送");
		waitFor(create::isFinishing);

		assertEquals("帖子发布成功", toast());
		// After a successful post, the app opens the new thread with its tid and subject.
		Intent shown = nextStarted(create, PostActivity.class);
		Forum.Topic t = server.forum.topics.get(shown.getLongExtra("tid", 0));
		assertEquals("新帖标题", t.subject);
		assertEquals(1, t.fid);
		// first() is the opening post; uid 1 is alice.
		assertEquals(1, t.first().uid);
		assertEquals("新帖内容", t.first().content);
		assertEquals("新帖标题", shown.getStringExtra("subject"));
	}

	@Test
	public void newThreadFromAForumWarnsOnEmptySubjectOrContentAndShowsRefusals() {
		login("alice", "alice123");
		ThreadTabActivity forum = open(ThreadTabActivity.class, new Intent(app, ThreadTabActivity.class)
				.putExtra("fid", 2).putExtra("title", "美食天地"));
		click(forum, "发帖");
		CreatePostActivity create = open(CreatePostActivity.class, nextStarted(forum, CreatePostActivity.class));
		// An empty subject is checked before empty content.
		click(create, "发送");
		assertEquals("帖子标题不能为空", toast());
		subject(create).setText("标题");
		click(create, "发送");
		assertEquals("帖子内容不能为空", toast());
		assertTrue(server.requests.stream().noneMatch(r -> r.url.contains("action=post")));

		content(create).setText("内容");
		// The server's error text shows as the toast and the screen stays open.
		server.answerNext("action=post", "{\"error\":\"版块已关闭\"}");
		click(create, "发送");
		waitFor(() -> "版块已关闭".equals(toast()));
		assertFalse(create.isFinishing());
	}

	@Test
	public void newThreadDraftIsKeptWithItsPhotoAndNotOfferedOnceSent() throws Exception {
		login("alice", "alice123");
		CreatePostActivity first = open(CreatePostActivity.class, toCreate(1));
		subject(first).setText("草稿标题");
		content(first).setText("草稿内容");
		// camera returns the written photo's path, which the draft must keep.
		String photo = camera(first);
		click(first, "返回");
		dialog("帖子未发送，是否保存草稿？").getOkButton().performClick();
		assertTrue(first.isFinishing());

		CreatePostActivity second = open(CreatePostActivity.class, toCreate(1));
		dialog("是否加载草稿？").getOkButton().performClick();
		assertEquals("草稿标题", subject(second).getText().toString());
		assertEquals("草稿内容", content(second).getText().toString());
		// The draft brings back the photo path along with the texts.
		assertEquals(List.of(photo), board(second));
		click(second, "发送");
		waitFor(second::isFinishing);

		// Sending removed the draft, so opening again shows no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		open(CreatePostActivity.class, toCreate(1));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	// ---- photos

	@Test
	public void cameraPhotoGoesOnTheBoardCanBeRemovedAndIsUploaded() throws Exception {
		login("alice", "alice123");
		CreatePostActivity create = open(CreatePostActivity.class, toCreate(5));
		PostToolbar bar = create.findViewById(R.id.posttoolbar);
		camera(create);
		// One photo of at most five: one added, room for four more.
		assertTrue(texts(bar).contains("已添加1张"));
		assertTrue(texts(bar).contains("还能添加4张图片"));
		((GridView) create.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		assertEquals(List.of(), board(create));
		assertFalse(texts(bar).contains("已添加1张"));

		String photo = camera(create);
		subject(create).setText("晚霞");
		content(create).setText("刚拍的");
		click(create, "发送");
		waitFor(create::isFinishing);
		Forum.Topic t = server.forum.topics.get(nextStarted(create, PostActivity.class).getLongExtra("tid", 0));
		// The uploaded photo becomes an attachment of the opening post, stored under the file's
		// name.
		assertEquals(1, t.first().aids.size());
		Forum.Attachment a = server.forum.attachments.get(t.first().aids.get(0));
		assertEquals(new File(photo).getName(), a.name);
		assertTrue(a.data.length > 0);
	}

	@Test
	public void albumPicksComeBackToReplyAndGoAsMultipart() throws Exception {
		login("alice", "alice123");
		// photos returns newest first, so shots.get(0) is the last one inserted.
		List<String> shots = photos("相机", 3);
		// A second album lets the grid check see both albums with their counts.
		photos("截图", 1);
		ActivityController<ReplyActivity> rc = replyFromThread(103);
		// The album grid shows each name with its count, here 3 and 1.
		PhotoActivity picker = pickerFromBoard(rc.get(), "相机", "3", "截图", "1");
		tick(picker, 0);
		tick(picker, 2);
		// The badge counts the ticked photos.
		assertEquals("2", badge(picker));
		click(picker, "完成");
		click(picker, "完成");

		Intent back = nextStarted(picker, ReplyActivity.class);
		assertEquals(2, nextStarted(picker, ReplyActivity.class).getStringArrayListExtra("imageuri").size());
		// singleTask launch mode is why the picks come back to the open ReplyActivity through a
		// new intent instead of a new instance.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager()
				.getActivityInfo(back.getComponent(), 0).launchMode);
		rc.pause().stop();
		// Plays the return to a singleTask activity: stopped, then a new intent, restart, start
		// and resume.
		rc.newIntent(back).restart().start().resume();
		ReplyActivity reply = rc.get();
		// Compared as sets, so board order is not checked.
		assertEquals(Set.of(shots.get(0), shots.get(2)), new HashSet<>(board(reply)));
		assertTrue(texts(reply.findViewById(R.id.posttoolbar)).contains("已添加2张"));
		content(reply).setText("两张");
		click(reply, "发送");
		waitFor(reply::isFinishing);
		assertEquals(2, lastPost(103).aids.size());
	}

	@Test
	public void pickingStopsAtTheLimitWithItsToast() throws Exception {
		photos("相机", 3);
		// Four photos are already carried in the intent, so one more pick reaches the limit of
		// five.
		List<String> carried = photos("旧", 4);
		PhotoAlbumActivity albums = open(PhotoAlbumActivity.class, new Intent(app, PhotoAlbumActivity.class)
				.putStringArrayListExtra("imageUriArray", new ArrayList<>(carried)));
		PhotoActivity picker = openAlbum(albums, "相机");
		tick(picker, 0);
		// The badge counts carried plus ticked photos: 4 + 1 = 5.
		assertEquals("5", badge(picker));
		tick(picker, 2);
		// At five, a further tick is refused with a toast and the box stays unticked.
		assertEquals("你最多只能选择5张照片。", toast());
		assertFalse(cell(picker, 2).getCheckBox().isChecked());
		assertEquals("5", badge(picker));
	}

	@Test
	public void browserAndPreviewPageAndTickThenCompleteGoesToCreatePost() throws Exception {
		login("alice", "alice123");
		List<String> shots = photos("相机", 3);
		PhotoActivity picker = pickerFromBoard(open(CreatePostActivity.class, toCreate(1)), "相机", "3");
		// Tapping a cell's image opens the photo browser at that position.
		cell(picker, 1).getImageView().performClick();
		idle();
		Intent toBrowser = nextStarted(picker, PhotoBrowserActivity.class);
		PhotoBrowserActivity browser = open(PhotoBrowserActivity.class, toBrowser);
		ViewPager pager = browser.findViewById(R.id.pager);
		// Opens at position 1, the tapped cell.
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		idle();
		// Ticks page 0 in the browser.
		browser.findViewById(R.id.photoselect).performClick();
		assertEquals("1", badge(browser));
		click(browser, "返回");
		// Hands the browser's result to the picker by hand; the picker then shows cell 0 ticked.
		shadowOf(picker).receiveResult(toBrowser, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		idle();
		assertTrue(cell(picker, 0).getCheckBox().isChecked());
		assertEquals("1", badge(picker));

		click(picker, "预览");
		PhotoPreviewActivity preview = open(PhotoPreviewActivity.class, nextStarted(picker, PhotoPreviewActivity.class));
		CheckBox tick = preview.findViewById(R.id.photoselect);
		// The preview shows only the ticked photos, so one page.
		assertEquals(1, ((ViewPager) preview.findViewById(R.id.pager)).getAdapter().getCount());
		tick.performClick();
		// Unticking hides the badge; ticking again restores it.
		assertEquals("", badge(preview));
		tick.performClick();
		click(preview, "完成");
		click(preview, "完成");
		// Complete in the preview, and in the browser below, sends the picks to
		// CreatePostActivity.
		assertEquals(List.of(shots.get(0)), nextStarted(preview, CreatePostActivity.class)
				.getStringArrayListExtra("imageuri"));
		click(browser, "完成");
		click(browser, "完成");
		assertEquals(List.of(shots.get(0)), nextStarted(browser, CreatePostActivity.class)
				.getStringArrayListExtra("imageuri"));
	}

	// ---- more helpers

	private Intent toReply(long tid) {
		return new Intent(app, ReplyActivity.class).putExtra("tid", tid);
	}

	private Intent toCreate(int fid) {
		return new Intent(app, CreatePostActivity.class).putExtra("fid", fid).putExtra("title", "版块");
	}

	private static EditText content(Activity a) {
		return a.findViewById(R.id.content);
	}

	private static EditText subject(Activity a) {
		return a.findViewById(R.id.subject);
	}

	private static List<String> board(Activity a) {
		// The paths on the toolbar's photo board, in board order.
		return ((PostToolbar) a.findViewById(R.id.posttoolbar)).getPhotoBoard().getPhotoUriArray();
	}

	/** Opens the board's dialog from its add cell. */
	private static Dialog addPhoto(Activity a) {
		a.findViewById(R.id.photobtn).performClick();
		GridView g = a.findViewById(R.id.gallery);
		// The add cell is the last item of the gallery grid.
		g.performItemClick(null, g.getAdapter().getCount() - 1, 0);
		// The add cell opens a dialog with camera and album choices, which is the newest dialog.
		return ShadowDialog.getLatestDialog();
	}

	/** Takes a photo: the test plays the camera, writing an image where the app asked. */
	private static String camera(Activity a) throws Exception {
		addPhoto(a).findViewById(R.id.camera_layout).performClick();
		// The camera choice starts a capture intent for result; the test reads it instead of
		// launching a camera.
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File out = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The app must name a file in the camera folder.
		assertEquals(new File(Config.CAMERA_FOLDER), out.getParentFile());
		// Writes a real JPEG at that path so the board can decode it.
		image(out);
		// RESULT_OK with null data: the app has to use the file it named, since no intent comes
		// back.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		return out.getPath();
	}

	private PhotoActivity pickerFromBoard(Activity writer, String album, String... shown) {
		addPhoto(writer).findViewById(R.id.ablum_layout).performClick();
		PhotoAlbumActivity albums = open(PhotoAlbumActivity.class, nextStarted(writer, PhotoAlbumActivity.class));
		PhotoActivity picker = openAlbum(albums, album);
		// shown lists texts that must appear in the album grid, such as names and counts.
		for (String s : shown) assertTrue(s, texts(albums.findViewById(R.id.gridview)).contains(s));
		return picker;
	}

	private static PhotoActivity openAlbum(PhotoAlbumActivity albums, String name) {
		GridView grid = albums.findViewById(R.id.gridview);
		// Albums load after the screen opens, so the test waits for cells.
		waitFor(() -> grid.getChildCount() > 0);
		View cell = withText(grid, name).get(0);
		while (!(cell instanceof PhotoAlbumGridItem)) cell = (View) cell.getParent();
		// Opens the album with a down and an up touch dispatched to the cell itself.
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		PhotoActivity picker = open(PhotoActivity.class, nextStarted(albums, PhotoActivity.class));
		idle();
		return picker;
	}

	private static PhotoGridItem cell(PhotoActivity picker, int position) {
		// getChildAt counts visible children, which equals the position only while the grid shows
		// from its top.
		return (PhotoGridItem) ((GridView) picker.findViewById(R.id.gridview)).getChildAt(position);
	}

	private static void tick(PhotoActivity picker, int position) {
		cell(picker, position).getCheckBox().performClick();
		// idle lets posted updates, such as the badge, run.
		idle();
	}

	/** The count on the Complete button, "" while hidden. */
	private static String badge(Activity a) {
		View b = ((ViewGroup) a.findViewById(R.id.complete)).getChildAt(1);
		// The badge is the second child of the complete button's group.
		return b.getVisibility() == View.VISIBLE ? ((TextView) b).getText().toString() : "";
	}

	/** Media rows of an album whose images the test writes; the newest row is shown first. */
	private List<String> photos(String album, int n) throws Exception {
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// The files live in the cache dir, outside the camera folder.
			File f = new File(app.getCacheDir(), album + i + ".jpg");
			image(f);
			ContentValues v = new ContentValues();
			// The bucket id comes from the album name's hashCode, so rows with one name group into
			// one album.
			v.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
			v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
			v.put(MediaStore.Images.Media.DATA, f.getPath());
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
			// Added at the front, so the last file written comes first, matching the newest-first
			// grid.
			paths.add(0, f.getPath());
		}
		return paths;
	}

	private static void image(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 40 by 30 bitmap saved as JPEG.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The host's image store: rows in insertion order, ids from 1. */
	public static class Media extends ContentProvider {
		/**
		 * Rows in insertion order; none is ever removed, as delete does nothing.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Ignores selection and order. Every row is returned in insertion order, holding only
			// the asked columns.
			MatrixCursor c = new MatrixCursor(columns);
			for (ContentValues row : rows) {
				Object[] values = new Object[columns.length];
				// A column a row lacks reads as null.
				for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
				c.addRow(values);
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// _ID is the row count after adding, so ids start at 1; the third insert gets 3 and a
			// Uri ending in /3.
			values.put(MediaStore.Images.Media._ID, rows.size() + 1);
			rows.add(values);
			return Uri.withAppendedPath(uri, "" + rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Returns null for every uri.
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			// Deletes nothing and reports 0 rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Updates nothing and reports 0 rows.
			return 0;
		}
	}
}
