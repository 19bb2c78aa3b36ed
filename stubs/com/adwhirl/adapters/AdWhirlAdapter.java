// Stand-in for the AdWhirl ad service's network adapter: it reaches no ad network.
package com.adwhirl.adapters;

public class AdWhirlAdapter {
	public static void setGoogleAdSenseCompanyName(String name) {
	}
}
