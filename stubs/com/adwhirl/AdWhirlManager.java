// Stand-in for the AdWhirl ad service's manager: it fetches no configuration.
package com.adwhirl;

public class AdWhirlManager {
	public static void setConfigExpireTimeout(long timeout) {
	}
}
