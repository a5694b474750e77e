/*
 * Builds a posting toolbar entirely in code: a bar holding a face button, a photo button, a
 * centered photo-count badge and a two-tab face selector, followed by two face grids and a photo
 * board that all start hidden. init creates these in a fixed order. The click handlers only change
 * visibility, and each one hides the other boards before it shows one. The face grids are refilled
 * from asset images whenever the face button is pressed. bindEditor links both grids to an
 * EditText and makes a tap on that editor close every panel.
 */
package com.zalnovex.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovex.adapter.FacesGridViewAdapter;
import com.zalnovex.common.Util;
import com.zalnovex.entity.FacesGridViewEntity;
import com.nordeto.R;

import java.io.InputStream;
import java.util.ArrayList;

/*
 * 发表工具条
 */
public class PostToolbar extends LinearLayout {

	private Context mContext;
	private RelativeLayout mToolBar;						//发表工具条
	private Button mFaceBtn;							//表情按钮
	private Button mPhotoBtn;							//图片按钮
	private TextView mPhotoNumView;						    //图片数量视图
	private RadioGroup mFaceRadioGroup;						//表情选项卡(小喜表情、默认表情)
	private FaceBoard mFaceBoard;							//默认表情版面
	private FaceBoard mXiaoxiFaceBoard;						//小喜表情版面
	private PhotoBoard mPhotoBoard;							//图片列表版面
	/**
	 * Set only by bindEditor and read nowhere else in this class; it stays null until bindEditor
	 * is called.
	 */
	private EditText mBindEditor = null;					//绑定的输入框视图
	
	/**
	 * 构造函数
	 * @param context
	 */
	public PostToolbar(Context context) {
		super(context);
		// init builds the bar first because the buttons, tab group and badge are added to it. The
		// face button must exist before the photo button, which is placed to its right by id. The
		// boards are added to this layout after the bar.
		init(context);
	}

	/**
	 * 构造函数
	 * @param context
	 * @param attrs
	 */
	public PostToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * 初始化视图
	 */
	private void init(Context context) {
		//提供上下文
		mContext = context;

        //添加发表工具条
        addToolbar();

		//添加表情按钮
		addFaceBtn();
		
		//添加选项卡
		addFaceRadioGroup();
		
		//添加图片按钮
		addPhotoBtn();

		//添加图片数量视图
		addPhotoNumView();
		
		//添加小喜表情版面
		addXiaoxiFaceBoard();
		
		//添加默认表情版面
		addFaceBoard();
		
		//添加图片列表版面
		addPhotoBoard();
	}

	/**
	 * 绑定输入框
	 * @param editor
	 */
	public void bindEditor(EditText editor) {
		// Call after construction with a non-null editor, because both face boards are used here
		// and the click listener is set directly on the editor.
		mBindEditor = editor;
		//绑定表情版面到编辑框
		mFaceBoard.bindEditor(mBindEditor);
		mXiaoxiFaceBoard.bindEditor(mBindEditor);
		//编辑框点击时隐藏选项卡及各版面
		mBindEditor.setOnClickListener(new OnClickListener() {
			// Tapping the editor closes the tab group and all three boards. This replaces any
			// click listener the editor already had.
			@Override
			public void onClick(View v) {
				hideFaceRadioGroup();
				hideXiaoxiFaceboard();
				hideFaceboard();
				hidePhotoBoard();
			}
		});
	}

    /**
     * A RelativeLayout, so the children can be positioned by rules; it is full width, with its
     * height taken from its content.
     */
    private void addToolbar() {
        mToolBar = new RelativeLayout(mContext);
        mToolBar.setBackgroundResource(R.drawable.bg_bottombar);
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        mToolBar.setLayoutParams(toolbarParams);
        this.addView(mToolBar);
    }

