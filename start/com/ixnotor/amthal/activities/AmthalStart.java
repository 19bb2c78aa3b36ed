// The app's start here: the server's replacement on loopback, then the manifest's launcher
// activity under Robolectric (the app's host here); prints what the main screen shows once the
// first page has arrived. Run with: mvn -Pstart test
package com.ixnotor.amthal.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import proverbs.server.ProverbsServer;

/**
 * The Robolectric runner supplies the app's manifest, resources and main looper that the launch
 * below needs.
 */
@RunWith(RobolectricTestRunner.class)
public class AmthalStart {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and proxyHere sends the app's plain HTTP there.
		ProverbsServer server = ProverbsServer.start(0).proxyHere();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving MAIN with LAUNCHER inside the app's own package finds the launcher activity
		// the manifest declares, rather than a fixed class.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// The cast assumes the launcher is the main screen; any other activity throws
		// ClassCastException here.
		AmthalActivity main = (AmthalActivity) activity;
		// Runs the main looper every 50 ms until the gallery has a selected item, for at most 20
		// seconds.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& (main.gallery == null || main.gallery.getSelectedItem() == null); Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewGroup panel = (ViewGroup) main.findViewById(com.ixnotor.amthal.R.id.app_main_screen_categories_layout_holder);
		System.out.println("Amthal, " + launcher.activityInfo.name);
		System.out.println("category buttons: " + panel.getChildCount());
		// categories may still be null, so the loop checks it before each read.
		for (int i = 0; main.categories != null && i < main.categories.length; i++) {
			System.out.println("  " + main.categories[i]);
		}
		System.out.println("proverb: " + main.gallery.getSelectedItem());
		System.out.println("counter: " + main.pageCounterTextView.getText());
		server.stop();
	}
}
