/*
 * Plain data holder for one forum: numeric id, display name and today's post count, with getters
 * and setters only.
 */
package com.zalnovex.entity;

public class ForumEntity {

	private int fid;
	private String forumName;
	private int todayPostNum;

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getForumName() {
		return forumName;
	}

	public void setForumName(String forumName) {
		this.forumName = forumName;
	}

	public int getTodayPostNum() {
		return todayPostNum;
	}

	public void setTodayPostNum(int todayPostNum) {
		this.todayPostNum = todayPostNum;
	}
}
