/*
 * Callback contract through which favorite rows report which action was tapped and at which row
 * position.
 */
package com.ixnotor.amthal.adapter.events;

public interface FavoriteActionListener {

	public static final int CODE_SHARE = 1;
	public static final int CODE_DELETE = 2;
	public static final int CODE_TEXT = 3;
	
	public void actionPerformed(int actionCode, int position);
	
}
