/*
 * Plain data holder for one recommended item on the home screen: thread id, subject, description,
 * image URL and link URL, each kept as set, with no checks.
 */
package com.zalnovex.entity;

public class HomeRecommendEntity {

	private long tid;
	private String subject;
	private String descript;
	private String image;
	private String url;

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

	public String getDescript() {
		return descript;
	}

	public void setDescript(String descript) {
		this.descript = descript;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
