/*
 * Drives the main screen through its controls against the test server and checks what the user
 * sees: the counter, the proverb text, pictures, animations, dialogs, toasts and stored
 * preferences. Each test begins with start, which waits until the first page is selected; tap and
 * pass advance the main looper's clock so slides and flips finish.
 */
package com.ixnotor.amthal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.animation.Flip3dAnimation;
import com.ixnotor.amthal.messaging.RequestsFactory;
import com.ixnotor.amthal.model.Joke;
import com.ixnotor.amthal.util.MyJokesGrapperListener;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import proverbs.server.ProverbsServer;

/** Jobs 1 to 8, 13 and 14 of JOBS.md, each from its control on the main screen. */
public class AmthalActivityTest extends MainScreenTest {
	@Test
	public void startShowsTheCategoriesAndPageOneAndKeepsTheUserCode() throws Exception {
		AmthalActivity a = start();
		ViewGroup panel = a.findViewById(R.id.app_main_screen_categories_layout_holder);
		// The categories panel holds seven children once the categories have loaded.
		assertEquals(7, panel.getChildCount());
		// The counter reads position over total: proverb 1 of 25.
		assertEquals("1/25", counter(a));
		assertEquals("The neighbour before the house.", shown(a));
		SharedPreferences storage = a.getSharedPreferences("SHARED_PREFERENCES_AD3EYAH", 0);
		String code = storage.getString("SHARED_PREFERENCES_USER_INFO", null);
		assertNotNull(code);
		// a restart reads the code back and sends it, so the server hands out no new one
		RequestsFactory.getInstance().user_info = null;
		// With the in-memory code cleared, the second start can only get it from storage.
		start();
		assertEquals(code, storage.getString("SHARED_PREFERENCES_USER_INFO", null));
		assertEquals(code, RequestsFactory.getInstance().user_info);
	}

	@Test
	public void arrowsAndFlingMoveOneProverbAndTheEndFetchesTheNextPage() throws Exception {
		AmthalActivity a = start();
		ImageView next = a.arrow_gallery_next;
		next.performClick();
		Animation flip = next.getAnimation();
		// 1 is +100% of the view's width, so the next proverb comes in from the right; the fling
		// below gives -1, from the left.
		assertEquals(1f, slide(a.gallery.getSelectedView(), "mFromXValue"), 0);
		// 400 ms outlasts the 300 ms first half of the flip, so by now the swap has run and the
		// arrow carries its second animation.
		pass(400);
		assertEquals("2/25", counter(a));
		assertEquals("The companion before the road.", shown(a));
		// the arrow's flip: a 300 ms half turn, then the 500 ms turn back
		assertTrue(flip instanceof Flip3dAnimation && next.getAnimation() instanceof Flip3dAnimation);
		assertEquals(300, flip.getDuration());
		assertEquals(500, next.getAnimation().getDuration());
		// A positive x velocity moves back one proverb.
		a.gallery.onFling(null, null, 800, 0);
		assertEquals(-1f, slide(a.gallery.getSelectedView(), "mFromXValue"), 0);
		pass(400);
		assertEquals("1/25", counter(a));
		// Five taps reach position 5, five from the end of the ten loaded, which fetches page two
		// and makes 20.
		for (int i = 0; i < 5; i++) {
			tap(next);
		}
		idleUntil(() -> a.gallery.getCount() == 20);
		assertEquals("6/25", counter(a));
		assertEquals("A bird in the hand is worth ten on the tree.", shown(a));
	}

	@Test
	public void aPictureProverbShowsItsPictureAlsoFromTheCache() throws Exception {
		AmthalActivity a = start();
		tap(a.arrow_gallery_next);
		tap(a.arrow_gallery_next);
		assertEquals("3/25", counter(a));
		idleUntil(() -> picture(a).getWidth() == 64); // palm.png; the placeholder is 48 wide
		Bitmap first = picture(a);
		// With the old server stopped, the picture seen after moving away and back can only come
		// from the cache.
		server.stop();
		server = ProverbsServer.start(0); // the app still asks the stopped one
		tap(a.arrow_gallery_next);
		tap(a.arrow_gallery_previous);
		idleUntil(() -> picture(a) != first && picture(a).getWidth() == 64);
		assertSame(a.progressDialog, ShadowDialog.getLatestDialog()); // no error dialog
	}

