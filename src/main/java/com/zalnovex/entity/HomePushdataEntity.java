/*
 * Plain data holder for one pushed thread on the home list: id, subject, forum name, author, post
 * date text, hit count and a read mark, each with a getter and setter.
 */
package com.zalnovex.entity;

public class HomePushdataEntity {

	private long tid;
	private String subject;
	private String forum;
	private String author;
	private String postdate;
	private int hits;
	private boolean isReaded;

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getForum() {
		return forum;
	}

	public void setForum(String forum) {
		this.forum = forum;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPostdate() {
		return postdate;
	}

	public void setPostdate(String postdate) {
		this.postdate = postdate;
	}

	public int getHits() {
		return hits;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	/**
	 * Named getIsReaded, as in DefaultThreadEntity, so bean tools see a property called isReaded.
	 */
	public boolean getIsReaded() {
		return isReaded;
	}

	public void setIsReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}
}
