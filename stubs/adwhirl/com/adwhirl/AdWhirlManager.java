/*
 * Stand-in for the AdWhirl ad SDK's manager: keeps the config timeout the app sets, fetches no
 * configuration.
 */
package com.adwhirl;

public class AdWhirlManager {
	static long sConfigExpireTimeout;

	public static void setConfigExpireTimeout(long timeout) {
		sConfigExpireTimeout = timeout;
	}
}
