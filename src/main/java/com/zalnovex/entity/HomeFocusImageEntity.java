/*
 * Plain data holder for one focus image on the home screen: thread id, subject, image URL and a
 * separate uri string, all set and read without checks.
 */
package com.zalnovex.entity;

public class HomeFocusImageEntity {

	private long tid;
	private String subject;
	private String imageUrl;
	private String uri;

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
