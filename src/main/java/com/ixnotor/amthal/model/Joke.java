/*
 * Holds one joke as either text or an image, along with its id, its source URL and the page and
 * position it came from. ResponseParser fills it, and setJokeImageData turns downloaded bytes into
 * a bitmap sized to the screen width.
 */
package com.ixnotor.amthal.model;

import android.graphics.Bitmap;

import com.ixnotor.amthal.util.Util;

public class Joke {
	private String txtJoke, id, jokeURL;
	/**
	 * type starts as TYPE_TEXT, so a joke stays a text joke unless setType is called.
	 */
	private int index, pageNumber, type = TYPE_TEXT;
	private Bitmap jokeImage;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMG = 2;

	public Joke() {
	}

	public Joke(String id, String url) {
		this.id = id;
		this.jokeURL = url;
	}

	public void setJokeText(String text) {
		this.txtJoke = text;
	}

	public String getJokeText() {
		return txtJoke;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getJokeURL() {
		return jokeURL;
	}

	public void setJokeURL(String jokeURL) {
		this.jokeURL = jokeURL;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Null clears the bitmap; otherwise Util decodes the bytes with the screen width passed as the
	 * target width.
	 */
	public void setJokeImageData(byte[] data) {
		if (data == null) {
			jokeImage = null;
		} else {
			jokeImage = Util.getInstance().decodeImageBytes(data, Util.getInstance().getMetrics().widthPixels);
		}
	}

	public Bitmap getJokeImage() {
		return jokeImage;
	}

	/**
	 * Returns the text, so an image joke that was never given text yields null.
	 */
	@Override
	public String toString() {
		return txtJoke;
	}
}
