package com.ixnotor.amthal.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.ServerTest;
import com.ixnotor.amthal.model.Joke;
import com.ixnotor.amthal.util.MyJokesGrapper;
import com.ixnotor.amthal.util.MyJokesGrapperListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The main screen as the launcher starts it, against the server's replacement. */
public abstract class MainScreenTest extends ServerTest {
	static AmthalActivity start() throws InterruptedException {
		AmthalActivity a = Robolectric.buildActivity(AmthalActivity.class).setup().get();
		idleUntil(() -> a.gallery != null && a.gallery.getSelectedItem() != null);
		return a;
	}

	/** Runs the main looper's clock on, so animations and delayed messages run. */
	static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Taps the view and lets what it starts run, as the slides take 300 ms. */
	static void tap(View view) {
		view.performClick();
		pass(400);
	}

	static void select(AmthalActivity a, int position) {
		a.gallery.setSelection(position);
		pass(50);
	}

	static String counter(AmthalActivity a) {
		return a.pageCounterTextView.getText().toString();
	}

	/** The text of the proverb the gallery shows selected. */
	static String shown(AmthalActivity a) {
		return ((TextView) a.gallery.getSelectedView().findViewById(R.id.textview_gallery_item)).getText().toString();
	}

	/** From now on pages asked for are noted in the list returned, not fetched. */
	static List<Integer> pagesAsked() throws Exception {
		List<Integer> asked = new ArrayList<Integer>();
		Field grapper = MyJokesGrapper.class.getDeclaredField("jokesGrapperInstance");
		grapper.setAccessible(true);
		grapper.set(null, new MyJokesGrapper() {
			@Override
			public void fetchPage(int category, int page, MyJokesGrapperListener l, boolean clear, int jump) {
				asked.add(page);
			}
		});
		return asked;
	}

	/** Ten proverbs of a page the server does not have. */
	static ArrayList<Joke> page(int number) {
		ArrayList<Joke> list = new ArrayList<Joke>();
		for (int i = 1; i <= 10; i++) {
			Joke joke = new Joke(String.valueOf(1000 * number + i), null);
			joke.setJokeText("page " + number + " #" + i);
			joke.setPageNumber(number);
			list.add(joke);
		}
		return list;
	}

	/** A value of the view's translate animation, such as mFromXValue (-1 for -100%). */
	static float slide(View view, String field) throws Exception {
		Field f = TranslateAnimation.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getFloat(view.getAnimation());
	}
}
