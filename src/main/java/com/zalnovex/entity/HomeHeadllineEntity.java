/*
 * Plain data holder that pairs a thread id with its headline subject.
 */
package com.zalnovex.entity;

public class HomeHeadllineEntity {

	private long tid;
	private String subject;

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
}
