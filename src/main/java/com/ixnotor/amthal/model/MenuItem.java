/*
 * Describes one menu entry by a type code and a resource id; both setters return the item so calls
 * can be chained.
 */
package com.ixnotor.amthal.model;

public class MenuItem {

	public static int TYPE_STRING = 1;
	public static int TYPE_IMAGE = 2;

	private int type;
	private int resourceID;

	public MenuItem(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public MenuItem setType(int type) {
		this.type = type;
		return this;
	}

	public int getResourceID() {
		return resourceID;
	}

	public MenuItem setResourceID(int resourceID) {
		this.resourceID = resourceID;
		return this;
	}
}
