package com.zalnovex.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String albumName;
	private String photoCount;
	private String thumbnailResUri;
	private List<PhotoItemEntity> photoList = new ArrayList<PhotoItemEntity>();

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(String photoCount) {
		this.photoCount = photoCount;
	}

	public String getThumbnailResUri() {
		return thumbnailResUri;
	}

	public void setThumbnailResUri(String thumbnailResUri) {
		this.thumbnailResUri = thumbnailResUri;
	}

	public List<PhotoItemEntity> getPhotoList() {
		return photoList;
	}
}
