/*
 * Loads one page of jokes in two network stages. fetchPage queues the page listing;
 * PageFetchListener parses it and getJokes queues one request per joke. JokeDownloadListener
 * counts the replies and hands the parsed jokes to the listener once all have come back. The
 * listener, clear flag, jump page and total live on the shared instance and are read only when
 * replies arrive, so a later fetchPage call changes what earlier pending callbacks report.
 */
package com.ixnotor.amthal.util;

import com.ixnotor.amthal.messaging.RequestsFactory;
import com.ixnotor.amthal.model.Joke;
import com.ixnotor.amthal.model.JokeInfo;
import com.pelravex.network.ConnectionRequest;
import com.pelravex.network.NetworkManager;
import com.pelravex.network.events.ActionListener;
import com.pelravex.network.events.NetworkEvent;

import java.util.ArrayList;

import org.json.JSONException;

public class MyJokesGrapper {

	static MyJokesGrapper jokesGrapperInstance = null;
	private MyJokesGrapperListener jokesGrapperListener;
	private boolean clear;
	private int totalJokes;
	private int jumpPage = -1;

	public static MyJokesGrapper getInstance() {
		if (jokesGrapperInstance == null) {
			jokesGrapperInstance = new MyJokesGrapper();
		}
		return jokesGrapperInstance;
	}

	/**
	 * Pages start at 1; zero or a negative page throws before anything is queued.
	 */
	public void fetchPage(int cat_id, int pageID, MyJokesGrapperListener listener, boolean clear, int jump_page) {
		if (pageID <= 0) {
			throw new IllegalArgumentException("Page cann't be " + pageID);
		}
		this.jokesGrapperListener = listener;
		this.clear = clear;
		this.jumpPage = jump_page;
		ConnectionRequest request = RequestsFactory.getInstance().createGetJokesRequest(pageID + "", cat_id + "");
		request.setActionListener(new PageFetchListener(pageID));
		NetworkManager.getInstance().addToQueue(request);
	}

	/**
	 * An empty listing still completes the page: the listener is called at once with null, its
	 * counter drops to -1, and an empty list is reported.
	 */
	public void getJokes(JokeInfo[] jokesInfo, int pageNumber) {
		JokeDownloadListener downloadListener = new JokeDownloadListener(jokesInfo.length, pageNumber);
		if (jokesInfo != null && jokesInfo.length <= 0) {
			downloadListener.actionPerformed(null);
		}
		for (int i = 0; i < jokesInfo.length; i++) {
			ConnectionRequest connectionRequest = RequestsFactory.getInstance().createGetJokeRequest(jokesInfo[i].getUrl());
			connectionRequest.setActionListener(downloadListener);
			NetworkManager.getInstance().addToQueue(connectionRequest);
		}
	}

	private class JokeDownloadListener implements ActionListener {

		int wholeJokes;
		ArrayList<Joke> jokesList;
		int pageID;

		public JokeDownloadListener(int wholeJokes, int pageNumber) {
			this.wholeJokes = wholeJokes;
			this.pageID = pageNumber;
			jokesList = new ArrayList<Joke>(wholeJokes);
		}

		/**
		 * Every reply counts down, whether it parses or not; a reply that fails to parse is logged
		 * and left out. With 3 jokes and one bad reply, 2 jokes are reported after the third
		 * reply, in the order the replies were handled.
		 */
		public void actionPerformed(NetworkEvent evt) {
			wholeJokes--;
			if (evt != null) {
				try {
					Joke joke = ResponseParser.parseJoke(ResponseParser.getResponseJSONObject(evt), pageID);
					jokesList.add(joke);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (wholeJokes <= 0) {
				jokesGrapperListener.endOfPageFetch(jokesList, clear, pageID, totalJokes, jumpPage);
			}
		}
	}

	private class PageFetchListener implements ActionListener {

		int pageID;

		public PageFetchListener(int pageID) {
			this.pageID = pageID;
		}

		/**
		 * totalJokes is set only after the listing parses, so on a JSON error the empty result
		 * carries the total left by the previous page.
		 */
		public void actionPerformed(NetworkEvent evt) {
			JokeInfo[] jokesInfo;
			try {
				jokesInfo = ResponseParser.parseJokesInfo(ResponseParser.getResponseJSONObject(evt));
				totalJokes = ResponseParser.getResponseJSONObject(evt).getInt("total-jokes");
				getJokes(jokesInfo, pageID);
			} catch (JSONException e) {
				e.printStackTrace();
				jokesGrapperListener.endOfPageFetch(new ArrayList<Joke>(), clear, pageID, totalJokes, jumpPage);
			}
		}
	}
}
