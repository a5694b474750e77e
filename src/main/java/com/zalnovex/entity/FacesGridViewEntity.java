/*
 * Pairs a face bitmap with its text value for one grid cell; the setter keeps the bitmap reference
 * it is given.
 */
package com.zalnovex.entity;

import android.graphics.Bitmap;

public class FacesGridViewEntity {

	private Bitmap face;
	private String value;

	public Bitmap getFace() {
		return face;
	}

	public void setFace(Bitmap face) {
		this.face = face;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
