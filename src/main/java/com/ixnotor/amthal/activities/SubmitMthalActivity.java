/*
 * Sends a piece of text to the server for submission. When another app shares text to this screen,
 * that text fills the input. If the intent carries a positive "fromAmthal" extra, as the
 * favourites screen's share does with 1, a not-available dialog is shown instead. The send button
 * queues a request behind a cancelable progress dialog. The reply is shown in an alert whose OK
 * closes the screen, and a failed parse shows an error alert.
 */
package com.ixnotor.amthal.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.messaging.RequestsFactory;
import com.ixnotor.amthal.model.ResponseMessage;
import com.ixnotor.amthal.util.ResponseParser;
import com.pelravex.network.ConnectionRequest;
import com.pelravex.network.NetworkManager;
import com.pelravex.network.events.ActionListener;
import com.pelravex.network.events.NetworkEvent;

import org.json.JSONObject;

public class SubmitMthalActivity extends BaseActivity {
	/**
	 * Button used to submit text to server
	 */
	Button sendButton;
	/**
	 * Text input
	 */
	EditText textToShare;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_submit_pray_screen_layout);
		// Looked up here, not in initViews, so the shared text below can be written into it.
		textToShare = (EditText) findViewById(R.id.submit_screen_edittext);

		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			// A missing key reads as 0, so ordinary share intents fall through to the text
			// prefill.
			int fromJokes = bundle.getInt("fromAmthal", 0);
			if (fromJokes > 0) {
				showDialog(DIALOG_SHARE_NOT_AVAILABLE);
			} else {
				String text = bundle.getString(Intent.EXTRA_TEXT);
				// Null or empty shared text leaves the field as it is.
				if (text != null && text.length() > 0)
					textToShare.setText(text);
			}

		}

	}

	@Override
	public void initVariables() {

	}

	@Override
	public void initStorage() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Errors of this screen's requests show here, also when it is started as a share target.
		NetworkManager.getInstance().setErrorListener(errorListener);
	}

	@Override
	public void initViews() {
		sendButton = (Button) findViewById(R.id.submit_screen_submit_button);
		sendButton.setOnClickListener(sendListener);
	}

	/**
	 * Listener for send button, to send message to back end
	 */
	View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty field sends nothing and gives no feedback.
			if (textToShare != null && textToShare.length() > 0) {

				final ConnectionRequest submitTextJokeRequest = RequestsFactory
						.getInstance().createSubmitTextJokeRequest(
								getApplicationContext(),
								textToShare.getText().toString());
				final ProgressDialog progressDialog = ProgressDialog.show(
						SubmitMthalActivity.this, null,
						getResources().getString(R.string.sending));

				progressDialog.setCancelable(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the progress dialog kills the queued request.
						submitTextJokeRequest.kill();
					}
				});

				currentDialog = progressDialog;

				submitTextJokeRequest.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(NetworkEvent evt) {
						// Dismissed first so the progress dialog never stays above either result
						// dialog.
						progressDialog.dismiss();

						try {
							JSONObject response = ResponseParser
									.getResponseJSONObject(evt);

							ResponseMessage responseMessage = ResponseParser
									.parseSubmitJokeFileResponse(response);

							AlertDialog.Builder builder = new AlertDialog.Builder(
									SubmitMthalActivity.this);
							AlertDialog alert = builder
									.setTitle(getString(R.string.done))
									.setMessage(responseMessage.getMessage())
									.setPositiveButton(
											getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The response status is not checked here: the
													// server's message appears under the done title, and
													// OK finishes the screen either way.
													SubmitMthalActivity.this
															.finish();
												}
											}).create();

							alert.show();

						} catch (Exception e) {
							// Any parsing exception ends here; OK only closes this alert, so the
							// typed text stays for another try.
							dismissAllDialogs();
							new AlertDialog.Builder(SubmitMthalActivity.this)
									.setTitle(R.string.error)
									.setMessage(getExceptionSuitableMessage(e))
									.setPositiveButton(R.string.ok, null)
									.create().show();
						}

					}
				});

				NetworkManager.getInstance().addToQueue(submitTextJokeRequest);
			}
		}
	};
}
