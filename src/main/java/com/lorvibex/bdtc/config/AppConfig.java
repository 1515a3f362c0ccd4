package com.lorvibex.bdtc.config;

public abstract class AppConfig {
	
	/**
	 * Not final, so it can be switched at runtime; it selects the fetch URL.
	 */
	public static boolean useTestServer = false;
	public static final String placeholderString = null;
	
	public static final int[] sampleIds = { 16, 17, 18, 19, 20, 21 };

}
