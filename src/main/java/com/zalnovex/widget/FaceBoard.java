/*
 * A grid of faces that, once bound to an EditText with bindEditor, inserts the clicked face at the
 * editor's cursor as its text value drawn as an image. The grid's adapter must be a
 * FacesGridViewAdapter, which supplies both the text value and the bitmap for each position. Until
 * an editor is bound, clicks do nothing.
 */
package com.zalnovex.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.zalnovex.adapter.FacesGridViewAdapter;
import com.zalnovex.common.Util;

public class FaceBoard extends GridView {
	private EditText mBindEditor;
	private Context mContext;

	public FaceBoard(Context context) {
		super(context);

		init(context);
	}

	public FaceBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		setBackgroundColor(0xfff1f5f8);
		setHorizontalSpacing(Util.dp2px(mContext, 5f));
		setVerticalSpacing(Util.dp2px(mContext, 5f));
		setNumColumns(GridView.AUTO_FIT);
		setPadding(Util.dp2px(mContext, 5f), Util.dp2px(mContext, 5f), Util.dp2px(mContext, 5f), Util.dp2px(mContext, 5f));
		setGravity(Gravity.CENTER);
		
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Util.dp2px(mContext, 160));
		setLayoutParams(lp);
		
		setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mBindEditor != null){
					FacesGridViewAdapter adapter = (FacesGridViewAdapter)parent.getAdapter();
					String value = adapter.getValue(position);
					
					// The image span covers the whole value, so for a seven-character value it
					// spans 0 to 7. The editor keeps the text but shows the 24 dp face in its
					// place, and exclusive edges keep text typed beside it out of the span.
					SpannableString ss = new SpannableString(value);					
					
					BitmapDrawable d = new BitmapDrawable(adapter.getFace(position));
					d.setBounds(0, 0, Util.dp2px(mContext, 24f), Util.dp2px(mContext, 24f));
					
					ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					
					ss.setSpan(span, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					// Inserts at the selection start, so the face goes where the cursor is rather
					// than at the end.
					int index = mBindEditor.getSelectionStart();
					mBindEditor.getText().insert(index, ss);
					mBindEditor.requestFocus();
					
                }
            }
		});
	}

	public void bindEditor(EditText editor) {
		mBindEditor = editor;
	}
}
