/*
 * Plain data holder for one forum manager: user id, username, avatar URL, handle text and gender
 * code, each with a getter and setter and no checks.
 */
package com.zalnovex.entity;

public class ForumManagerEntity {

	private long uid;
	private String username;
	private String faceurl;
	private String handle;
	private int sex;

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

	public String getFaceurl() {
		return faceurl;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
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
}
