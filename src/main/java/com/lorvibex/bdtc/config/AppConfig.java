package com.lorvibex.bdtc.config;

public abstract class AppConfig {
	
	/**
	 * Not final, so it can be switched at runtime; it selects the fetch URL.
	 */
	public static boolean useTestServer = false;
	/**
	 * Base URLs of the cave-of-the-day, news and statistics servers. Not final, so runs and tests
	 * can point them at another server.
	 */
	public static String caveServerUrl = "http://cave-server.example";
	public static String newsServerUrl = "http://www.news.example";
	public static String statsServerUrl = "http://stats.example";
	public static final String placeholderString = null;
	
	public static final int[] frameRates = { 16, 17, 18, 19, 20, 21 };

}
