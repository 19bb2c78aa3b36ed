/*
 * Builds the network requests the app sends to its service, one factory method per server action.
 * Each action method sets URL, puts the action number in the "code" argument and then calls
 * addGeneralParams, which adds the platform, the screen size and user_info when it is set. The
 * caller still attaches a listener and queues the request. Requests that fetch by a caller-given
 * URL turn caching on, while action requests turn it off.
 */
package com.ixnotor.amthal.messaging;

import android.content.Context;

import com.ixnotor.amthal.util.Util;
import com.pelravex.network.ConnectionRequest;
import com.pelravex.network.FileUploadRequest;

import java.io.File;

import org.json.JSONObject;

public class RequestsFactory {

	/**
	 * Action numbers sent in the "code" argument of each request.
	 */
	public static final int REQUEST_GET_AVAILABLE_CATEGORIES = 2;
	public static final int REQUEST_GET_JOKES_BY_CAT = 3;
	public static final int REQUEST_GET_MY_FAVOURITES_PRAYERS = 6;
	public static final int REQUEST_ADD_TO_FAVORITE = 12;
	public static final int REQUEST_DELETE_FAVORITE = 13;
	public static final int REQUEST_LIKE_AND_DISLIKE = 14;
	public static final int REQUEST_UPLOAD_JOKES_TEXT = 18;
	public static final int REQUEST_UPLOAD_JOKES_FILE = 18;
	public static final int REQUEST_FEEDBACK = 21;
	/**
	 * Endpoint used by every method here except createGetJokeRequest and createDownloadImage,
	 * which take their URL from the caller.
	 */
	public static final String URL = "http://www.proverbs-service.example/mandroid/index.php";

	private static RequestsFactory instance;


	/**
	 * Once non-null, this value is added as the "uc" argument to every request built through
	 * addGeneralParams; while it is null the argument is left out.
	 */
	public String user_info = null;

	protected RequestsFactory() {
	}

	public static RequestsFactory getInstance() {
		if (instance == null) {
			instance = new RequestsFactory();
		}

		return instance;
	}

	public ConnectionRequest createGetFavouritesPrayersRequest(Context context, int pageID) {
		ConnectionRequest req = new ConnectionRequest(context);
		req.setUrl(URL);
		req.addArgument("code", REQUEST_GET_MY_FAVOURITES_PRAYERS);
		req.addArgument("page", pageID);
		addGeneralParams(req);
		req.enableCache(false);
		return req;
	}

	/**
	 * Unlike the other action requests, this one is built without a Context; page and catID arrive
	 * already as strings, as MyJokesGrapper formats them from ints.
	 */
	public ConnectionRequest createGetJokesRequest(String page, String catID) {
		ConnectionRequest req = new ConnectionRequest();
		req.setUrl(URL);
		req.addArgument("code", REQUEST_GET_JOKES_BY_CAT);
		req.addArgument("id", catID);
		req.addArgument("page", page);
		addGeneralParams(req);
		req.enableCache(false);
		return req;
	}

	/**
	 * Fetches one joke from the URL that a page listing returned for it; only the general
	 * parameters are added, with no "code", and caching is on.
	 */
	public ConnectionRequest createGetJokeRequest(String url) {
		ConnectionRequest req = new ConnectionRequest();
		req.setUrl(url);
		addGeneralParams(req);
		req.enableCache(true);
		return req;
	}

	public FileUploadRequest createSubmitJokeFile(Context context, File file, String imgExtension) {
		FileUploadRequest request = new FileUploadRequest(file, context);
		request.setUrl(URL);
		// upload taken from a file
		request.setType(1);
		request.setFileName(file.getName());
		request.setFileType(imgExtension);
		request.addArgument("code", REQUEST_UPLOAD_JOKES_FILE);
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	/**
	 * The same upload as createSubmitJokeFile but from bytes already in memory, so the caller must
	 * supply the name that would otherwise come from the file.
	 */
	public FileUploadRequest createSubmitJokeByteArray(Context context, byte[] byteArr, String file_name, String imgExtension) {
		FileUploadRequest request = new FileUploadRequest(context);
		request.setUrl(URL);
		request.setFileData(byteArr);
		// upload taken from raw bytes
		request.setType(2);
		request.setFileName(file_name);
		request.setFileType(imgExtension);
		request.addArgument("code", REQUEST_UPLOAD_JOKES_FILE);
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	public ConnectionRequest createSubmitTextJokeRequest(Context context, String text) {
		ConnectionRequest request = new ConnectionRequest(context);
		request.setUrl(URL);
		request.setPost(true);
		request.addArgument("code", REQUEST_UPLOAD_JOKES_TEXT);
		request.addArgument("joke_text", text);
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	/**
	 * Sent as a POST, like the text upload; name, email and body go out as separate arguments.
	 */
	public ConnectionRequest createFeedbackRequest(Context context, String name, String email, String body) {
		ConnectionRequest request = new ConnectionRequest(context);
		request.setUrl(URL);
		request.setPost(true);
		request.addArgument("code", REQUEST_FEEDBACK);
		request.addArgument("name", name);
		request.addArgument("email", email);
		request.addArgument("feedback_text", body);
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	public ConnectionRequest createAddToFavoriteRequest(Context context, String id) {
		ConnectionRequest request = new ConnectionRequest(context);
		request.setUrl(URL);
		request.addArgument("code", REQUEST_ADD_TO_FAVORITE);
		request.addArgument("id", id);
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	public ConnectionRequest createGetCategoriesList(Context context) {
		ConnectionRequest request = new ConnectionRequest(context);
		request.setUrl(URL);
		request.addArgument("code", REQUEST_GET_AVAILABLE_CATEGORIES);
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	/**
	 * rate_value is sent as given; nothing here limits it to a range.
	 */
	public ConnectionRequest createLikeOrDislikeRequest(Context context, int rate_value, String jokeID) {
		ConnectionRequest request = new ConnectionRequest(context);
		request.setUrl(URL);
		request.addArgument("code", REQUEST_LIKE_AND_DISLIKE);
		request.addArgument("rate_value", rate_value);
		request.addArgument("id", jokeID);
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	/**
	 * The whole JSON object is serialised to text in the single "ids" argument, so its layout is
	 * up to the caller.
	 */
	public ConnectionRequest createDeleteFavoriteRequest(Context context, JSONObject jsonObject) {
		ConnectionRequest request = new ConnectionRequest(context);
		request.setUrl(URL);
		request.addArgument("code", REQUEST_DELETE_FAVORITE);
		request.addArgument("ids", jsonObject.toString());
		request.enableCache(false);
		addGeneralParams(request);
		return request;
	}

	/**
	 * A plain download of the given URL with caching on; it skips addGeneralParams, so no
	 * platform, screen size or "uc" argument is attached.
	 */
	public ConnectionRequest createDownloadImage(Context context, String url) {
		ConnectionRequest request = new ConnectionRequest(context);
		request.setUrl(url);
		request.enableCache(true);
		return request;
	}

	/**
	 * Adds the arguments common to action requests: "platform", the screen size as width x height
	 * in pixels (a 1080 by 1920 display gives "1080x1920"), and "uc" only when user_info is set.
	 * It reads the metrics from Util on every call, so they must be ready before the first request
	 * is built.
	 */
	private void addGeneralParams(ConnectionRequest req) {
		req.addArgument("platform", "android");
		req.addArgument("s", Util.getInstance().getMetrics().widthPixels + "x" + Util.getInstance().getMetrics().heightPixels);
		if (user_info != null) {
			req.addArgument("uc", user_info);
		}
	}
}
