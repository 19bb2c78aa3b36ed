/*
 * Queues rating and byte-upload requests made by RequestsFactory straight into the NetworkManager
 * singleton, with no screen involved, and collects every answer in one list. Once three answers
 * are in, each must parse to a popup with status true, and the fields the server kept for each
 * request code are compared with the arguments given.
 */
package com.ixnotor.amthal.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotor.amthal.ServerTest;
import com.ixnotor.amthal.util.ResponseParser;
import com.pelravex.network.ConnectionRequest;
import com.pelravex.network.NetworkManager;
import com.pelravex.network.events.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 15: the factory's calls that no screen makes reach the server through the manager. */
public class RequestsFactoryTest extends ServerTest {

	@Test
	public void aLikeADislikeAndAnUploadOfBytesReachTheServerAsGiven() throws Exception {
		NetworkManager.getInstance().start();
		final List<NetworkEvent> answers = new ArrayList<NetworkEvent>();
		// value runs 1 then 0: a like and a dislike of id "4", queued in that order, so kept
		// entries 0 and 1 hold them in that order.
		for (int value = 1; value >= 0; value--) {
			ConnectionRequest rating = RequestsFactory.getInstance().createLikeOrDislikeRequest(null, value, "4");
			rating.setActionListener(answers::add);
			NetworkManager.getInstance().addToQueue(rating);
		}
		// Seven bytes, so the server reports a file_size of 7; its multipart parser counts one
		// char per byte.
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		ConnectionRequest upload = RequestsFactory.getInstance().createSubmitJokeByteArray(null, picture, "saying.png", "png");
		upload.setActionListener(answers::add);
		NetworkManager.getInstance().addToQueue(upload);
		idleUntil(() -> answers.size() == 3);

		for (NetworkEvent answer : answers) {
			assertTrue(ResponseParser.parseResponseMessageResponse(ResponseParser.getResponseJSONObject(answer)).isStatus());
		}
		Map<String, String> rated = server.kept(RequestsFactory.REQUEST_LIKE_AND_DISLIKE).get(0);
		assertEquals("4", rated.get("id"));
		assertEquals("1", rated.get("rate_value"));
		assertEquals("0", server.kept(RequestsFactory.REQUEST_LIKE_AND_DISLIKE).get(1).get("rate_value"));
		Map<String, String> uploaded = server.kept(RequestsFactory.REQUEST_UPLOAD_JOKES_FILE).get(0);
		assertEquals("saying.png", uploaded.get("file_name"));
		// The server takes file_type from the file part's Content-Type header, so image/png is
		// what the request sent there, although the argument was png.
		assertEquals("image/png", uploaded.get("file_type"));
		assertEquals("7", uploaded.get("file_size"));
		// The upload carries code 18, the code the server files submissions under.
		assertEquals("18", uploaded.get("code"));
	}
}