	private void addFaceBtn() {
		mFaceBtn = new Button(mContext);
		mFaceBtn.setId(R.id.facebtn);
		mFaceBtn.setBackgroundResource(R.drawable.ic_btn_face);
		// A 49 by 45 dp button placed 15 dp from the left. With no alignment rule, it sits at the
		// top-left of the bar.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dp2px(mContext, 49),Util.dp2px(mContext, 45));
		params.leftMargin = Util.dp2px(mContext,15);
		mFaceBtn.setLayoutParams(params);
		mToolBar.addView(mFaceBtn);
		mFaceBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard, the default board and the photo board, then rebuilds both
				// face adapters. If the tab group is showing, it is closed along with both face
				// boards. Otherwise it opens and shows the board of the checked tab, which is
				// xiaoxi until the user switches.
				hideKeyboard(v);//隐藏键盘
				hideFaceboard();//隐藏表情版面
				hidePhotoBoard();//隐藏相片版面
				// Because the adapters are rebuilt on every press, the asset images are decoded
				// again each time.
				addXiaoxiView();
				addFacesView();
				if (mFaceRadioGroup != null) {
					if (mFaceRadioGroup.isShown()) {
						hideFaceRadioGroup();
						hideXiaoxiFaceboard();
						hideFaceboard();
					} else {
						showFaceRadioGroup();
						if (mFaceRadioGroup.getCheckedRadioButtonId() == R.id.xiaoxiradio) {
							showXiaoxiFaceboard();
						}else {
							showFaceboard();
						}
					}
				}
			}
		});
	}
	
	private void addFaceRadioGroup() {
		mFaceRadioGroup = new RadioGroup(mContext);
		mFaceRadioGroup.setOrientation(HORIZONTAL);
		// Starts hidden and is pinned to the right edge of the bar; only the face button shows it.
		mFaceRadioGroup.setVisibility(GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.topMargin = Util.dp2px(mContext, 5);
		params.rightMargin = Util.dp2px(mContext, 15);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mFaceRadioGroup.setLayoutParams(params);
		mToolBar.addView(mFaceRadioGroup);
		
		RadioButton xizi = new RadioButton(mContext);
		xizi.setText(R.string.LABEL_XIAOXI);
		xizi.setId(R.id.xiaoxiradio);
		// The transparent button drawable removes the radio circle, so only the background
		// drawable shows which tab is selected.
		xizi.setButtonDrawable(android.R.color.transparent);
		xizi.setBackgroundResource(R.drawable.radiobutton_post_all);
		xizi.setPadding(0, 0, 0, 0);
		xizi.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(Util.dp2px(mContext, 50),Util.dp2px(mContext, 40));
		xizi.setLayoutParams(p1);
		this.mFaceRadioGroup.addView(xizi);
		
		View split = new View(mContext);
		split.setBackgroundResource(R.drawable.ic_splitline);
		LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams(1,Util.dp2px(mContext, 40));
		split.setLayoutParams(p4);
		this.mFaceRadioGroup.addView(split);
		
		RadioButton defaultface = new RadioButton(mContext);
		defaultface.setText(R.string.LABEL_DEFAULT);
		defaultface.setId(R.id.defaultradio);
		defaultface.setButtonDrawable(android.R.color.transparent);
		defaultface.setBackgroundResource(R.drawable.radiobutton_post_lastestreply);
		defaultface.setPadding(0, 0, 0, 0);
		defaultface.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(Util.dp2px(mContext, 50),Util.dp2px(mContext, 40));
		defaultface.setLayoutParams(p3);
		this.mFaceRadioGroup.addView(defaultface);
		
		// The tab is checked before the listener is attached, so this call never reaches
		// onCheckedChanged. That matters because the boards the listener uses are not built yet at
		// this point in init.
		mFaceRadioGroup.check(R.id.xiaoxiradio);
		mFaceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Runs only when the tab changes. It hides the other tab's board and toggles the
				// board of the chosen tab.
				switch (checkedId) {
				case R.id.xiaoxiradio:
					hideFaceboard();
					if (mXiaoxiFaceBoard.isShown()) {
						hideXiaoxiFaceboard();
					} else {
						showXiaoxiFaceboard();
					}
					break;
				case R.id.defaultradio:
					hideXiaoxiFaceboard();
					if (mFaceBoard.isShown()) {
						hideFaceboard();
					} else {
						showFaceboard();
					}
					break;
				}
			}
		});
	}
	
	private void addPhotoBtn() {
		mPhotoBtn = new Button(mContext);
		mPhotoBtn.setId(R.id.photobtn);
		mPhotoBtn.setBackgroundResource(R.drawable.ic_btn_photo);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dp2px(mContext,49),Util.dp2px(mContext,45));
		params.leftMargin = Util.dp2px(mContext,15);
		// RIGHT_OF needs the face button's id, so addPhotoBtn must run after addFaceBtn.
		params.addRule(RelativeLayout.RIGHT_OF, mFaceBtn.getId());
		mPhotoBtn.setLayoutParams(params);
		mToolBar.addView(mPhotoBtn);
		mPhotoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the keyboard and both face boards, then toggles the photo board; the tab
				// group stays as it was.
				hideKeyboard(v);//隐藏键盘
				hideXiaoxiFaceboard();//隐藏小喜表情版面
				hideFaceboard();//隐藏默认表情版面
				if (mPhotoBoard != null) {
					if (mPhotoBoard.isShown()) {
						hidePhotoBoard();
					}else {
						showPhotoBoard();
					}
				}
			}
		});
	}
	
	private void addPhotoNumView() {
		mPhotoNumView = new TextView(mContext);
		// A 79 dp wide badge centered in the bar, hidden until setPhotoNum receives a positive
		// count.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dp2px(mContext,79),LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPhotoNumView.setLayoutParams(params);
		mPhotoNumView.setGravity(Gravity.CENTER);
		mPhotoNumView.setPadding(Util.dp2px(mContext,4), 0, 0, 0);
		mPhotoNumView.setTextColor(0xffffffff);
		mPhotoNumView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		mPhotoNumView.setBackgroundResource(R.drawable.bg_postphotonum);
		mPhotoNumView.setVisibility(GONE);
		mToolBar.addView(mPhotoNumView);
	}
	
	/**
	 * Loads 24 assets, face163.gif to face186.gif, each paired with the token [s:N] for the same
	 * N; for example, i = 0 gives face163.gif and [s:163]. Any exception ends the loop early, and
	 * the adapter is still set with the faces loaded so far, which may be none.
	 */
	protected void addXiaoxiView(){
		ArrayList<FacesGridViewEntity> faces = new ArrayList<FacesGridViewEntity>();//表情数据源
		try {
			AssetManager am = mContext.getAssets();
			for(int i=0;i<24;i++){
				FacesGridViewEntity e = new FacesGridViewEntity();
				InputStream is = am.open("face/face"+(i+163)+".gif");
		        e.setFace(BitmapFactory.decodeStream(is));
		        is.close();
		        e.setValue("[s:"+(i+163)+"]");
		        faces.add(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		FacesGridViewAdapter facesGridViewAdapter = new FacesGridViewAdapter(mContext, faces, new AbsListView.LayoutParams(Util.dp2px(mContext,80),Util.dp2px(mContext,80)));
		mXiaoxiFaceBoard.setAdapter(facesGridViewAdapter);
		mXiaoxiFaceBoard.setColumnWidth(Util.dp2px(mContext,60));
	}
	
	/**
	 * Uses the same scheme for 90 assets, face11.gif to face100.gif with tokens [s:11] to [s:100],
	 * using 40 dp cells and 40 dp columns.
	 */
	protected void addFacesView() {
		ArrayList<FacesGridViewEntity> faces = new ArrayList<FacesGridViewEntity>();//表情数据源
		try {
			AssetManager am = mContext.getAssets();
			for(int i=0;i<90;i++){
				FacesGridViewEntity e = new FacesGridViewEntity();
				InputStream is = am.open("face/face"+(i+11)+".gif");
		        e.setFace(BitmapFactory.decodeStream(is));
		        is.close();
		        e.setValue("[s:"+(i+11)+"]");
		        faces.add(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		FacesGridViewAdapter facesGridViewAdapter = new FacesGridViewAdapter(mContext, faces, new AbsListView.LayoutParams(Util.dp2px(mContext,40),Util.dp2px(mContext,40)));
		mFaceBoard.setAdapter(facesGridViewAdapter);
		mFaceBoard.setColumnWidth(Util.dp2px(mContext,40));
	}

	private void addXiaoxiFaceBoard() {
		mXiaoxiFaceBoard = new FaceBoard(mContext);
		// Hidden before it is added, so it takes no space until a tab shows it.
		hideXiaoxiFaceboard();
		this.addView(mXiaoxiFaceBoard);
	}
	
	private void addFaceBoard() {
		mFaceBoard = new FaceBoard(mContext);
		hideFaceboard();
		this.addView(mFaceBoard);
	}
	
	private void addPhotoBoard() {
		mPhotoBoard = new PhotoBoard(mContext);
		hidePhotoBoard();
		// Gives the board a reference to this toolbar before the board is attached.
		mPhotoBoard.setParentView(this);
		this.addView(mPhotoBoard);
	}

	/**
	 * 隐藏键盘
	 * @param v
	 */
	private void hideKeyboard(View v) {
		// Hides the keyboard using the window token of the clicked view, with no flags.
		InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(v.getWindowToken(),0);
	}

	/**
	 * 显示小喜表情版面
	 */
	public void showXiaoxiFaceboard(){
		// Each show and hide helper ignores a board or group that is still null, so these helpers
		// can run at any point in init.
		if (mXiaoxiFaceBoard != null) {
			mXiaoxiFaceBoard.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * 隐藏小喜表情版面
	 */
	public void hideXiaoxiFaceboard(){
		if (mXiaoxiFaceBoard != null) {
			mXiaoxiFaceBoard.setVisibility(GONE);
		}
	}
	
	/**
	 * 显示默认表情版面
	 */
	public void showFaceboard(){
		if (mFaceBoard != null) {
			mFaceBoard.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * 隐藏默认表情版面
	 */
	public void hideFaceboard(){
		if (mFaceBoard != null) {
			mFaceBoard.setVisibility(GONE);
		}
	}
	
	/**
	 * 显示图片列表版面
	 */
	public void showPhotoBoard(){
		if (mPhotoBoard != null) {
			mPhotoBoard.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * 隐藏图片列表版面
	 */
	public void hidePhotoBoard(){
		if (mPhotoBoard != null) {
			mPhotoBoard.setVisibility(GONE);
		}
	}
	
	/**
	 * 显示图片按钮
	 * @param show
	 */
	public void showPhotoBtn(boolean show) {
		if (show) {
			mPhotoBtn.setVisibility(VISIBLE);
		} else {
			mPhotoBtn.setVisibility(GONE);
		}
	}
	
	/**
	 * 显示选项卡
	 */
	public void showFaceRadioGroup(){
		if (mFaceRadioGroup != null) {
			mFaceRadioGroup.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * 隐藏选项卡
	 */
	public void hideFaceRadioGroup(){
		if (mFaceRadioGroup != null) {
			mFaceRadioGroup.setVisibility(GONE);
		}
	}
	
	/**
	 * 设置图片数量
	 * @param num
	 */
	public void setPhotoNum(int num) {
		// A positive count shows text such as 已添加3张 for num = 3; zero or a negative count hides
		// the badge.
		if (num > 0) {
			mPhotoNumView.setVisibility(VISIBLE);
			mPhotoNumView.setText("已添加" + num + "张");
		} else {
			mPhotoNumView.setVisibility(GONE);
		}
	}

	/**
	 * 获取图片按钮
	 * @return
	 */
	public Button getPhotoBtn() {
		return mPhotoBtn;
	}
	
	public void setPhotoData(Object data) {
		// Passed straight to the photo board that init built.
		mPhotoBoard.setPhotoData(data);
	}

	public PhotoBoard getPhotoBoard() {
		return mPhotoBoard;
	}

}
