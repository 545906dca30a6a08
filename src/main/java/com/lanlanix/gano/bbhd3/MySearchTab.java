/*
 * MyTab plus search input: keywords, or a colour when isSearchByColor is set.
 */
package com.lanlanix.gano.bbhd3;

public class MySearchTab extends MyTab {
	protected String searchKeywords;
	protected boolean isSearchByColor = false;
	protected int searchColor;
}
