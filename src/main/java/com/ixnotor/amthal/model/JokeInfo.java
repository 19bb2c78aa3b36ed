/*
 * Pairs a joke id with a URL; only the URL is readable.
 */
package com.ixnotor.amthal.model;

public class JokeInfo {
	private String id, url;

	public JokeInfo(String id, String url) {
		this.id = id;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
