package com.zalnovex.entity;

import java.io.Serializable;

public class PhotoItemEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int photoId;
	private String photoUri;
	private boolean isSeleted;

	public PhotoItemEntity(int photoId, String photoUri) {
		this.photoId = photoId;
		this.photoUri = photoUri;
	}

	public int getPhotoId() {
		return photoId;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public boolean isSeleted() {
		return isSeleted;
	}

	public void setSeleted(boolean isSeleted) {
		this.isSeleted = isSeleted;
	}
}
