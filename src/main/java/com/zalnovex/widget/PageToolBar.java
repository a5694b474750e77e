/*
 * A paging bar laid out from the right edge: the next button against the edge, the page view with
 * its current/total text and arrow to its left, and the previous button left of that. Tapping the
 * page view opens a popup with a page editor and a go button; the arrow points up while it is
 * open. setPageText clamps page and total and refreshes text, arrow and button states, and each
 * button changes the page through it before calling the caller's listener. setup must build the
 * popup first, since the go button lives in its content, and call setPageText last, once the text
 * and buttons exist.
 */
package com.zalnovex.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovex.common.Util;
import com.nordeto.R;

/**
 * 分页工具条(上一页，当前页/总页数以及下一页， 跳转)
 */
public class PageToolBar extends RelativeLayout {
/**
 * Cap on the total shown; setPageText never lets mTotal exceed it.
 */
protected final int TOTAL_MAX = 100;

protected Button mPrevBtn, mTopageBtn, mNextBtn;

protected LinearLayout mPageView;

protected TextView mPageText;
	
	protected int mCurrentPage = 0;
	
	protected int mTotal = 0;
	
	protected View.OnClickListener mOnPrevBtnClickListener;
	
	protected View.OnClickListener mOnNextBtnClickListener;
	
	protected View.OnClickListener mOnTopageBtnClickListener;
	
	private PopupWindow pageWindow;
	
	private int POPWIDTH = 0;
	private int POPHEIGHT = 0;
	private int POPX = 0;
	private int POPY = 0;
	
	private EditText pageEditor;
	
	private static final int DOWNTRIANGLE = 0;
	private static final int UPTRIANGLE = 1;
	/**
	 * Arrow direction passed as the flag to setPageText; UPTRIANGLE while the popup is open.
	 */
	private int TRIANGLESTATUS = DOWNTRIANGLE;
	
	public PageToolBar(final Context context) {
		super(context);
		setup();
	}

