package com.ixnotor.amthal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;

import com.ixnotor.amthal.messaging.RequestsFactory;
import com.ixnotor.amthal.util.MyJokesGrapper;
import com.ixnotor.amthal.util.Util;
import com.pelravex.network.NetworkManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import proverbs.server.ProverbsServer;

/**
 * Runs each test against a fresh server replacement, with the app's singletons as a new start has
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected ProverbsServer server;

	@Before
	public void startServer() throws Exception {
		for (Class<?> singleton : new Class<?>[] { NetworkManager.class, RequestsFactory.class, MyJokesGrapper.class }) {
			for (java.lang.reflect.Field field : singleton.getDeclaredFields()) {
				if (field.getType() == singleton) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		if (Util.getInstance().getMetrics() == null) {
			Util.getInstance().setMetrics(new DisplayMetrics());
		}
		server = ProverbsServer.start(0).proxyHere();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Runs the main looper for a while, for checks that something does not happen. */
	public static void idleFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
