/*
 * Tests the NetworkManager queue against the in-memory server: requests run one at a time in queue
 * order, listeners run on the main looper thread, and failures reach the error listener. After an
 * IOException the queue holds until retry or continueRequests, while a ClassCastException or a
 * killed request does not hold it. setUp starts the singleton manager and collects errors, and
 * request() builds, listens to and queues a ConnectionRequest in one step, recording its name when
 * answered.
 */
package com.pelravex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ixnotor.amthal.ServerTest;
import com.ixnotor.amthal.messaging.RequestsFactory;
import com.ixnotor.amthal.util.ResponseParser;
import com.pelravex.network.events.ActionListener;
import com.pelravex.network.events.NetworkEvent;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class NetworkManagerTest extends ServerTest {
	/**
	 * Joke URLs end in a proverb id; the server answers an id it lacks with 404, which
	 * HttpURLConnection reports as FileNotFoundException.
	 */
	static final String JOKE = "http://www.proverbs-service.example/mandroid/joke/";

	NetworkManager manager;
	List<String> answered = new ArrayList<String>();
	List<NetworkEvent> errors = new ArrayList<NetworkEvent>();

	@Before
	public void setUp() {
		manager = NetworkManager.getInstance();
		manager.start();
		manager.setErrorListener(new ActionListener() {
			public void actionPerformed(NetworkEvent evt) {
				errors.add(evt);
			}
		});
	}

	ConnectionRequest request(final String name, String url) {
		ConnectionRequest request = new ConnectionRequest();
		request.setUrl(url);
		request.setActionListener(new ActionListener() {
			public void actionPerformed(NetworkEvent evt) {
				// Fails the test if an answer is delivered on any thread other than the main
				// looper's.
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				assertNotNull(evt.getMetaData());
				answered.add(name);
			}
		});
		manager.addToQueue(request);
		return request;
	}

	@Test
	public void sendsInOrderAndAnswersOnTheMainThread() throws Exception {
		for (int i = 1; i <= 5; i++) {
			request("" + i, JOKE + i);
		}
		idleUntil(() -> answered.size() == 5);
		assertEquals(List.of("1", "2", "3", "4", "5"), answered);
	}

	@Test
	public void holdsAfterAnIOExceptionUntilRetry() throws Exception {
		// The failing request is first in the queue, so next waits behind it; 300 ms with no
		// answers shows the queue is held.
		ConnectionRequest failing = request("failed", JOKE + "9999");
		request("next", JOKE + 1);
		idleUntil(() -> errors.size() == 1);
		assertTrue(errors.get(0).getError() instanceof FileNotFoundException);
		assertSame(failing, errors.get(0).getConnectionRequest());
		idleFor(300);
		assertEquals(List.of(), answered);

		// Pointing the held request at a valid id and retrying sends it again first, and only then
		// does next follow.
		failing.setUrl(JOKE + 2);
		manager.retry(failing);
		idleUntil(() -> answered.size() == 2);
		assertEquals(List.of("failed", "next"), answered);
	}

	@Test
	public void continueRequestsGoesOnWithoutTheFailedOne() throws Exception {
		request("failed", JOKE + "9999");
		request("next", JOKE + 1);
		idleUntil(() -> errors.size() == 1);
		// continueRequests drops the failed request; the extra 200 ms shows it is not answered
		// later.
		manager.continueRequests();
		idleUntil(() -> answered.size() == 1);
		idleFor(200);
		assertEquals(List.of("next"), answered);
	}

	@Test
	public void otherErrorsReachTheListenerAndTheQueueGoesOn() throws Exception {
		// A file URL opens a connection that is not an HttpURLConnection; the manager reports a
		// ClassCastException and, with no retry or continue call, still moves on to next.
		request("file", "file:///");
		request("next", JOKE + 1);
		idleUntil(() -> answered.size() == 1);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getError() instanceof ClassCastException);
	}

	@Test
	public void dropsAKilledRequest() throws Exception {
		// Killed right after queueing, so only next gets answered.
		request("killed", JOKE + 1).kill();
		request("next", JOKE + 2);
		idleUntil(() -> answered.size() == 1);
		assertEquals(List.of("next"), answered);
	}

	@Test
	public void answersFromTheCacheForTheSameUrlAndArguments() throws Exception {
		// With caching on and a fresh temp directory, the second request for the same URL is
		// answered after the server is stopped, with no error.
		manager.enableCache(true);
		manager.setCacheDirectory(Files.createTempDirectory("cache").toFile());
		request("first", JOKE + 1);
		idleUntil(() -> answered.size() == 1);
		server.stop();
		request("cached", JOKE + 1);
		idleUntil(() -> answered.size() == 2);
		assertEquals(0, errors.size());
	}

	@Test
	public void postsTheArgumentsAndReadsHeadersWithoutRegardToCase() throws Exception {
		// If sent as a URL-encoded form, the & must be escaped, since the server splits form pairs
		// on & and would otherwise keep only "A cat " as joke_text.
		ConnectionRequest submit = RequestsFactory.getInstance().createSubmitTextJokeRequest(null, "A cat & a mouse");
		final List<NetworkEvent> events = new ArrayList<NetworkEvent>();
		submit.setActionListener(events::add);
		manager.addToQueue(submit);
		ConnectionRequest categories = RequestsFactory.getInstance().createGetCategoriesList(null);
		categories.setActionListener(events::add);
		manager.addToQueue(categories);
		idleUntil(() -> events.size() == 2);

		assertTrue(ResponseParser.parseSubmitJokeFileResponse(ResponseParser.getResponseJSONObject(events.get(0))).isStatus());
		Map<String, String> kept = server.kept(RequestsFactory.REQUEST_UPLOAD_JOKES_TEXT).get(0);
		assertEquals("A cat & a mouse", kept.get("joke_text"));
		// The server sets a lower-case user-info header when no user code is sent; both casings
		// must find it.
		assertTrue(categories.getHeaders().containsKey("user-info"));
		assertTrue(categories.getHeaders().containsKey("USER-INFO"));
	}
}
