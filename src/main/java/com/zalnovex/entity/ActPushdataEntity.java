/*
 * Plain data holder for one pushed activity thread: thread id, author and gender code, start date
 * text, subject, sign-up count and avatar URL, each with a getter and setter and no validation.
 */
package com.zalnovex.entity;

public class ActPushdataEntity {

	private long tid;
	private String author;
	/**
	 * Kept as the text received, not parsed into a date.
	 */
	private String startdate;
	private int sex;
	private String subject;
	private int signupnum;
	private String faceurl;

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getStartdate() {
		return startdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getSignupnum() {
		return signupnum;
	}

	public void setSignupnum(int signupnum) {
		this.signupnum = signupnum;
	}

	public String getFaceurl() {
		return faceurl;
	}

	public void setFaceurl(String faceurl) {
		this.faceurl = faceurl;
	}
}
