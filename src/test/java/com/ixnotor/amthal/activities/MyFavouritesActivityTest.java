/*
 * Makes favourites through the app's own add requests, then opens the favourites screen with the
 * intent the main screen's button started, and works its rows and page arrows. A page holds ten
 * favourites; rows waits until the list has a count and has finished layout before rows are read.
 */
package com.ixnotor.amthal.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.ServerTest;
import com.ixnotor.amthal.messaging.RequestsFactory;
import com.pelravex.network.ConnectionRequest;
import com.pelravex.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: my favourites, from the main screen's favourites button; and its pages. */
public class MyFavouritesActivityTest extends ServerTest {
	/**
	 * Proverb 1, the first favourite in every test here.
	 */
	static final String FIRST = "The neighbour before the house.";
	MyFavouritesActivity screen;
	ListView list;

	@Test
	public void listsOpensSharesAndRemovesAFavourite() throws Exception {
		open(1);
		assertEquals(FIRST, text(row(0, R.id.view_favorite_body_textView)));
		row(0, R.id.view_favorite_body_textView).performClick();
		// Tapping the text opens a dialog with the whole proverb.
		assertEquals(FIRST, text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fav_prayer_textview)));

		row(0, R.id.view_favorite_share_imageView).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(FIRST, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Removing the only favourite empties the list and shows the no-favourites text once the
		// server answers.
		row(0, R.id.view_favorite_remove_imageView).performClick();
		View none = screen.findViewById(R.id.activity_myfavorite_no_favorite_textView);
		idleUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(0, list.getCount());
	}

	@Test
	public void elevenMakeTwoPagesAndRemovingPageTwosOnlyOneStepsBackToOnePageOfTen() throws Exception {
		open(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		// Eleven favourites make page one of ten, with only the next arrow showing.
		arrows(View.INVISIBLE, View.VISIBLE);

		screen.findViewById(R.id.activity_myfavorite_next_imageView).performClick();
		rows(1);
		// Page two holds the eleventh alone, proverb 11.
		assertEquals("The flood begins with a drop.", text(row(0, R.id.view_favorite_body_textView)));
		arrows(View.VISIBLE, View.INVISIBLE);

		// Removing it leaves page two empty, so the screen steps back to page one, and with ten
		// favourites left no arrow shows.
		row(0, R.id.view_favorite_remove_imageView).performClick();
		rows(10);
		assertEquals(FIRST, text(row(0, R.id.view_favorite_body_textView)));
		arrows(View.INVISIBLE, View.INVISIBLE);
	}

	@Test
	public void thePageFoundEmptyShowsTheNoFavouritesTextAndAPageWithItemsHidesIt() throws Exception {
		open(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		// page two's only favourite is removed elsewhere
		boolean[] removed = { false };
		// Deleting favourite 11 through the request factory, not the screen, leaves the screen
		// still showing page one with its next arrow.
		ConnectionRequest remove = RequestsFactory.getInstance().createDeleteFavoriteRequest(screen,
				new JSONObject().put("values", new JSONArray().put(11)));
		remove.setActionListener(e -> removed[0] = true);
		NetworkManager.getInstance().addToQueue(remove);
		idleUntil(() -> removed[0]);
		View none = screen.findViewById(R.id.activity_myfavorite_no_favorite_textView);
		// Next then loads an empty page, which shows the no-favourites text.
		screen.findViewById(R.id.activity_myfavorite_next_imageView).performClick();
		idleUntil(() -> none.getVisibility() == View.VISIBLE);
		// Going back to a page with items hides it again.
		screen.findViewById(R.id.activity_myfavorite_previous_imageView).performClick();
		rows(10);
		assertEquals(View.GONE, none.getVisibility());
	}

	/** Launches the app, makes the given proverbs favourites and opens the favourites button's screen. */
	void open(int... ids) throws Exception {
		AmthalActivity main = MainScreenTest.start();
		// A one-element array, as the lambda can only capture effectively final variables.
		int[] added = { 0 };
		for (int id : ids) {
			ConnectionRequest add = RequestsFactory.getInstance().createAddToFavoriteRequest(main, "" + id);
			add.setActionListener(e -> added[0]++);
			NetworkManager.getInstance().addToQueue(add);
		}
		// Every add must be answered before the screen opens, or it could list fewer.
		idleUntil(() -> added[0] == ids.length);
		main.findViewById(R.id.app_main_screen_favorite).performClick();
		// Built from the intent the favourites button started, so the test also checks where the
		// button leads.
		screen = Robolectric.buildActivity(MyFavouritesActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().windowFocusChanged(true).get();
		list = screen.findViewById(R.id.activity_myfavourites_prayers_listview);
		// The first page shows at most ten rows.
		rows(Math.min(10, ids.length));
	}

	void rows(int count) throws InterruptedException {
		// Waiting for layout to finish too makes getChildAt return the new rows.
		idleUntil(() -> list.getCount() == count && !list.isLayoutRequested());
	}

	View row(int i, int id) {
		return list.getChildAt(i).findViewById(id);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	void arrows(int previous, int next) {
		assertEquals(previous, screen.findViewById(R.id.activity_myfavorite_previous_imageView).getVisibility());
		assertEquals(next, screen.findViewById(R.id.activity_myfavorite_next_imageView).getVisibility());
	}
}
