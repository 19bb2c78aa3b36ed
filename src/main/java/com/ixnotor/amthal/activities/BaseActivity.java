/*
 * Base class for the app's screens: onCreate starts the shared NetworkManager and then runs the
 * subclass hooks and screen-metrics setup in a fixed order. One displayed dialog is tracked in
 * currentDialog, so progress, about and error dialogs replace or clear one another. String
 * key/value pairs are kept in one private SharedPreferences file. The errorListener field turns
 * network failures into dialogs on the UI thread, with buttons that call NetworkManager retry or
 * continueRequests.
 */
package com.ixnotor.amthal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.ixnotor.amthal.R;
import com.ixnotor.amthal.util.Util;
import com.pelravex.network.NetworkManager;
import com.pelravex.network.events.ActionListener;
import com.pelravex.network.events.NetworkEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;

public abstract class BaseActivity extends Activity{
	
	public static final String SHARED_PREFERENCES_AD3EYAH="SHARED_PREFERENCES_AD3EYAH";
	public static final String SHARED_PREFERENCES_USER_CODE="SHARED_PREFERENCES_USER_CODE";
	public static final String SHARED_PREFERENCES_USER_INFO="SHARED_PREFERENCES_USER_INFO";
	
	public static final int DIALOG_SHARE_NOT_AVAILABLE = 2;
	
	ProgressDialog progressDialog;
	Dialog currentDialog = null;
	
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);
		 NetworkManager.getInstance().start();
		 onActivityCreate(savedInstanceState);
		 
		 // initGlobal runs after onActivityCreate, so Util metrics are not yet set during that
		 // hook but are set before initVariables, initStorage and initViews.
		 initGlobal();
		 initVariables();
		 initStorage();
		 initViews();
	 }
	
	
	private void initGlobal()
	{
		// Init the metrics to get the screen size 
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills the metrics from the default display and stores them in the shared Util instance
		// for later screen-size lookups.
		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		
		Util.getInstance().setMetrics(metrics);
		
	}

	public abstract void onActivityCreate(Bundle savedInstanceState);
	public abstract void initVariables();
	public abstract void initViews();
	public abstract void initStorage();

	/**
	 * Returns null when the key has never been saved, so callers must check for null.
	 */
	public String readStorage(String key)
	{
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_AD3EYAH,MODE_PRIVATE);
		return sp.getString(key, null);
	}
	
	/**
	 * callback fired to display progress dialog
	 */
	public void showProgressDialog() {
		showProgressDialog(true, R.string.loading);
	}

	/**
	 * call back fired to dismiss progress dialog
	 */

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * callback fired to display progress dialog
	 * 
	 * @param cancelable
	 *            set to true if the dialog is cancelable
	 * @param messageContent
	 *            the message to be displayed in the dialog showen
	 */
	public void showProgressDialog(boolean cancelable, int messageContent) {
		// Any tracked dialog (progress, about or error) is dismissed first, so only one is tracked
		// at a time. The ProgressDialog itself is created once and reused; only its message and
		// cancelable flag change between calls.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setTitle(null);

		progressDialog.setMessage(getResources().getString(messageContent));
		progressDialog.setCancelable(cancelable);
		// The dialog is shown and recorded as currentDialog only while the activity is not
		// finishing.
		if (!isFinishing()) {
			progressDialog.show();
			currentDialog = progressDialog;
		}
	}

	/**
	 * The reference is cleared even when nothing was dismissed, so a later showProgressDialog does
	 * not dismiss a stale dialog.
	 */
	public void dismissAllDialogs() {
		if (currentDialog != null && currentDialog.isShowing() && !isFinishing()) {
			currentDialog.dismiss();
		}
		currentDialog = null;

	}
	
	/**
	 * Only DIALOG_SHARE_NOT_AVAILABLE is built here, and its OK button finishes the activity; any
	 * other id goes to the framework default. While the activity is finishing, null is returned
	 * and no dialog is created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		if (isFinishing())
		{
			return null;
		}
		Dialog dialog = null;
		switch (id) 
		{
		case DIALOG_SHARE_NOT_AVAILABLE:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.error).setMessage(
			R.string.share_not_available).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).create();
					
			break;
		
		default:
			
			dialog = super.onCreateDialog(id);
			
			break;
		}
		return dialog;
	}
	
	/**
	 * The remove and put share one editor, and commit writes synchronously. Any exception is
	 * printed rather than rethrown, so the caller is not told when a save fails.
	 */
	public void saveToStorage(String key,String value)
	{
		try
		{
			SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_AD3EYAH,MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(key);
			editor.putString(key, value);
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void showAboutUs() {
		// custom dialog
		Dialog aboutusDialog = new Dialog(this,R.style.Theme_NoTitleBar);
		aboutusDialog.setContentView(R.layout.dialog_about_us);
		currentDialog = aboutusDialog;
		TextView aboutusTextView = (TextView) aboutusDialog.findViewById(R.id.dialog_about_us_textView);
		
		aboutusTextView.setMovementMethod(LinkMovementMethod.getInstance());
		aboutusTextView.setText(Html.fromHtml(getResources().getString(R.string.about_html)));

		aboutusDialog.show();
	}

	public void shareApp() {
		
		// Opens a chooser for sending plain text, with the app name as subject and the
		// fromAmthal=1 extra carried on the intent.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_app_text));
		shareIntent.putExtra("fromAmthal", 1);
		startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_using)));
	}
	
	/**
	 * maps an exception to a user readable message
	 */
	public String getExceptionSuitableMessage(Exception e) {
		// Order matters: UnknownHostException and FileNotFoundException are IOException
		// subclasses, so they are tested before the general IOException. Anything else falls back
		// to getMessage, which can be null.
		return (e instanceof UnknownHostException) ? getString(R.string.error_cannot_connect)
				: (e instanceof FileNotFoundException) ? getString(R.string.error_file_not_found) : (e instanceof IOException) ? getString(R.string.error_connection)
						: e.getMessage();
	}
	
	/**
	 * global network error listener, for any network related error
	 */
	public ActionListener errorListener = new ActionListener() {

		@Override
		public void actionPerformed(final NetworkEvent event) {
			final Exception e = event.getError();
			Log.e("network", "error", e);
			if(!isFinishing()){
				// Dialogs are built inside runOnUiThread, so they are created on the main thread
				// whatever thread calls the listener.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissAllDialogs();
						// IO errors get a non-cancelable dialog whose Retry resubmits the failed
						// request and whose OK calls continueRequests. Other errors show the
						// exception's toString with a plain OK button.
						if (event.getError() instanceof IOException) {
							Dialog d = new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.error).setMessage(
									getExceptionSuitableMessage(event.getError())).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									NetworkManager.getInstance().retry(event.getConnectionRequest());

								}
							}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									NetworkManager.getInstance().continueRequests();
								}
							}).setCancelable(false).create();
							currentDialog = d;
							d.show();
						} else {
							Dialog d = new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.error).setMessage(event.getError().toString()).setPositiveButton(R.string.ok,
									null).setCancelable(false).create();
							currentDialog = d;
							d.show();
						}
						
					}
				});
			}
			

		}
	};
}
