/*
 * Plain data holder for one row of a thread list: id, upload flag, topped and digest levels,
 * subject, author, reply count, post date text and a read mark, with getters and setters only.
 */
package com.zalnovex.entity;

public class DefaultThreadEntity {

	private long tid;
	private boolean ifupload;
	/**
	 * Kept as an int, like digest, so any level value passes through unchanged.
	 */
	private int topped;
	private int digest;
	private String subject;
	private String author;
	private int replyNum;
	private String postdate;
	private boolean isReaded;

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public boolean isIfupload() {
		return ifupload;
	}

	public void setIfupload(boolean ifupload) {
		this.ifupload = ifupload;
	}

	public int getTopped() {
		return topped;
	}

	public void setTopped(int topped) {
		this.topped = topped;
	}

	public int getDigest() {
		return digest;
	}

	public void setDigest(int digest) {
		this.digest = digest;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}

	public String getPostdate() {
		return postdate;
	}

	public void setPostdate(String postdate) {
		this.postdate = postdate;
	}

	/**
	 * Named getIsReaded rather than isReaded, so bean-style lookup sees a property called
	 * isReaded.
	 */
	public boolean getIsReaded() {
		return isReaded;
	}

	public void setIsReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}
}
