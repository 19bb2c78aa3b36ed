/*
 * Covers SubmitMthalActivity both as started from the main screen's add button and as the receiver
 * of an ACTION_SEND text intent. Outcomes are read from the latest shadow dialog, the activity's
 * finishing flag and server.kept(18), the stored submission fields. The static helpers shared,
 * build and field make the share intent, create and set up the activity, and find its text field.
 */
package com.ixnotor.amthal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.ServerTest;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: submitting a proverb, from the add button and as a share target. */
public class SubmitMthalActivityTest extends ServerTest {
	/**
	 * Serves both as typed input and as the shared EXTRA_TEXT, so both paths are checked against
	 * one value.
	 */
	static final String SAYING = "Knowledge is light.";

	@Test
	public void sendsNothingEmptyNoAnswerAfterCancelElsePostsShowsTheAnswerAndOkCloses() throws Exception {
		AmthalActivity main = MainScreenTest.start();
		main.findViewById(R.id.app_main_screen_add_mathal).performClick();
		// The intent the add button started is fed to a new SubmitMthalActivity, as the system
		// would.
		SubmitMthalActivity submit = build(shadowOf(main).getNextStartedActivity());
		View send = submit.findViewById(R.id.submit_screen_submit_button);
		// With the field empty, a tap on send must leave the latest dialog unchanged.
		Dialog before = ShadowDialog.getLatestDialog();
		send.performClick();
		assertSame(before, ShadowDialog.getLatestDialog());

		field(submit).setText(SAYING);
		Dialog cancelled;
		// ProverbsServer.index is synchronized on the server object, so while this block holds
		// that monitor the request cannot be answered, and the progress dialog is cancelled before
		// any reply.
		synchronized (server) { // the server answers once let go, so the cancel comes first
			send.performClick();
			cancelled = ShadowDialog.getLatestDialog();
			cancelled.cancel();
			idleFor(100);
		}
		// Once the monitor is let go, the reply to the cancelled post can arrive within these 500
		// ms, and it must not open a dialog over the cancelled one.
		idleFor(500);
		assertSame(cancelled, ShadowDialog.getLatestDialog());

		send.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
		AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Thank you, your proverb was received.", shadowOf(answer).getMessage().toString());
		// The cancelled post may also have been kept after the monitor was let go, so the last
		// entry, not the first, is this post.
		List<Map<String, String>> kept = server.kept(18);
		assertEquals(SAYING, kept.get(kept.size() - 1).get("joke_text"));
		// OK on the answer must finish the screen.
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(submit::isFinishing);
	}

	@Test
	public void fillsTextSharedByAnotherAppButRefusesTheAppsOwnShare() throws Exception {
		assertEquals(SAYING, field(build(shared())).getText().toString());

		AmthalActivity main = MainScreenTest.start();
		shadowOf(main).clickMenuItem(R.id.menu_share_app);
		// The app's own share intent, taken out of the chooser, is refused with
		// share_not_available, the field stays empty, and OK finishes the screen.
		SubmitMthalActivity refusing = build(shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.share_not_available), shadowOf(refusal).getMessage().toString());
		assertEquals("", field(refusing).getText().toString());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(refusing::isFinishing);
	}

	@Test
	public void aShareTargetsFailedSendShowsTheErrorDialog() throws Exception {
		// With the server stopped, sending the shared text fails; the error dialog must replace
		// the progress dialog, which is dismissed.
		server.stop();
		SubmitMthalActivity submit = build(shared());
		submit.findViewById(R.id.submit_screen_submit_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		AlertDialog failed = OptionsMenuAndErrorsTest.error(progress);
		assertEquals(submit.getString(R.string.error_connection), shadowOf(failed).getMessage().toString());
		assertFalse(progress.isShowing());
	}

	/**
	 * An ACTION_SEND text/plain intent like one another app would send.
	 */
	static Intent shared() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, SAYING);
	}

	/**
	 * setup takes the activity through create, start and resume, so its views exist on return.
	 */
	static SubmitMthalActivity build(Intent intent) {
		return Robolectric.buildActivity(SubmitMthalActivity.class, intent).setup().get();
	}

	static EditText field(SubmitMthalActivity submit) {
		return submit.findViewById(R.id.submit_screen_edittext);
	}
}