	/**
	 * The bitmap on the selected item's image view; the cast expects a BitmapDrawable there.
	 */
	static Bitmap picture(AmthalActivity a) {
		ImageView view = a.gallery.getSelectedView().findViewById(R.id.imageview_gallery_item);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	@Config(qualifiers = "+land")
	public void categoriesPanelSlidesScrollsClosesAndLoadsACategory() throws Exception {
		AmthalActivity a = start();
		View holder = a.categoriesHolder;
		// Opening shows the panel and hides the menu button in its place.
		a.btnMainMenu.performClick();
		assertEquals(View.VISIBLE, holder.getVisibility());
		assertEquals(View.INVISIBLE, a.btnMainMenu.getVisibility());
		pass(400);
		// Seven steps down and seven up bring the scroll back exactly to the top.
		for (int i = 0; i < 7; i++) {
			a.btnArrowCategoryDown.performClick();
			pass(300);
		}
		assertTrue(a.categoriesScrollView.getScrollY() > 0);
		for (int i = 0; i < 7; i++) {
			a.btnArrowCategoryUp.performClick();
			pass(300);
		}
		assertEquals(0, a.categoriesScrollView.getScrollY());
		// Back closes the open panel instead of finishing the activity.
		a.onBackPressed();
		pass(400);
		assertEquals(View.GONE, holder.getVisibility());
		assertEquals(View.VISIBLE, a.btnMainMenu.getVisibility());
		assertFalse(a.isFinishing());
		tap(a.btnMainMenu);
		// A touch at x 60 leaves the panel open; the one at x 400 closes it.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 100, 0));
		pass(400);
		assertEquals(View.VISIBLE, holder.getVisibility());
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
		pass(400);
		assertEquals(View.GONE, holder.getVisibility());
		tap(a.btnMainMenu);
		// The second category closes the panel and loads its four proverbs.
		tap(a.btnCats[1]);
		assertEquals(View.GONE, holder.getVisibility());
		idleUntil(() -> counter(a).equals("1/4"));
		assertEquals("Every knot has someone to untie it.", shown(a));
	}

	@Test
	public void refreshSpinsThenReloadsThePageAtTheSamePosition() throws Exception {
		AmthalActivity a = start();
		tap(a.arrow_gallery_next);
		Object before = a.gallery.getSelectedItem();
		a.imgRefresh.performClick();
		Animation spin = a.imgRefresh.getAnimation();
		assertTrue(spin instanceof RotateAnimation);
		// A click while spinning keeps the running animation instead of starting a new one.
		a.imgRefresh.performClick();
		assertSame(spin, a.imgRefresh.getAnimation());
		pass(spin.getDuration());
		// The reload brings new item objects, so the selected item changes identity while counter
		// and text stay on proverb 2.
		idleUntil(() -> a.gallery.getSelectedItem() != before);
		assertEquals("2/25", counter(a));
		assertEquals("The companion before the road.", shown(a));
	}

	@Test
	public void goToOpensOnTheShownProverbAndOkSelectsTheChosenOne() throws Exception {
		AmthalActivity a = start();
		a.imgGoTo.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WheelView wheel = dialog.findViewById(R.id.wheelview_goto);
		// One wheel entry per proverb of the total, starting on the shown one.
		assertEquals(25, wheel.getDisplayedValues().length);
		assertEquals("1", wheel.getDisplayedValues()[wheel.getCurrentItem()]);
		// 11 is first on its page, at the gallery position selected now
		wheel.setCurrentItem(10);
		dialog.findViewById(R.id.dialog_goto_ok_button).performClick();
		assertFalse(dialog.isShowing());
		// reopened while its page loads, the wheel stands on the proverb chosen
		ShadowDialog.getLatestDialog().cancel();
		a.imgGoTo.performClick();
		assertEquals(10, ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheelview_goto)).getCurrentItem());
		ShadowDialog.getLatestDialog().dismiss();
		// Proverb 11 is the first of page two, so 11/25 shows once that page arrives.
		idleUntil(() -> counter(a).equals("11/25"));
		assertEquals("The flood begins with a drop.", shown(a));
		a.imgGoTo.performClick();
		// Afterwards the wheel opens on the proverb now shown.
		assertEquals(10, ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheelview_goto)).getCurrentItem());
	}

	@Test
	public void shareSendsTheSelectedProverbThroughAChooser() throws Exception {
		AmthalActivity a = start();
		tap(a.arrow_gallery_next);
		a.imgShare.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The share goes through a chooser wrapping a SEND intent, with the proverb as text and
		// the app name as subject.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("The companion before the road.", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Amthal", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void addToFavouritesToastsTheServersMessage() throws Exception {
		AmthalActivity a = start();
		a.imgAddToFavorite.performClick();
		idleUntil(() -> "Added to your favourites.".equals(ShadowToast.getTextOfLatestToast()));
		// The same proverb again gets the server's refusal; a different one is added.
		a.imgAddToFavorite.performClick();
		idleUntil(() -> "This proverb is already in your favourites.".equals(ShadowToast.getTextOfLatestToast()));
		tap(a.arrow_gallery_next);
		a.imgAddToFavorite.performClick();
		idleUntil(() -> "Added to your favourites.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void adsSlideDownAndUpOnTheirTimers() throws Exception {
		AmthalActivity a = start();
		View ads = a.findViewById(R.id.app_main_screen_ads_linearLayout);
		// Offsets count from the first slide down: still down at 29.5 s, up by 30.5 s, still up at
		// 39.5 s, down again by 40.5 s, so they show for 30 s and hide for 10 s.
		long down = ads.getAnimation().getStartTime();
		float[] seen = new float[5];
		long[] at = { 0, 29500, 30500, 39500, 40500 };
		for (int i = 0; i < at.length; i++) {
			// Runs the clock to each offset, or not at all when it is already past.
			pass(Math.max(0, down + at[i] - SystemClock.uptimeMillis()));
			seen[i] = slide(ads, "mToYValue");
		}
		// 0: slid down into view; -1: slid up out of it
		assertEquals("[0.0, 0.0, -1.0, -1.0, 0.0]", java.util.Arrays.toString(seen));
	}

	@Test
	public void lowMemoryKeepsThePagesAroundTheSelection() throws Exception {
		AmthalActivity a = start();
		MyJokesGrapperListener pages = a.myJokesGrapperController;
		select(a, 1);
		for (int p = 2; p <= 5; p++) {
			// Pages 2 to 5 go straight to the listener with total 50, as if fetched, giving 50
			// proverbs.
			pages.endOfPageFetch(page(p), false, p, 50, -1);
		}
		select(a, 23);
		Joke selected = (Joke) a.gallery.getSelectedItem();
		// Low memory keeps the selected proverb's page 3 and one page each side: 30 proverbs.
		a.onLowMemory();
		pass(50);
		assertEquals(30, a.gallery.getCount());
		assertSame(selected, a.gallery.getSelectedItem());
		// Position 23 was page 3's fourth proverb; with page 1 dropped it sits at index 13 but
		// still counts as 24/50.
		assertEquals("page 3 #4", shown(a));
		assertEquals(2, ((Joke) a.gallery.getItemAtPosition(0)).getPageNumber());
		assertEquals(4, ((Joke) a.gallery.getItemAtPosition(29)).getPageNumber());
		assertEquals("24/50", counter(a));
	}
}
