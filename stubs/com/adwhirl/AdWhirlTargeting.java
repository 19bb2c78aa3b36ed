// Stand-in for the AdWhirl ad service's targeting: it sends no keywords anywhere.
package com.adwhirl;

import java.util.Set;

public class AdWhirlTargeting {
	public static void setKeywordSet(Set<String> keywords) {
	}
}
