package com.ixnotor.amthal.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.adapter.FavoriteListAdapter;
import com.ixnotor.amthal.adapter.events.FavoriteActionListener;
import com.ixnotor.amthal.messaging.RequestsFactory;
import com.ixnotor.amthal.model.Joke;
import com.ixnotor.amthal.model.ResponseMessage;
import com.ixnotor.amthal.util.ResponseParser;
import com.pelravex.network.ConnectionRequest;
import com.pelravex.network.NetworkManager;
import com.pelravex.network.events.ActionListener;
import com.pelravex.network.events.NetworkEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavouritesActivity extends BaseActivity {
	/**
	 * Log cat printing TAG
	 */
	private static final String TAG = "MyFavouritesActivity";

	/**
	 * Favorite jokes list to show
	 */
	ArrayList<Joke> favorites;
	/**
	 * View for previous prays
	 */
	ImageView previousImageView;
	/**
	 * View for next page prays
	 */
	ImageView nextImageView;
	/**
	 * Favorite adapter
	 */
	FavoriteListAdapter favoriteListAdapter;

	/**
	 * View prays listview
	 */
	ListView favoriteList;

	TextView noFavoriteTextView;

	/**
	 * View current page no of prays
	 */
	private int currentPageNo = 1;

	/**
	 * View total page in list prays list
	 */
	private int totalPages = 0;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_favourites_screen_layout);
	}

	@Override
	public void initVariables() {
		favorites = new ArrayList<Joke>();
		favoriteListAdapter = new FavoriteListAdapter(this,
				R.layout.view_favorite_item, favorites);

		favoriteListAdapter.setFavoriteActionListener(favoriteActionListener);
	}

	/**
	 * flag to load first time only
	 */
	boolean loaded = false;

	@Override
	public void initStorage() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The network manager is a shared instance, so this screen installs its own error listener
		// every time it starts.
		NetworkManager.getInstance().setErrorListener(errorListener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus can change many times, so the flag limits the automatic load to the first time the
		// window gains focus. Later reloads come from navigation or deletion.
		if (hasFocus && !loaded) {
			showProgressDialog();
			loadFavoriteList(currentPageNo);
			loaded = true;
		}
	}

	@Override
	public void initViews() {

		favoriteList = (ListView) findViewById(R.id.activity_myfavourites_prayers_listview);
		favoriteList.setAdapter(favoriteListAdapter);

		nextImageView = (ImageView) findViewById(R.id.activity_myfavorite_next_imageView);
		nextImageView.setOnClickListener(navigationListener);
		previousImageView = (ImageView) findViewById(R.id.activity_myfavorite_previous_imageView);
		previousImageView.setOnClickListener(navigationListener);

		noFavoriteTextView = (TextView) findViewById(R.id.activity_myfavorite_no_favorite_textView);
	}

	/**
	 * API call for favorite jokes list
	 * 
	 * @param pageNumber
	 *            request page number
	 */
	private void loadFavoriteList(int pageNumber) {
		// The request is built from currentPageNo, so callers set that field before calling this
		// method.
		ConnectionRequest connectionRequest = RequestsFactory.getInstance()
				.createGetFavouritesPrayersRequest(this, currentPageNo);

		connectionRequest.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(NetworkEvent evt) {
				dismissProgressDialog();

				// parse responds
				try {
					JSONObject responseObject = ResponseParser
							.getResponseJSONObject(evt);

					int total = ResponseParser.parseTotalFavorite(responseObject);
					
					// Ten a page, rounded up, and at least one. For example, 25 favourites give
					// 3 pages, so the last page holds 5 items, and 20 give 2.
					totalPages = Math.max(1, (total + 9) / 10);

					// The arrows depend on totalPages, so they are refreshed only after it has
					// been recomputed from this response.
					refreshNavigateControls();
					ArrayList<Joke> pageFavorites = ResponseParser
							.parseFavJokesList(responseObject);

					// The page replaces the previous page's items rather than being appended. An
					// empty or null result leaves the list empty and shows the no-favourites text,
					// which a page with items hides again.
					favorites.clear();
					noFavoriteTextView.setVisibility(View.GONE);
					if (pageFavorites != null && pageFavorites.size() > 0)
						favorites.addAll(pageFavorites);
					else
						noFavoriteTextView.setVisibility(View.VISIBLE);

					favoriteListAdapter.notifyDataSetChanged();

				} catch (Exception ex) {
					Log.e(TAG, "error while parse favourite list", ex);
				}
			}

		});

		NetworkManager.getInstance().addToQueue(connectionRequest);
	}

	/**
	 * Listener for navigate control in favorite joke list
	 */
	private View.OnClickListener navigationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.activity_myfavorite_previous_imageView:
				showProgressDialog();
				currentPageNo--;
				loadFavoriteList(currentPageNo);
				break;
			case R.id.activity_myfavorite_next_imageView:
				showProgressDialog();
				currentPageNo++;
				loadFavoriteList(currentPageNo);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Refresh view navigate control according to current page number
	 */
	private void refreshNavigateControls() {
		if (currentPageNo == 1)
			previousImageView.setVisibility(View.INVISIBLE);
		else
			previousImageView.setVisibility(View.VISIBLE);

		// The next arrow is hidden only when the current page equals the computed page count.
		if (currentPageNo == totalPages)
			nextImageView.setVisibility(View.INVISIBLE);
		else
			nextImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Listener for favorite list item action
	 */
	private FavoriteActionListener favoriteActionListener = new FavoriteActionListener() {

		@Override
		public void actionPerformed(int code, int position) {
			switch (code) {
			// The adapter reports actions as numeric codes: 3 views, 2 deletes and 1 shares the
			// item at the given position.
			case FavoriteActionListener.CODE_TEXT: // view
				showFavPrayerDialog(favoriteListAdapter.getItem(position));
				break;

			case FavoriteActionListener.CODE_DELETE: // delete
				try {
					// Joke ids are held as strings. One that fails to parse is dropped silently
					// and no delete request is sent.
					deleteFavorite(Integer.parseInt(favoriteListAdapter
							.getItem(position).getId()));
				} catch (Exception e) {
				}
				break;
			case FavoriteActionListener.CODE_SHARE: // share
				sharePrays(favoriteListAdapter.getItem(position));
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Show dialog for displaying selected joke.
	 * 
	 * @param prayer
	 *            object appeared on dialog
	 */
	private void showFavPrayerDialog(Joke prayer) {
		Dialog favPrayerDialog = new Dialog(this,
				R.style.Theme_Dialog_NoTitleBar);
		favPrayerDialog.setContentView(R.layout.dialog_fav_prayer);

		TextView tvPrayer = (TextView) favPrayerDialog
				.findViewById(R.id.dialog_fav_prayer_textview);
		tvPrayer.setText(prayer.getJokeText());

		favPrayerDialog.show();
	}

	/**
	 * API call to remove joke from favorite list.
	 * 
	 * @param id
	 *            joke id required to delete from favorite list
	 */
	private void deleteFavorite(int id) {

		ArrayList<Integer> favoriteToDelete = new ArrayList<Integer>();

		favoriteToDelete.add(id);

		// send delete request to the server.
		if (favoriteToDelete.size() > 0) {
			try {

				JSONObject jsonObject = new JSONObject();
				JSONArray array = new JSONArray(favoriteToDelete);

				// The request body has the form {"values":[id]}, with a single id here.
				jsonObject.put("values", array);

				System.err.println(jsonObject.toString());

				ConnectionRequest deleteRequest = RequestsFactory.getInstance()
						.createDeleteFavoriteRequest(this, jsonObject);

				deleteRequest.setActionListener(new ActionListener() {

					@Override
					public void actionPerformed(NetworkEvent evt) {
						// Every dialog is closed when the reply arrives. A progress dialog is
						// shown again only when a reload follows.
						dismissAllDialogs();

						try {

							JSONObject parent = ResponseParser
									.getResponseJSONObject(evt);

							ResponseMessage responseMessage = ResponseParser
									.parseResponseMessageResponse(parent);

							if (responseMessage.isStatus()) {
								showProgressDialog();
								// check if we need to go back to previous page
								if (favoriteListAdapter.getCount() <= 1) {
									if (currentPageNo > 1)
										currentPageNo--;
									loadFavoriteList(currentPageNo);
								} else {
									loadFavoriteList(currentPageNo);
								}

							} else {
								Toast.makeText(MyFavouritesActivity.this,
										responseMessage.getMessage(),
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							dismissAllDialogs();
						}
					}
				});

				NetworkManager.getInstance().addToQueue(deleteRequest);

			} catch (JSONException e) {
				e.printStackTrace();
				dismissAllDialogs();
			}

		}
	}

	/**
	 * Method to share text intent using joke text as message
	 * 
	 * @param joke
	 *            object to share
	 */
	private void sharePrays(Joke joke) {
		String txtJoke = joke.getJokeText();

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.app_name));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txtJoke);
		// SubmitMthalActivity reads this extra to recognise text shared from this app. It then
		// shows a dialog instead of prefilling the text.
		sharingIntent.putExtra("fromAmthal", 1);
		startActivity(Intent.createChooser(sharingIntent,
				getString(R.string.share_joke_using)));
	}
}
