/*
 * Turns server replies into model objects. getResponseJSONObject unwraps the "response" object
 * from a network event's raw bytes, and the other methods read that object into jokes, joke
 * listings, categories, favourites and popup messages. All except parseTotalFavorite throw
 * JSONException when a required key is missing or has the wrong type; parseTotalFavorite falls
 * back to 0.
 */
package com.ixnotor.amthal.util;

import com.ixnotor.amthal.model.Category;
import com.ixnotor.amthal.model.Joke;
import com.ixnotor.amthal.model.JokeInfo;
import com.ixnotor.amthal.model.ResponseMessage;
import com.pelravex.network.events.NetworkEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	/**
	 * The event metadata must be a byte array holding a JSON object with a "response" member; the
	 * bytes are decoded with the platform default charset.
	 */
	public static JSONObject getResponseJSONObject(NetworkEvent evt) throws JSONException {
		byte[] bytes = (byte[]) evt.getMetaData();
		String response = new String(bytes);
		JSONObject object = new JSONObject(response);
		return object.getJSONObject("response");
	}

	/**
	 * Works like parseJokesInfo but builds Joke objects and stamps each one with pageNumber.
	 */
	public static Joke[] parseJokesList(JSONObject jsonObject, int pageNumber) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("jokes-list");
		Joke[] jokes = new Joke[jsonArray.length()];
		for (int i = 0; i < jokes.length; i++) {
			JSONObject jsonJoke = jsonArray.getJSONObject(i);
			Joke j = new Joke(jsonJoke.getString("id"), jsonJoke.getString("url"));
			j.setPageNumber(pageNumber);
			jokes[i] = j;
		}
		return jokes;
	}

	public static JokeInfo[] parseJokesInfo(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("jokes-list");
		JokeInfo[] jokes = new JokeInfo[jsonArray.length()];
		for (int i = 0; i < jokes.length; i++) {
			JSONObject jsonJoke = jsonArray.getJSONObject(i);
			jokes[i] = new JokeInfo(jsonJoke.getString("id"), jsonJoke.getString("url"));
		}
		return jokes;
	}

	/**
	 * Reads the "status" and "msg" of the "popup" object in the same way as
	 * parseResponseMessageResponse.
	 */
	public static ResponseMessage parseSubmitJokeFileResponse(JSONObject jsonObject) throws JSONException {
		JSONObject message = jsonObject.getJSONObject("popup");
		ResponseMessage responseMessage = new ResponseMessage();
		responseMessage.setStatus(message.getBoolean("status"));
		responseMessage.setMessage(message.getString("msg"));
		return responseMessage;
	}

	public static ResponseMessage parseResponseMessageResponse(JSONObject jsonObject) throws JSONException {
		JSONObject message = jsonObject.getJSONObject("popup");
		ResponseMessage responseMessage = new ResponseMessage();
		responseMessage.setStatus(message.getBoolean("status"));
		responseMessage.setMessage(message.getString("msg"));
		return responseMessage;
	}

	/**
	 * Favourite entries carry their text in "content", so each joke comes back with its id, url
	 * and text set.
	 */
	public static ArrayList<Joke> parseFavJokesList(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("user-fav-jokes-list");
		ArrayList<Joke> jokes = new ArrayList<Joke>(jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonFavJoke = jsonArray.getJSONObject(i);
			String id = jsonFavJoke.getString("id");
			String url = jsonFavJoke.getString("url");
			String content = jsonFavJoke.getString("content");
			Joke j = new Joke(id, url);
			j.setJokeText(content);
			jokes.add(j);
		}
		return jokes;
	}

	/**
	 * Reads "total-jokes" as text and parses it. A missing key or a non-numeric value yields 0, so
	 * "25" gives 25 and "n/a" gives 0.
	 */
	public static int parseTotalFavorite(JSONObject jsonObject) {
		int totalFavorite = 0;
		String totalPrayers = jsonObject.optString("total-jokes", "0");
		try {
			totalFavorite = Integer.parseInt(totalPrayers);
		} catch (Exception e) {
			totalFavorite = 0;
		}
		return totalFavorite;
	}

	/**
	 * The id is read as a number and stored as text. Type 1 stores "content" as the text, and type
	 * 2 switches the joke to an image and stores "url". Any other type leaves only the id and page
	 * set, with the default text type.
	 */
	public static Joke parseJoke(JSONObject jsonObject, int pageNumber) throws JSONException {
		Joke joke = new Joke();
		JSONObject jsonJoke = jsonObject.getJSONObject("joke");
		joke.setId(jsonJoke.getInt("id") + "");
		joke.setPageNumber(pageNumber);
		int type = jsonJoke.getInt("type");
		if (type == Joke.TYPE_TEXT) {
			joke.setJokeText(jsonJoke.getString("content"));
		} else if (type == Joke.TYPE_IMG) {
			joke.setType(Joke.TYPE_IMG);
			joke.setJokeURL(jsonJoke.getString("url"));
		}
		return joke;
	}

	/**
	 * Each entry needs a numeric "id", a numeric "parent_id" and a "title".
	 */
	public static Category[] parseCategoriesList(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("categories");
		Category[] categoriesArray = new Category[jsonArray.length()];
		for (int i = 0; i < categoriesArray.length; i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			categoriesArray[i] = new Category(jsonObj.getInt("id"), jsonObj.getInt("parent_id"), jsonObj.getString("title"));
		}
		return categoriesArray;
	}
}
