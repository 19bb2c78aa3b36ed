/*
 * Checks the paging rules behind the main screen by feeding pages straight to the activity's page
 * listener, with pagesAsked recording which pages the app asks for instead of fetching them.
 * Covers fetching near either end, trimming to 300, the counter, empty pages, when the go-to
 * dialog may open and how the background turns.
 */
package com.ixnotor.amthal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Canvas;
import android.view.View;

import com.ixnotor.amthal.R;

import com.ixnotor.amthal.model.Joke;
import com.ixnotor.amthal.util.MyJokesGrapper;
import com.ixnotor.amthal.util.MyJokesGrapperListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import proverbs.server.ProverbsServer;

/** The rules the main screen's jobs rest on. */
public class MainScreenRulesTest extends MainScreenTest {
	@Test
	public void pagesAreFetchedNearEitherEndAndTrimmedPast300() throws Exception {
		AmthalActivity a = start();
		// 300 proverbs are beyond the server's data
		List<Integer> asked = pagesAsked();
		MyJokesGrapperListener pages = a.myJokesGrapperController;
		select(a, 1);
		// Pages 2 to 30 on top of page 1 give 300 proverbs, positions 0 to 299.
		for (int p = 2; p <= 30; p++) {
			pages.endOfPageFetch(page(p), false, p, 1000, -1);
		}
		select(a, 294);
		assertEquals(List.of(), asked);
		// Position 295 is five from the end, the first to ask for page 31; 294 asks for nothing.
		select(a, 295);
		assertEquals(List.of(31), asked);
		Joke selected = (Joke) a.gallery.getSelectedItem();
		// Page 31 would make 310, so page 1 is dropped to keep 300 and the selection follows its
		// proverb: 295 becomes 285, still counter 296.
		pages.endOfPageFetch(page(31), false, 31, 1000, -1);
		pass(50);
		assertEquals(300, a.gallery.getCount());
		assertEquals(2, ((Joke) a.gallery.getItemAtPosition(0)).getPageNumber());
		assertSame(selected, a.gallery.getSelectedItem());
		assertEquals("296/1000", counter(a));

		select(a, 6);
		assertEquals(List.of(31), asked);
		// Positions 0 to 299 now hold pages 2 to 31; near the start the rule mirrors, so 5 asks
		// for page 1 and 6 does not.
		select(a, 5);
		assertEquals(List.of(31, 1), asked);
		selected = (Joke) a.gallery.getSelectedItem();
		pages.endOfPageFetch(page(1), false, 1, 1000, -1);
		pass(50);
		assertEquals(300, a.gallery.getCount());
		// Page 1 goes in front and page 31 is dropped from the end.
		assertEquals(30, ((Joke) a.gallery.getItemAtPosition(299)).getPageNumber());
		assertSame(selected, a.gallery.getSelectedItem());
		assertEquals("page 2 #6", shown(a));
	}

	@Test
	public void theLastLoadedProverbWaitsForTheNextPageAlsoWhenTheGalleryStartsLater() throws Exception {
		AmthalActivity a = start();
		List<Integer> asked = pagesAsked();
		// a go-to to proverb 38 of 100: page 4 alone is loaded, and page 5 is asked for
		((MyJokesGrapperListener) a.myJokesGrapperController).endOfPageFetch(page(4), true, 4, 100, 7);
		// Jump 7 selects index 7 of page 4, proverb 38.
		pass(50);
		assertEquals(List.of(5), asked);
		// Position 9 is the last loaded, 40/100; the progress dialog waits for page 5, which the
		// recorder never delivers.
		select(a, 9);
		assertEquals("40/100", counter(a));
		assertTrue(a.progressDialog.isShowing());
	}

	@Test
	public void theBackgroundTurnsAboutItsOwnCentre() throws Exception {
		AmthalActivity a = start();
		View background = a.findViewById(R.id.app_main_screen_gallery_bg);
		// Window focus starts the turn; the first translate in draw is to the centre, the pivot of
		// the rotation.
		background.onWindowFocusChanged(true);
		pass(1000);
		List<Float> moves = new ArrayList<Float>();
		background.draw(new Canvas() {
			@Override
			public void translate(float dx, float dy) {
				moves.add(dx);
				moves.add(dy);
			}
		});
		assertEquals(List.of(background.getWidth() / 2f, background.getHeight() / 2f), moves.subList(0, 2));
	}

	@Test
	public void theCounterCountsTheTenthOfAPageAsTenAndAddsThePagesBefore() throws Exception {
		AmthalActivity a = start();
		// Position 9 is the tenth of page 1 and reads 10; once page 2 loads, position 14 reads 15.
		select(a, 9);
		assertEquals("10/25", counter(a));
		idleUntil(() -> a.gallery.getCount() == 20);
		select(a, 14);
		assertEquals("15/25", counter(a));
	}

	@Test
	public void anEmptyPageEndsItsFetchAndLeavesNothingToGoTo() throws Exception {
		AmthalActivity a = start();
		a.gotoPage(99, 1, -1); // a region with no proverbs: total 0, no page
		idleUntil(() -> !a.progressDialog.isShowing());
		assertEquals(0, a.gallery.getCount());
		a.imgGoTo.performClick();
		// A zero total opens no go-to dialog; the latest dialog is still the progress dialog.
		assertSame(a.progressDialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noGoToDialogBeforeATotalIsKnown() throws Exception {
		server.stop();
		server = ProverbsServer.start(0); // the app still asks the stopped one: no answer comes
		AmthalActivity a = Robolectric.buildActivity(AmthalActivity.class).setup().get();
		Dialog shown = ShadowDialog.getLatestDialog();
		a.imgGoTo.performClick();
		// No total ever arrived, so the click opened no new dialog.
		assertSame(shown, ShadowDialog.getLatestDialog());
	}
}
