/*
 * Callback that receives a finished page of jokes plus the page's fetch settings and total.
 */
package com.ixnotor.amthal.util;

import com.ixnotor.amthal.model.Joke;

import java.util.ArrayList;

public interface MyJokesGrapperListener {
	public void endOfPageFetch(ArrayList<Joke> jokesList, Boolean clear, int pageID, int totalJokes, int jump_page);
}
