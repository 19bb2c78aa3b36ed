package com.pelravex.network;

import android.content.Context;
import android.util.Log;

import com.pelravex.network.events.ActionListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ConnectionRequest {
	/**
	 * Caching stays on unless enableCache(false) is called.
	 */
	private boolean enableCache = true;
	private boolean isKilled = false;
	private String url;
	private Hashtable<String, String> arguments = new Hashtable<String, String>();
	private Hashtable<String, String> customHeader = new Hashtable<String, String>();
	private boolean post;
	private ActionListener actionListener;
	private ActionListener errorListener;
	private String cookies;
	/**
	 * Null when the no-argument constructor is used and setContext is never called.
	 */
	private Context context;
	private Map<String,List<String>> headers;

	public ConnectionRequest() {

	}
	
	public ConnectionRequest(Context context) {
		this.context = context;
	}

	/**
	 * Adds an argument to this request, the value is URL encoded as UTF-8.
	 * 
	 * @param value
	 *            the argument value
	 */
	public void addArgument(String name, String value) {
		try {
			// If encoding throws, the error is only logged and the argument is not added. A
			// repeated name replaces the earlier value.
			arguments.put(name, URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncodingException", e.toString(), e);
		}
	}

	/**
	 * Adds a numeric argument to this request
	 * 
	 * @param value
	 *            the argument value
	 */
	public void addArgument(String name, int value) {
		// Decimal text such as -42 becomes "-42", which needs no URL encoding.
		arguments.put(name, value + "");
	}
	
	/**
	 * Adds an argument to this request without encoding it
	 * 
	 * @param value
	 *            the argument value
	 */
	public void addArgumentNoEncoding(String name, String value) {
		// The value is stored as given, so it must already be URL encoded. Hashtable rejects a
		// null name or value with NullPointerException.
		arguments.put(name, value);
	}
	
	/**
	 * Adds a custom request header to this request
	 * 
	 * @param value
	 *            the header value
	 */
	public void addRequestProperty(String key, String value) {
		customHeader.put(key, value);
	}
	/**
	 * Custom request headers of this request
	 * 
	 * @return the custom headers
	 */
	public Hashtable<String, String> getRequestsProperties() {
		// Returns the live table, so callers can add or remove headers directly.
		return customHeader;
	}

	/**
	 * URL to invoke
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * URL to invoke
	 * 
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Arguments that are passed to the server
	 * 
	 * @return the arguments
	 */
	public Hashtable<String, String> getArguments() {
		// Returns the live table, so changes made by the caller alter this request.
		return arguments;
	}

	/**
	 * True to force a POST operation
	 * 
	 * @return the post
	 */
	public boolean isPost() {
		return post;
	}

	/**
	 * True to force a POST operation
	 * 
	 * @param post
	 *            the post to set
	 */
	public void setPost(boolean post) {
		this.post = post;
	}

	/**
	 * A listener to receive an event when the request is completed
	 * 
	 * @return the actionListener
	 */
	public ActionListener getActionListener() {
		return actionListener;
	}

	/**
	 * A listener to receive an event when the request is completed
	 * 
	 * @param actionListener
	 *            the actionListener to set
	 */
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * A listener to receive an event when something goes wrong during connection processing
	 * 
	 * @return the errorListener
	 */
	public ActionListener getErrorListener() {
		return errorListener;
	}

	/**
	 * A listener to receive an event when something goes wrong during connection processing
	 * 
	 * @param errorListener
	 *            the errorListener to set
	 */
	public void setErrorListener(ActionListener errorListener) {
		this.errorListener = errorListener;
	}

	/**
	 * Manually set the connection cookies for this request
	 * 
	 * @return the cookies
	 */
	public String getCookies() {
		return cookies;
	}

	/**
	 * Manually set the connection cookies for this request
	 * 
	 * @param cookies
	 *            the cookies to set
	 */
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	/**
	 * Default true
	 * 
	 * @param enableCache
	 *            the enableCache to set
	 */
	public void enableCache(boolean enableCache) {
		this.enableCache = enableCache;
	}

	/**
	 * Whether caching is enabled for this request
	 * 
	 * @return the enableCache
	 */
	public boolean isCacheEnabled() {
		return enableCache;
	}

	/**
	 * Marks this request as killed
	 */
	public void kill() {
		// Only sets the flag; nothing here halts work already running, so processing code must
		// check iskilled().
		isKilled = true;
	}

	public boolean iskilled() {
		return isKilled;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Map<String,List<String>> getHeaders() {
		// Null until setHeaders is called.
		return headers;
	}

	public void setHeaders(Map<String,List<String>> headers) {
		this.headers = headers;
	}
}
