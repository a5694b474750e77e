/*
 * Builds a two-level forum list for an expandable list view, with categories as groups and forums
 * as children. The constructor parses the category and forum XML once. It prefers a DES-decrypted
 * cache file in the app's files directory and falls back to the bundled forums XML resource when
 * that file is absent or reading it throws. A favorites group is added ahead of the parsed
 * categories so that setFavorForumData can fill index 0. setTodayPostNum fills per-forum counts
 * from a JSON object keyed by fid, and the view methods read the same list and pick backgrounds
 * from the saved skin.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.common.Config;
import com.zalnovex.common.DesUtil;
import com.zalnovex.common.SkinSettingManager;
import com.zalnovex.common.Util;
import com.zalnovex.entity.ForumEntity;
import com.zalnovex.entity.ForumGroupEntity;
import com.nordeto.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * FileName：ForumExpandableListAdapter.java
 * Description：论坛板块扩展列表视图,加载板块信息
 * 
 */
public class ForumExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	/**
	 * Consulted on every group view bind, so a skin change shows up the next time rows are drawn.
	 */
	private SkinSettingManager mSkinSettingManager;
	/**
	 * Index 0 is the favorites group and later indexes follow category order in the XML; the list
	 * is only rebuilt in the constructor.
	 */
	private ArrayList<ForumGroupEntity> mForumGroupEntity;

	/**
	 * Cached as the row's tag so a recycled group row skips the findViewById lookups.
	 */
	static class GroupViewHolder {
		RelativeLayout layout;
		TextView nameTextView;
		ImageView iconView;
		ImageView expandIconView;
	}

	/**
	 * Same caching as the group holder, for forum rows.
	 */
	static class ChildViewHolder {
		TextView nameTextView;
		TextView todayPostNumTextView;
	}

	/**
	 * Parsing runs synchronously here so the group and child counts are ready before the list
	 * first asks for them.
	 */
	public ForumExpandableListAdapter(Context context) {
		this.mContext = context;
		mSkinSettingManager = new SkinSettingManager(mContext);
		// 加载论坛板块
		loadForumGroupArray();
	}

	// 加载论坛板块
	private void loadForumGroupArray() {
		// If the cached file cannot be read or decrypted, the bundled list is parsed instead.
		XmlPullParser forumsXRP = null;
		// Any exception in this block, such as a failed read, decrypt or parser setup, falls
		// through to the bundled resource.
		try {
			// 优先从缓存文件中加载
			File forumsFile = new File(Config.DATA_PATH + "/data/"
					+ mContext.getPackageName() + "/files/"
					+ Config.FORUMDS_NAME);
			if (forumsFile.exists()) {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				forumsXRP = factory.newPullParser();
				// 使用DES算法解密文件
				InputStream is = new ByteArrayInputStream(
						DesUtil.decryptDES(
								Config.DES_KEY,
								Util.readFile(Config.FORUMDS_NAME, mContext))
								.getBytes());
				forumsXRP.setInput(is, "UTF-8");
			} else {
				// 缓存文件不存在则加载资源文件中的板块文件
				forumsXRP = mContext.getResources().getXml(R.xml.forums);
			}
		} catch (Exception e) {
			e.printStackTrace();
			forumsXRP = mContext.getResources().getXml(R.xml.forums);
		}
		// Created before parsing, so the adapter still has a list holding whatever groups were
		// completed if parsing stops early.
		mForumGroupEntity = new ArrayList<ForumGroupEntity>();
		// 辅助数组
		ArrayList<Integer> childFids = null;
		ArrayList<String> childNames = null;
		// 从Assets加载图标
		AssetManager am = mContext.getAssets();
		ForumGroupEntity entity = null;
		try {
			// 先添加收藏板块
			entity = new ForumGroupEntity();
			entity.setParentName("我的收藏版块");
			entity.setParentIcon(BitmapFactory.decodeStream(am
					.open("forum_icon/icon_forums_0.png")));
			// 初始化收藏板块为空
			entity.setChildEntityArray(new ArrayList<ForumEntity>());
			// The favorites group starts empty and sits at index 0, which setFavorForumData
			// depends on.
			mForumGroupEntity.add(entity);
			// 开始解析
			int eventType = forumsXRP.getEventType();
			// Start tags open a category or record a forum, and a category end tag commits the
			// collected forums; other events are skipped.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = forumsXRP.getName();
					if (tag.equals("category")) {
						entity = new ForumGroupEntity();
						entity.setParentName(forumsXRP.getAttributeValue(null,
								"name"));
						// The icon attribute is a file name under forum_icon in the assets folder.
						entity.setParentIcon(BitmapFactory.decodeStream(am
								.open("forum_icon/"
										+ forumsXRP
												.getAttributeValue(null, "icon"))));
						childFids = new ArrayList<Integer>();
						childNames = new ArrayList<String>();
					} else if (tag.equals("forum")) {
						childFids.add(Integer.parseInt(forumsXRP
								.getAttributeValue(null, "fid")));
						// nextText returns the element's text as the forum name and leaves the
						// parser on the forum end tag; for example, <forum fid="2">Chat</forum>
						// records 2 and "Chat".
						childNames.add(forumsXRP.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (forumsXRP.getName().equals("category")) {
						ArrayList<ForumEntity> chileEntityArray = new ArrayList<ForumEntity>();
						for (int i = 0; i < childFids.size(); i++) {
							ForumEntity forumEntity = new ForumEntity();
							forumEntity.setFid(childFids.get(i));
							forumEntity.setForumName(childNames.get(i));
							// Counts start at zero until setTodayPostNum supplies real values.
							forumEntity.setTodayPostNum(0);
							chileEntityArray.add(forumEntity);
						}
						entity.setChildEntityArray(chileEntityArray);
						// A category is added only at its end tag, so one cut off by a parse error
						// is left out while earlier complete ones remain.
						mForumGroupEntity.add(entity);
					}
				}
				eventType = forumsXRP.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getGroupCount() {
		return mForumGroupEntity.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ForumGroupEntity entity = mForumGroupEntity.get(groupPosition);
		return entity.getChildEntityArray().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mForumGroupEntity.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ForumGroupEntity entity = mForumGroupEntity.get(groupPosition);
		return entity.getChildEntityArray().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group reports id 0; hasStableIds returns false, so the list does not rely on these
		// ids.
		return 0;
	}

	/**
	 * Because the child id is the forum fid rather than a position, a child click callback
	 * receives the forum's fid as its id.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		ForumGroupEntity entity = mForumGroupEntity.get(groupPosition);
		// 这里返回板块的FID
		return entity.getChildEntityArray().get(childPosition).getFid();
	}

	/**
	 * Lets callers read a forum's display name without casting the result of getChild.
	 */
	public String getChildName(int groupPosition, int childPosition) {
		ForumGroupEntity entity = mForumGroupEntity.get(groupPosition);
		return entity.getChildEntityArray().get(childPosition).getForumName();
	}
	
	public int getChildTodayPostNum(int groupPosition, int childPosition) {
		ForumGroupEntity entity = mForumGroupEntity.get(groupPosition);
		return entity.getChildEntityArray().get(childPosition).getTodayPostNum();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.expandablelistitem_forumgroup, null);
			holder = new GroupViewHolder();
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.layout);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
			holder.expandIconView = (ImageView) convertView
					.findViewById(R.id.expandicon);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		// 展开时添加聚焦背景效果,并设置展开图标状态
		int skin = mSkinSettingManager.getSkinFromPref();
		if (isExpanded) {
			if (skin == R.style.NightTheme) {
				holder.layout.setBackgroundResource(R.drawable.bg_listitem_focus_night);
			} else {
				holder.layout.setBackgroundResource(R.drawable.bg_listitem_yellow);
			}
			holder.expandIconView.setImageResource(R.drawable.ic_cut);
		} else {
			if (skin == R.style.NightTheme) {
				holder.layout.setBackgroundResource(R.drawable.list_selector_default_night);
			} else {
				holder.layout.setBackgroundResource(R.drawable.list_selector_default);
			}
			holder.expandIconView.setImageResource(R.drawable.ic_plus);
		}
		// 设置与上下项间距，这里改变View的大小
		convertView.setPadding(0, Util.dp2px(mContext, 10), 0,
				Util.dp2px(mContext, 10));
		ForumGroupEntity entity = mForumGroupEntity.get(groupPosition);
		holder.iconView.setImageBitmap(entity.getParentIcon());
		holder.nameTextView.setText(entity.getParentName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		ChildViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.expandablelistitem_forumchild, null);
			holder = new ChildViewHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
			holder.todayPostNumTextView = (TextView) convertView
					.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		String forumName = mForumGroupEntity.get(groupPosition)
				.getChildEntityArray().get(childPosition).getForumName();
		int todayPostNum = mForumGroupEntity.get(groupPosition)
				.getChildEntityArray().get(childPosition).getTodayPostNum();
		holder.nameTextView.setText(forumName);
		// Shows the label followed by the count, so a count of 5 displays as 今日帖:5.
		holder.todayPostNumTextView.setText("今日帖:" + todayPostNum);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// 设置收藏板块数据
	public void setFavorForumData(ArrayList<ForumEntity> childForums) {
		// Only the favorites group's children are replaced; the list redraws after
		// notifyDataSetChanged is called.
		mForumGroupEntity.get(0).setChildEntityArray(childForums);
	}

	/**
	 * Function：设置今日发帖数
	 * 
	 * @param todayPostNum
	 */
	public void setTodayPostNum(JSONObject todayPostNum) {
		// Every group is visited, favorites included, and String.valueOf(fid) is used as the JSON
		// key; for example, {"2":15} sets forum 2 to 15.
		for (int i = 0; i < mForumGroupEntity.size(); i++) {
			ForumGroupEntity forumGroupEntity = mForumGroupEntity.get(i);
			for (int j = 0; j < forumGroupEntity.getChildEntityArray().size(); j++) {
				ForumEntity forumEntity = forumGroupEntity
						.getChildEntityArray().get(j);
				// A fid missing from the JSON throws here and is caught per forum, leaving that
				// forum's previous count in place.
				try {
					forumEntity.setTodayPostNum(todayPostNum.getInt(String
							.valueOf(forumEntity.getFid())));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
