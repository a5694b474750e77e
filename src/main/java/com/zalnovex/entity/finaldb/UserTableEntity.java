package com.zalnovex.entity.finaldb;

import android.content.Context;

import com.zalnovex.common.DataBaseUtil;

import java.util.List;

/**
 * FinalDb table of the accounts signed in on this device; the current one has isLogin=1.
 */
public class UserTableEntity {

	private int id;
	private long uid;
	private String username;
	private String password;
	private boolean isLogin;
	private String faceUrl;
	private String handle;
	private int sex;
	private String favorForums;
	private String weiwan;
	private String money;
	private String flower;

	public static UserTableEntity checkLogin(Context context) {
		List<UserTableEntity> list = DataBaseUtil.getFinalDB(context).findAllByWhere(
				UserTableEntity.class, "isLogin=1");
		return list.size() > 0 ? list.get(0) : null;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getFavorForums() {
		return favorForums;
	}

	public void setFavorForums(String favorForums) {
		this.favorForums = favorForums;
	}

	public String getWeiwan() {
		return weiwan;
	}

	public void setWeiwan(String weiwan) {
		this.weiwan = weiwan;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getFlower() {
		return flower;
	}

	public void setFlower(String flower) {
		this.flower = flower;
	}
}
