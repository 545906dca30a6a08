package com.lanlanix.gano.bbhd3;

/**
 * Adding or reordering constants changes their ordinal values and the order returned by values().
 */
public enum Tabs {
	
	/**
	 * Tab for new wallpaper
	 */
	LATEST,
	
	/**
	 * Tab for popular wallpaper
	 */
	POPULAR,
	
	/**
	 * Tab for random wallpaper
	 */
	RANDOM,
	
	/**
	 * Tab for wallpaper category
	 */
	CATEGORY,
	
	/**
	 * Tab for search
	 */
	SEARCH,
	
	/**
	 * Tab for user favorite wallpaper
	 */
	FAVORITE,
	
	/**
	 * Tab for user wallpaper history
	 */
	HISTORY,
	
	/**
	 * Tab for change server
	 */
	SERVER,
	
	/**
	 * Tab for about & more app
	 */
	ABOUT
	
}
