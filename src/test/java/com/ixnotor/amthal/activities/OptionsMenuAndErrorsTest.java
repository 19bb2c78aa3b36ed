/*
 * Drives the main screen's options menu and its network-failure paths under Robolectric, against
 * the in-memory proverbs server held in the server field inherited from ServerTest. Each test
 * clicks views or menu items, then reads the outcome from the latest shadow dialog, the started
 * intents, the toasts, or server.kept(code), which returns copies of the form fields the server
 * stored for that code. Tests that need a failure stop server and later replace it with
 * ProverbsServer.start(0).proxyHere(), which listens on a free port and points the JVM's HTTP
 * proxy at it. The static error helper is shared with SubmitMthalActivityTest.
 */
package com.ixnotor.amthal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.ServerTest;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import proverbs.server.ProverbsServer;

/** Job 11: the main screen's options menu; job 12: network errors. */
public class OptionsMenuAndErrorsTest extends ServerTest {

	@Test
	public void aboutShowsLinkedHtmlShareAppSharesAndFeedbackIsSentOnlyWithABody() throws Exception {
		AmthalActivity main = MainScreenTest.start();
		shadowOf(main).clickMenuItem(R.id.menu_about_us);
		TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_about_us_textView);
		// Only the plain-text start of the about text is compared, and a LinkMovementMethod is
		// what makes its links clickable inside the TextView.
		assertTrue(about.getText().toString().startsWith("Amthal\nProverbs from across the Arab world"));
		assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
		((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class)[0].onClick(about);
		// URLSpan.onClick starts an ACTION_VIEW intent for the span's URL, so the first link's
		// target shows up as the data of the next started activity.
		assertEquals(Uri.parse("https://example.org"), shadowOf(main).getNextStartedActivity().getData());

		shadowOf(main).clickMenuItem(R.id.menu_share_app);
		// Share app goes through a chooser: the share intent itself rides in the chooser's
		// EXTRA_INTENT, and that intent's EXTRA_TEXT must equal the share_app_text string.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.share_app_text),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		shadowOf(main).clickMenuItem(R.id.menu_send_feedback);
		// With every field empty, a tap on send must open no new dialog; the form staying the
		// latest dialog shows that no progress dialog, and so no request, was started.
		Dialog empty = ShadowDialog.getLatestDialog();
		empty.findViewById(R.id.dialog_feedback_send_button).performClick();
		assertSame(empty, ShadowDialog.getLatestDialog());

		// The menu is opened again so that a fresh form is filled; after send a progress dialog is
		// latest, and the reply is whatever dialog replaces it.
		shadowOf(main).clickMenuItem(R.id.menu_send_feedback);
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.dialog_feedback_name_editText)).setText("Huda");
		((EditText) form.findViewById(R.id.dialog_feedback_email_editText)).setText("huda@example.org");
		((EditText) form.findViewById(R.id.dialog_feedback_body_editText)).setText("More from Yemen.");
		form.findViewById(R.id.dialog_feedback_send_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
		assertEquals("Thank you for your feedback.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// kept(21) lists feedback posts in arrival order; the server also refuses blank feedback
		// without keeping it, so entry 0 is this post.
		Map<String, String> kept = server.kept(21).get(0);
		assertEquals(List.of("Huda", "huda@example.org", "More from Yemen."),
				List.of(kept.get("name"), kept.get("email"), kept.get("feedback_text")));
	}

	@Test
	public void aFailedRequestOffersRetryWhichSendsItAgainAndOkWhichGoesOnWithTheRest() throws Exception {
		// The server is stopped before the activity starts, so its first request fails and an
		// error dialog with the connection message appears.
		server.stop();
		AmthalActivity main = Robolectric.buildActivity(AmthalActivity.class).setup().get();
		AlertDialog failed = error(null);
		assertEquals(main.getString(R.string.error), shadowOf(failed).getTitle().toString());
		assertEquals(main.getString(R.string.error_connection), shadowOf(failed).getMessage().toString());
		// Port 0 gives a free port, and proxyHere moves the proxy to it, so the retried request
		// has a live server to reach.
		server = ProverbsServer.start(0).proxyHere();
		// The positive button retries the failed request; the gallery filling with the first page
		// shows the retry succeeded.
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> main.gallery != null && main.gallery.getSelectedItem() != null);
		assertEquals("1/25", main.pageCounterTextView.getText().toString());

		// Two taps on add-to-favourite while the server is down; the test expects one new error
		// dialog, distinct from the earlier one.
		server.stop();
		View add = main.findViewById(R.id.app_main_screen_add_to_favorite_imageView);
		add.performClick();
		add.performClick();
		failed = error(failed);
		server = ProverbsServer.start(0).proxyHere();
		// The negative button goes on without the failed request, and the remaining add reaches
		// the fresh server, whose favourites start empty.
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Added to your favourites.", ShadowToast.getTextOfLatestToast());
		// Waiting 300 ms more and still counting one toast shows that no second add answer was
		// toasted.
		idleFor(300);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aCategoriesReplyWithoutItsListEndsTheProgressAndRefreshAsksAgain() throws Exception {
		// A throwaway loopback server answers every path with a 200 and the two-byte body {}, a
		// reply that carries no categories list; the declared length 2 matches those bytes.
		HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		odd.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		odd.start();
		System.setProperty("http.proxyPort", String.valueOf(odd.getAddress().getPort()));
		AmthalActivity main = Robolectric.buildActivity(AmthalActivity.class).setup().get();
		// The point under test: even with the list missing, the progress dialog must stop showing.
		idleUntil(() -> !main.progressDialog.isShowing());
		odd.stop(0);
		// The shared server becomes the proxy again, so the refresh gets real categories and the
		// first page.
		server.proxyHere();
		main.imgRefresh.performClick();
		MainScreenTest.pass(main.imgRefresh.getAnimation().getDuration());
		idleUntil(() -> main.gallery != null && main.gallery.getSelectedItem() != null);
		assertEquals("1/25", main.pageCounterTextView.getText().toString());
	}

	@Test
	public void errorsMapToTheirMessages() {
		// SubmitMthalActivity serves as the BaseActivity whose exception-to-message mapping is
		// checked.
		BaseActivity screen = Robolectric.buildActivity(SubmitMthalActivity.class).setup().get();
		// UnknownHostException and FileNotFoundException are both IOException subclasses, yet each
		// must get its own message rather than the general connection one; an exception outside
		// IOException gives its own message text.
		assertEquals(screen.getString(R.string.error_cannot_connect), screen.getExceptionSuitableMessage(new UnknownHostException("x")));
		assertEquals(screen.getString(R.string.error_file_not_found), screen.getExceptionSuitableMessage(new FileNotFoundException("x")));
		assertEquals(screen.getString(R.string.error_connection), screen.getExceptionSuitableMessage(new IOException("x")));
		assertEquals("Bad answer", screen.getExceptionSuitableMessage(new IllegalStateException("Bad answer")));
	}

	/** Waits for an error dialog other than the given one. */
	static AlertDialog error(Dialog old) throws InterruptedException {
		// ProgressDialog extends AlertDialog, so it is excluded explicitly; comparing with old
		// skips a dialog already seen, and with null any alert qualifies.
		idleUntil(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
