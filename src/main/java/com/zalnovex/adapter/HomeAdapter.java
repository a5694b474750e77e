/*
 * Backs a list with a fixed block of header rows followed by one row per push item. The block is
 * the focus-image row and the headline row, plus a recommend row when a recommend entity was
 * given, so headerCount is 2 or 3. List position p maps to mPushdataArray index p − headerCount.
 * getView picks a builder by position, and getItemViewType gives matching types so recycled rows
 * reach the right builder. Every row and footer view is themed day or night from the skin
 * preference and kept in mViewlist. addPushData and setIsReaded change the shared list and trigger
 * a redraw.
 */
package com.zalnovex.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.adapter.base.BaseAdapter;
import com.zalnovex.common.SkinSettingManager;
import com.zalnovex.entity.HomeFocusImageEntity;
import com.zalnovex.entity.HomeHeadllineEntity;
import com.zalnovex.entity.HomePushdataEntity;
import com.zalnovex.entity.HomeRecommendEntity;
import com.zalnovex.widget.AsyImageView;
import com.zalnovex.widget.FocusImageLayout;
import com.nordeto.R;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends BaseAdapter implements IMoreAdapter{

	private Context mContext;
	/**
	 * May be null: the headline row then keeps whatever subject text its view already had,
	 * getHeadlineTid returns 0 and getHeadlineSubject returns null.
	 */
	private HomeHeadllineEntity mHeadlineData;
	/**
	 * The caller's own list object, not a copy, so appends made by addPushData are visible to the
	 * caller too.
	 */
	private ArrayList<HomePushdataEntity> mPushdataArray;
    private ArrayList<HomeFocusImageEntity> mFocusimageArray;
    private HomeRecommendEntity mRecommendEntity;
    /**
     * Text views of the "more" footers, with the most recently created one at index 0.
     */
    private List<TextView> mMoreViewList;
    /**
     * Subject TextViews of recommend and push rows, keyed by the position a row was first inflated
     * for; recycled rows are never re-keyed.
     */
    private SparseArray<TextView> mTextViewArray;
	private SkinSettingManager mSkinSettingManager;
	/**
	 * Every row and footer view inflated so far; it only grows, unless setmViewlist swaps in
	 * another list.
	 */
	private List<View> mViewlist;
	/**
	 * Number of rows ahead of the first push item; set once and subtracted from every position
	 * that indexes mPushdataArray.
	 */
	private int headerCount;
		
	public HomeAdapter(Context context, HomeHeadllineEntity headlineEntity, 
			           ArrayList<HomePushdataEntity> pushdataArray,
			           ArrayList<HomeFocusImageEntity> focusimageArray,
			           HomeRecommendEntity recommendEntity,
			           int currentSort){
		mContext = context;
		mHeadlineData = headlineEntity;
		mPushdataArray = pushdataArray;
		mFocusimageArray = focusimageArray;
		mRecommendEntity = recommendEntity;
		mSkinSettingManager = new SkinSettingManager(mContext);
		mViewlist = new ArrayList<View>();
		mMoreViewList = new ArrayList<TextView>();
		mTextViewArray = new SparseArray<TextView>();
		// Chooses what the label of each push row shows; see getPushDataView.
		mCurrentSort = currentSort;
		// Whether the recommend row exists is decided only here, and no setter changes the entity
		// afterwards, so getCount, getItemViewType and every push index stay consistent.
		if(mRecommendEntity != null)
		{
			//focusimage + headline + recommend
			headerCount = 3;
		}
		else
		{
			//focusimage + headline
			headerCount = 2;	
		}
	}
		
	public List<View> getmViewlist() {
		return mViewlist;
	}

	public void setmViewlist(List<View> mViewlist) {
		this.mViewlist = mViewlist;
	}

	@Override
	public int getCount() {
		// With 10 push items and a recommend entity this gives 13 rows; with no push items only
		// the header rows remain.
		return mPushdataArray.size() + headerCount;
	}

	@Override
	public Object getItem(int position) {
		// Header rows have no item and return null. With headerCount 3, position 3 returns push
		// item 0.
		return position < headerCount ? null : mPushdataArray.get(position - headerCount);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public long getHeadlineTid(){
		if(mHeadlineData != null)
			return mHeadlineData.getTid();
		else
			return 0;
	}
	
	public String getHeadlineSubject(){
		if(mHeadlineData != null)
			return mHeadlineData.getSubject();
		else
			return null;
	}
	
	public long getRecommendTid(){
		if(mRecommendEntity != null)
			return mRecommendEntity.getTid();
		else
			return 0;
	}
	
	public String getRecommendSubject(){
		if(mRecommendEntity != null)
			return mRecommendEntity.getSubject();
		else
			return null;
	}
	
	public String getRecommendUrl(){
		if(mRecommendEntity != null)
			return mRecommendEntity.getUrl();
		else
			return null;
	}
	
	/**
	 * The position must be a push row, at or past headerCount; a smaller one gives a negative
	 * index and ArrayList throws IndexOutOfBoundsException.
	 */
	public long getPushDataTid(int position){
		return mPushdataArray.get(position - headerCount).getTid();
	}
	
	public String getPushDataSubject(int position){
		return mPushdataArray.get(position - headerCount).getSubject();
	}
	
	public HomePushdataEntity getPushDataEntity(int position){
		return mPushdataArray.get(position - headerCount);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Position 2 is the recommend row only when that entity exists. Otherwise it is the first
		// push row, because 2 − headerCount 2 gives index 0.
		switch (position) {
		case 0:
			view = getFocusImageLayout(position, convertView, parent);
			break;
		case 1:
			view = getHeadlineView(position, convertView, parent);
			break;
		case 2:
			if(mRecommendEntity != null)
				view = getRecommendView(position, convertView, parent);
			else
				view = getPushDataView(position, convertView, parent);
			break;
		default:
			view = getPushDataView(position, convertView, parent);
			break;
		}
		return view;
	}
	
	private View getFocusImageLayout(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The focus-image array is handed over only when the view is inflated; a recycled view
		// keeps the array it first received.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.listitem_focusimage, null);
			((FocusImageLayout)convertView).setFocusImageArray(mFocusimageArray);
		}
		return convertView;
	}

	private View getHeadlineView(int position, View convertView, ViewGroup parent){
		ViewHolder1 holder;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.listitem_home_headline, null);
			holder = new ViewHolder1();
			holder.headlineLayout = (RelativeLayout)convertView.findViewById(R.id.headlinelayout);
			holder.subjectTextView = (TextView)convertView.findViewById(R.id.subject);
			convertView.setTag(holder);
			// Registered only on first inflation, so every holder-backed row view appears once in
			// mViewlist.
			mViewlist.add(convertView);
		}
		else{
			holder = (ViewHolder1)convertView.getTag();
		}
		if(mHeadlineData != null)
			holder.subjectTextView.setText(mHeadlineData.getSubject());
		// The preference is read on every bind, so a theme change shows the next time a row is
		// redrawn.
		int skin = mSkinSettingManager.getSkinFromPref();
		if(skin == R.style.NightTheme)
			holder.headlineLayout.setBackgroundResource(R.drawable.list_selector_default_night);
		else
			holder.headlineLayout.setBackgroundResource(R.drawable.list_selector_default);
		return convertView;
	}
	
	private View getRecommendView(int position, View convertView, ViewGroup parent){
		ViewHolder3 holder;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.listitem_home_recommend, null);
			holder = new ViewHolder3();
			holder.recommendLayout = (RelativeLayout) convertView.findViewById(R.id.recommendlayout);
			holder.recommendImageView = (AsyImageView)convertView.findViewById(R.id.recommendImage);
			holder.subjectTextView = (TextView)convertView.findViewById(R.id.subject);
			holder.contentTextView = (TextView)convertView.findViewById(R.id.content);
			convertView.setTag(holder);
			mViewlist.add(convertView);
			// The recommend subject is recorded under the position it was inflated for, normally
			// 2.
			mTextViewArray.put(position, holder.subjectTextView);
		}
		else{
			holder = (ViewHolder3)convertView.getTag();
		}
		if(mRecommendEntity != null)
		{
			holder.recommendImageView.setAsyImageUrl(mRecommendEntity.getImage(), R.drawable.img_recommend_default);
			holder.subjectTextView.setText(mRecommendEntity.getSubject());
			holder.contentTextView.setText(mRecommendEntity.getDescript());
		}
		int skin = mSkinSettingManager.getSkinFromPref();
		if(skin == R.style.NightTheme){
			holder.recommendLayout.setBackgroundResource(R.drawable.list_selector_default_night);
			holder.subjectTextView.setTextColor(0xffdbdbc8);
		}
		else{
			holder.recommendLayout.setBackgroundResource(R.drawable.list_selector_default);
			holder.subjectTextView.setTextColor(0xff333333);			
		}
		return convertView;
	}
	
	private View getPushDataView(int position, View convertView, ViewGroup parent){
		ViewHolder2 holder;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.listitem_home_pushdata, null);
			holder = new ViewHolder2();
			holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.itemlayout);
			holder.subjectTextView = (TextView)convertView.findViewById(R.id.subject);
			holder.forumTextView = (TextView)convertView.findViewById(R.id.forum);
			holder.authorTextView = (TextView)convertView.findViewById(R.id.author);
			holder.label = (TextView)convertView.findViewById(R.id.label);
			convertView.setTag(holder);
			mViewlist.add(convertView);
			mTextViewArray.put(position, holder.subjectTextView);
		}
		else{
			holder = (ViewHolder2)convertView.getTag();
		}
		// Base colour for the theme; the read-state block below sets the subject colour again.
		int textColor = 0;
		int skin = mSkinSettingManager.getSkinFromPref();
		if(skin == R.style.NightTheme){
			holder.itemLayout.setBackgroundResource(R.drawable.list_selector_default_night);
			textColor = 0xffdbdbc8;
		}
		else{
			holder.itemLayout.setBackgroundResource(R.drawable.list_selector_default);
			textColor = 0xff333333;			
		}
		holder.subjectTextView.setTextColor(textColor);
		// Same offset as getItem: with headerCount 2, position 5 shows push item 3.
		HomePushdataEntity homePushdataEntity = mPushdataArray.get(position - headerCount);
		holder.subjectTextView.setText(homePushdataEntity.getSubject());
		holder.forumTextView.setText(homePushdataEntity.getForum());
		holder.authorTextView.setText(homePushdataEntity.getAuthor());
		// Sort 4352 shows the hit count after the 阅： prefix and 4353 shows the post date; any
		// other value leaves the label as it is.
		switch (mCurrentSort) {
		case 4352:
			holder.label.setText("阅："+String.valueOf(homePushdataEntity.getHits()));
			break;
		case 4353:
			holder.label.setText(homePushdataEntity.getPostdate());
			break;
		}
		// Read items get a dimmer grey than unread ones, with separate shades for the night and
		// day themes.
		if(homePushdataEntity.getIsReaded())
		{
			if(skin == R.style.NightTheme){
				holder.subjectTextView.setTextColor(0xff6c6c6c);
			}
			else{
				holder.subjectTextView.setTextColor(0xff999999);			
			}	
		}
		else
		{
			if(skin == R.style.NightTheme){
				holder.subjectTextView.setTextColor(0xffdbdbc8);
			}
			else{
				holder.subjectTextView.setTextColor(0xff333333);			
			}				
		}
		return convertView;
	}
	
	public SparseArray<TextView> getmTextViewArray() {
		return mTextViewArray;
	}

	@Override
	public int getViewTypeCount() {
		return headerCount + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Header rows use their position as their type; every later row uses the next value, 3 or
		// 2, which is the single push-row type.
		int type = 0;
		if(mRecommendEntity != null)
		{
		   //focusimage + headline + recommend
		   switch (position) {
		   case 0:
			   type = 0;
			   break;
		   case 1:
			   type = 1;
			   break;
		   case 2:
			   type = 2;
			   break;
		   default:
			   type = 3;
			   break;
		   }
		}
		else
		{
		   //focusimage + headline
		   switch (position) {
		   case 0:
			   type = 0;
			   break;
		   case 1:
			   type = 1;
			   break;
		   default:
			   type = 2;
			   break;
		   }
		}
		return type;
	}

	/**
	 * Sort mode given to the constructor; setCurrentSort changes it, and the new value applies to
	 * rows bound afterwards.
	 */
	private int mCurrentSort;
	@Override
	public View getMoreView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View moreView = inflater.inflate(R.layout.listitem_more_normal, null);
		LinearLayout layout = (LinearLayout)moreView.findViewById(R.id.loadinglayout);
		TextView textView = (TextView)moreView.findViewById(R.id.click_to_refresh_more);
		int skin = mSkinSettingManager.getSkinFromPref();
		int textColor = 0;
		if(skin == R.style.NightTheme){
			layout.setBackgroundResource(R.drawable.list_selector_default_night);
			textColor = 0xffdbdbc8;
		}
		else{
			layout.setBackgroundResource(R.drawable.list_selector_default);
			textColor = 0xff333333;			
		}
		textView.setTextColor(textColor);
		mViewlist.add(moreView);
		mMoreViewList.add(0, textView);
		return moreView;
	}
	
	public List<TextView> getmMoreViewList() {
		return mMoreViewList;
	}

	@Override
	public View getMoreLoadingView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View moreLoadingView = inflater.inflate(R.layout.listitem_more_loading, null);
		RelativeLayout layout = (RelativeLayout)moreLoadingView.findViewById(R.id.loadinglayout);
		TextView textView = (TextView)moreLoadingView.findViewById(R.id.pull_to_refresh_text);
		int skin = mSkinSettingManager.getSkinFromPref();
		int textColor = 0;
		if(skin == R.style.NightTheme){
			layout.setBackgroundResource(R.drawable.list_selector_default_night);
			textColor = 0xffdbdbc8;
		}
		else{
			layout.setBackgroundResource(R.drawable.list_selector_default);
			textColor = 0xff333333;			
		}
		textView.setTextColor(textColor);
		mViewlist.add(moreLoadingView);
		return moreLoadingView;
	}
	
	public int getPushdataCount(){
		return mPushdataArray.size();
	}

	/**
	 * Appends to the end, after the existing push rows; getCount grows by the batch size and
	 * notifyDataSetChanged redraws the list.
	 */
	public void addPushData(ArrayList<HomePushdataEntity> pushHomeDataEntityArray){		
		mPushdataArray.addAll(pushHomeDataEntityArray);
		notifyDataSetChanged();
	}

	static class ViewHolder1{
		RelativeLayout headlineLayout;
		TextView subjectTextView;
	}
	
	static class ViewHolder2{
		RelativeLayout itemLayout;
		TextView subjectTextView;
		TextView forumTextView;
		TextView authorTextView;
		TextView label;
	}
	
	static class ViewHolder3{
		RelativeLayout recommendLayout;
		AsyImageView recommendImageView;
		TextView subjectTextView;
		TextView contentTextView;
	}

	@Override
	public void setData(Object data) {
		
	}
	
	public int getmCurrentSort() {
		return mCurrentSort;
	}
	
	public void setCurrentSort(int mCurrentSort) {
		this.mCurrentSort = mCurrentSort;
	}
	
	/**
	 * Takes a list position, not a push index; the flag changes the subject colour the next time
	 * the row is bound.
	 */
	public void setIsReaded(boolean isReaded, int position){
		HomePushdataEntity homePushdataEntity = mPushdataArray.get(position - headerCount);
		homePushdataEntity.setIsReaded(isReaded);
		notifyDataSetChanged();
	}
}
