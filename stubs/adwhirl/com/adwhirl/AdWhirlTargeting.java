/*
 * Stand-in for the AdWhirl ad SDK's targeting settings: keeps what the app sets, sends nothing.
 */
package com.adwhirl;

public class AdWhirlTargeting {
	static String sKeywords;
	static boolean sTestMode;

	public static void setKeywords(String keywords) {
		sKeywords = keywords;
	}

	public static void setTestMode(boolean testMode) {
		sTestMode = testMode;
	}
}
