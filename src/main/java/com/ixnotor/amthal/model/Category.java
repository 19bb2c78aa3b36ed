/*
 * Holds a category's id, parent id and title, plus a drawable id and first joke id that are set
 * after construction; toString returns only the title.
 */
package com.ixnotor.amthal.model;

public class Category {
	private int id, parentID, drawableID;
	private String title, firstJokeID;

	public Category(int id, int parentID, String title) {
		this.id = id;
		this.parentID = parentID;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public int getDrawableID() {
		return drawableID;
	}

	public void setDrawableID(int drawableID) {
		this.drawableID = drawableID;
	}

	public String getFirstJokeID() {
		return firstJokeID;
	}

	public void setFirstJokeID(String firstJokeID) {
		this.firstJokeID = firstJokeID;
	}

	@Override
	public String toString() {
		return title;
	}
}
