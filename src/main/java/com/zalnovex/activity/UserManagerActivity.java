/*
 * Lists the accounts stored in the UserTableEntity table and lets the user log each one in or out,
 * or delete it, through a context menu opened by tapping a row. The tapped position is kept in
 * mLastSelectedIndex so onContextItemSelected can find the entity. Every change ends in load,
 * which rebuilds the adapter from the table. Logging in sends the stored credentials through
 * UserLoginAction. Adding an account opens UserLoginActivity, and this screen finishes when that
 * returns RESULT_OK.
 */
package com.zalnovex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.zalnovex.action.UserLoginAction;
import com.zalnovex.action.base.BaseAction;
import com.zalnovex.activity.base.BaseActivity;
import com.zalnovex.adapter.UserManagerAdapter;
import com.zalnovex.common.CookieUtil;
import com.zalnovex.common.DataBaseUtil;
import com.zalnovex.common.Util;
import com.zalnovex.entity.finaldb.UserTableEntity;
import com.nordeto.R;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerActivity extends BaseActivity {
	private FinalDb mFinalDb;
	private UserLoginAction mAction;
	private ProgressDialog mProgressDialog;
	private UserManagerAdapter mAdapter;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	/**菜单解释
	 * listview的点击顺序从0开始
	 * mMenu1 = 用户已登录时为注销，未登录时为登录
	 * mMenu2 = 删除账号
	 * */
	private final int mMenu1 = 1;
	/**
	 * Both ids are final ints with constant initializers, which is what lets them appear as case
	 * labels in onContextItemSelected.
	 */
	private final int mMenu2 = 2;
	/**
	 * Written by both the row click and onCreateContextMenu, and read when a menu item is chosen.
	 */
	private int mLastSelectedIndex = 0;
	
	/*QQ的配置*/
	private QZone mQZone;
	private SinaWeibo mSinaWeibo;
	
	@Override
	protected void setup(Bundle savedInstanceState) {
		setContentView(R.layout.activity_usermanager);
		mFinalDb = DataBaseUtil.getFinalDB(mContext);
		setupListView();
		setupProgressDialog();
		setupAction();
		setupShareSDK();
	}
	
	private void setupShareSDK(){
        ShareSDK.initSDK(this);
        /*QQ手机*/
        mQZone = new QZone(mContext);
        /*新浪微博手机*/
        mSinaWeibo = new SinaWeibo(mContext);
    }
	
	private void setupListView(){
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				mLastSelectedIndex = position;
				// Opening the context menu from a plain tap means a short press shows the same
				// menu as a long press.
				view.showContextMenu();
			}
			
		});
	}
	
	private void setupProgressDialog(){
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在登录中，请稍候……");
		// Unlike the login dialog in UserLoginActivity, this one is cancelable; no cancel listener
		// is set, so closing it does not stop the request.
		mProgressDialog.setCancelable(true);
	}
	
	private void setupAction(){
		mAction = new UserLoginAction(mContext, mHandler);
		mAction.setOnActionLoadListener(new BaseAction.OnActionLoadListener() {
			
			@Override
			public void loadFinished(Map<String, Object> data) {
				/*登录操作完成关闭进度框*/
				mProgressDialog.dismiss();
				/*刷新用户列表*/
				load();
			}
			
			@Override
			public void loadFailed(String errorMessage, HttpResponse response) {
				/*登录操作完成关闭进度框*/
				mProgressDialog.dismiss();
				if(!Util.isEmptyString(errorMessage)){
					Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	protected void load() {
		// The list is re-read in full and a new adapter is set each time, so the rows reflect the
		// table after any login, logout or delete.
		List<UserTableEntity> userEntityList = mFinalDb.findAll(UserTableEntity.class);
		mAdapter = new UserManagerAdapter(mContext, userEntityList);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 登录操作
	 * @param entity 登录实体
	 */
	private void login(UserTableEntity entity){
		mProgressDialog.show();
		JSONObject params = new JSONObject();
		try {
			Map<String, String> map = Util.getXiziKeyParams();
			params.put("username", entity.getUsername());
			// The stored password is sent with type 0, the type UserLoginActivity uses for values
			// that are already hashed, so it is not hashed again.
			params.put("password", entity.getPassword());
			params.put("loginip", Util.getIpAddress());
			params.put("httpbrown", Build.MODEL + ",Android" + Build.VERSION.RELEASE);
			params.put("type", 0);
			params.put("xzkey", map.get("xzkey"));
			params.put("randomStr", map.get("randomStr"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		mAction.startRequest(params);
	}
	
	/**
	 * 注销操作
	 * @param entity 登录实体
	 */
	private void logout(UserTableEntity entity){
		entity.setLogin(false);
		// The update matches rows by uid, and both cookie sets are removed after the flag is
		// cleared and before the list reloads.
		mFinalDb.update(entity, "uid=" + entity.getUid());
		CookieUtil cookieUtil = new CookieUtil(mContext);
		cookieUtil.removeBBSCookie();
		cookieUtil.removeMyCookie();
		load();
	}
	
	/**
	 * 删除登录用户操作
	 * @param entity 登录实体
	 */
	private void deleteUser(UserTableEntity entity){
		// Every row with this uid is removed, so duplicate entries for one uid are deleted
		// together.
		mFinalDb.deleteByWhere(UserTableEntity.class, "uid=" + entity.getUid());
		load();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Without an adapter no items are added, and the menu stays empty.
		if(mAdapter != null){
			// The position from the menu info overrides the tap index, so a long press also
			// selects the right row.
			mLastSelectedIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			UserTableEntity entity = (UserTableEntity) mAdapter.getItem(mLastSelectedIndex);
			menu.setHeaderTitle(entity.getUsername());
			
			// The first item's label follows the entity's login flag, and onContextItemSelected
			// checks the same flag again to choose between logout and login.
			if(entity.isLogin()){
				/*登陆用户中，菜单为注销*/
				menu.add(0, mMenu1, 0, "注销账号");
			}else{
				/*未登陆用户中，菜单为登陆*/
				menu.add(0, mMenu1, 0, "登录账号");
			}
			menu.add(0, mMenu2, 0, "删除账号");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(mAdapter != null){
			UserTableEntity entity = (UserTableEntity) mAdapter.getItem(mLastSelectedIndex);
			switch(item.getItemId()){
				case mMenu1 : 
					if(entity.isLogin()){
						logout(entity);
						/*清除QQ、SinaWeibo登录用户信息，免得发生冲突*/
						clearQQSinaWeiboInfo();
					}else{
						login(entity);
					}
					break;
				case mMenu2 :
					deleteUser(entity);
					/*清除QQ、SinaWeibo登录用户信息，免得发生冲突*/
					clearQQSinaWeiboInfo();
					break;
			}
		}
		return true;
	}
	
	private void clearQQSinaWeiboInfo(){
		if(mQZone.isValid()){
			mQZone.removeAccount();
		}
		if(mSinaWeibo.isValid()){
			mSinaWeibo.removeAccount();
		}
	}
	
	/**登录按钮单击事件*/
	public void loginBtnClick(View view){
		// Request code 0; any RESULT_OK that comes back, such as the one UserLoginActivity sets
		// after a successful login, finishes this screen without the code being checked.
		Util.go2ActivityForResult(mContext, UserLoginActivity.class, null, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			finish();
		}
	}
}
