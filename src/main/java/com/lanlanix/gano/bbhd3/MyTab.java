package com.lanlanix.gano.bbhd3;

import java.util.ArrayList;

public abstract class MyTab {
	/**
	 * Final, so it is cleared and refilled in place and the reference is never replaced.
	 */
	protected final ArrayList<MyThumb> thumbList = new ArrayList<MyThumb>();
	protected int browsePosition = 0;
	/**
	 * The listing pages fetched so far; getUrl asks for page loadedPage.
	 */
	protected int loadedPage = 1;
	protected boolean isLastPage = false;
	protected boolean isFetchingPage = false;
}