	public PageToolBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public PageToolBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		setupPageWindow();
		setupNextButton();
		setupPageView();
		setupPrevButton();
		setupTopageButton();
		setPageText(0, 0, TRIANGLESTATUS);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(pageWindow != null){
			// Keeps the popup at the same offsets from the page view after a relayout.
			pageWindow.update(mPageView, POPX, POPY, POPWIDTH, POPHEIGHT);
		}
	}
	
	private void setupPageWindow(){
		Context context = this.getContext();
		
		POPWIDTH = Util.dp2px(context, 145f);
		POPHEIGHT = Util.dp2px(context, 55f);
		// Negative offsets shift the popup left and up from its drop-down spot below the page
		// view.
		POPX = -Util.dp2px(context, 36f);
		POPY = -Util.dp2px(context, 99f);
		
		if (pageWindow == null) {
			// The context must be an Activity for this cast to reach its inflater.
			View popView = ((Activity) context).getLayoutInflater().inflate(R.layout.popupwindow_topage, null);
			
			// Focusable so the editor can take keyboard input; with a background drawable set, an
			// outside touch dismisses it.
			pageWindow = new PopupWindow(popView, POPWIDTH, POPHEIGHT, true);
			pageWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
			pageWindow.setBackgroundDrawable(new BitmapDrawable());
			pageWindow.setOutsideTouchable(true);
			
			pageWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {					
					pageWindow.update(mPageView ,POPX, POPY, POPWIDTH, POPHEIGHT);
					TRIANGLESTATUS = DOWNTRIANGLE;
					setPageText(mCurrentPage, mTotal, TRIANGLESTATUS);	
				}
			});
			
			
			//获取跳转页码元素
			pageEditor = (EditText)pageWindow.getContentView().findViewById(R.id.pageText);
		}
	}
	
	/**
	 * 创建下一页按钮
	 */
	private void setupNextButton(){
		mNextBtn = new Button(getContext());
		mNextBtn.setId(R.id.nextbtn);
		mNextBtn.setBackgroundResource(R.drawable.ic_btn_next);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);		
		lp.rightMargin = Util.dp2px(getContext(), 10f);
		addView(mNextBtn, lp);
		
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Moves forward only from a valid page below the total, for example from 3 of 5 to
				// 4. The new page is set before the listener runs, so the listener can read it
				// with getCurrentPage.
				if(mCurrentPage < TOTAL_MAX && mCurrentPage > 0 && mCurrentPage < mTotal){
					setPageText(mCurrentPage + 1, mTotal, TRIANGLESTATUS);
					if(mOnNextBtnClickListener != null){
						mOnNextBtnClickListener.onClick(view);
					}
				}
			}
		});
	}	
	
	/**
	 * 跳转框
	 */
	private void setupPageView(){
		Context context = getContext();
		
		mPageView = new LinearLayout(context);
		//相对布局
		mPageView.setId(R.id.pageview);
		mPageView.setGravity(Gravity.CENTER);
		//---------------------------------------------------
		//1/8
		mPageText = new TextView(context);
		mPageText.setId(R.id.textview1);
		mPageText.setText("1/1 ");
		mPageText.setTextColor(0xff000000);
		mPageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mPageText.setPadding(0, Util.dp2px(context, 10f), 0, Util.dp2px(context, 10f));
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPageView.addView(mPageText, lp);
			
		ImageView arrowView = new ImageView(context);
		arrowView.setId(R.id.imageview);
		arrowView.setImageResource(R.drawable.ic_downarrow);
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp1.leftMargin = Util.dp2px(context, 2f);		
		mPageView.addView(arrowView, lp1);		
		//---------------------------------------------------

		LayoutParams rlp = new LayoutParams(Util.dp2px(context, 80f),LayoutParams.WRAP_CONTENT);
		rlp.addRule(CENTER_VERTICAL);
		rlp.addRule(LEFT_OF, R.id.nextbtn);// 居于下一页按钮的左侧
		addView(mPageView, rlp);
		
			mPageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					pageOnclick(view);
					
				}
			});
	}
	
	/**
	 * 创建上一页按钮
	 */
	private void setupPrevButton(){
		mPrevBtn = new Button(this.getContext());
		mPrevBtn.setId(R.id.prevbtn);
		mPrevBtn.setBackgroundResource(R.drawable.ic_btn_prev);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(LEFT_OF, R.id.pageview);//居住在跳页框的左侧
		
		addView(mPrevBtn, lp);
		
		mPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Page 1 is the lower bound; the listener sees the decremented page.
				if(mCurrentPage > 1){
					setPageText(mCurrentPage - 1, mTotal, TRIANGLESTATUS);
					if(mOnPrevBtnClickListener != null){
						mOnPrevBtnClickListener.onClick(view);
					}
				}
			}
		});
	}
	
	private void setupTopageButton(){
		//获取跳转按钮id
		mTopageBtn = (Button) pageWindow.getContentView().findViewById(R.id.topage);
		mTopageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(pageEditor != null){
					String topage = pageEditor.getText().toString();
					if(topage != null && !topage.equals("")){
						// An entry above the total, for example 15 when the total is 12, gets a
						// toast and leaves the page as it was. Zero or a negative entry passes,
						// and setPageText turns it into 1.
						if (Integer.parseInt(topage) <= mTotal) {

							mCurrentPage = Integer.parseInt(topage);
							setPageText(mCurrentPage, mTotal, TRIANGLESTATUS);
							
							if(mOnTopageBtnClickListener != null){
								mOnTopageBtnClickListener.onClick(v);
							}
						}else{
							Toast.makeText(getContext(), "请输入" + mTotal + "以下的页码", Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(getContext(), "请输入页码", Toast.LENGTH_LONG).show();
					}					
				}else{
					setPageText(mCurrentPage, mTotal, TRIANGLESTATUS);
				}
				// Dismissing in every branch also runs the dismiss listener, which turns the arrow
				// back down.
				pageWindow.dismiss();
			}
		});
	}
	
	private void pageOnclick(View view) {
		if(pageEditor != null){
			// Prefills the current page and puts the cursor after it; page 7 gives the text 7 with
			// the selection at 1.
			pageEditor.setText(String.valueOf(mCurrentPage));
			pageEditor.setSelection(String.valueOf(mCurrentPage).length());
		}
		if (!pageWindow.isShowing()) {
			TRIANGLESTATUS = UPTRIANGLE;
			setPageText(mCurrentPage, mTotal, TRIANGLESTATUS);
			pageWindow.showAsDropDown(mPageView, POPX, POPY);
		}
	}
	public void setOnPrevBtnClickListener(OnClickListener listener){
		mOnPrevBtnClickListener = listener;
	}
	
	public void setOnNextBtnClickListener(OnClickListener listener){
		mOnNextBtnClickListener = listener;
	}
	
	public void setOnTopageBtnClickListener(OnClickListener listener){
		mOnTopageBtnClickListener = listener;
	}
	public void setPageText(int total){
		// Keeps the current page, which becomes 1 if it no longer fits, for example page 3 with a
		// new total of 2.
		setPageText(mCurrentPage, total, TRIANGLESTATUS);
	}
	
	public void setPageText(int page, int total, int flag){
		
		// Page 5 with total 250 gives 5/100, and page 0 with total 0 gives 1/1. The page test uses
		// the raw total; the total is then capped at 100 and raised to at least 1.
		mCurrentPage = (page <= 0 || page > total) ? 1 : page;
		mTotal = total > TOTAL_MAX ? TOTAL_MAX : total;
		mTotal = mTotal > 0 ? mTotal : 1;		
		mPageText.setText(mCurrentPage + "/" + mTotal);
		ImageView arrowView = (ImageView) mPageView
				.findViewById(R.id.imageview);

		if (flag == UPTRIANGLE) {
			arrowView.setImageResource(R.drawable.ic_uparrow);
		} else {
			arrowView.setImageResource(R.drawable.ic_downarrow);
		}
		
		// Disables the buttons at the ends: previous is off on page 1 and next is off on the last
		// page.
		if(mCurrentPage <= 1){
			mPrevBtn.setEnabled(false);
		}else{
			mPrevBtn.setEnabled(true);
		}
		
		if(mCurrentPage >= mTotal){
			mNextBtn.setEnabled(false);
		}else{
			mNextBtn.setEnabled(true);
		}
	}
	
	/**
	 * 设置按钮有效
	 */
	public void setPageEnable(boolean enabled){
		// Sets both buttons regardless of page; the next setPageText call recomputes them.
		mNextBtn.setEnabled(enabled);
		mPrevBtn.setEnabled(enabled);
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}

	/**
	 * Stores the raw value without clamping or refreshing the text.
	 */
	public void setCurrentPage(int currentPage) {
		this.mCurrentPage = currentPage;
	}

	public int getTotal() {
		return mTotal;
	}

	/**
	 * Stored as is, like setCurrentPage, so the 100 cap is not applied.
	 */
	public void setTotal(int total) {
		this.mTotal = total;
	}

	public PopupWindow getPageWindow() {
		return pageWindow;
	}

	public void setPageWindow(PopupWindow pageWindow) {
		this.pageWindow = pageWindow;
	}
}
