/*
 * Groups forums under a parent name and icon. The child list is held by reference, so later
 * changes a caller makes to it are seen through the getter, and it stays null until it is set.
 */
package com.zalnovex.entity;

import android.graphics.Bitmap;
import java.util.ArrayList;

public class ForumGroupEntity {

	private String parentName;
	private Bitmap parentIcon;
	private ArrayList<ForumEntity> childEntityArray;

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public Bitmap getParentIcon() {
		return parentIcon;
	}

	public void setParentIcon(Bitmap parentIcon) {
		this.parentIcon = parentIcon;
	}

	public ArrayList<ForumEntity> getChildEntityArray() {
		return childEntityArray;
	}

	public void setChildEntityArray(ArrayList<ForumEntity> childEntityArray) {
		this.childEntityArray = childEntityArray;
	}
}
