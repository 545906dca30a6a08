/*
 * Base for one wallpaper entry: a small thumbnail URL plus an optional wallpaper URL, from which
 * each subclass derives its other links and its saved string.
 */
package com.lanlanix.gano.bbhd3;

public abstract class MyThumb {
	protected String smallThumbUrl;
	protected String wallpaperUrl;

	public MyThumb() {
	}

	public MyThumb(String thumbUrl) {
		this.smallThumbUrl = thumbUrl;
	}

	public MyThumb(String tUrl, String wUrl) {
		this.smallThumbUrl = tUrl;
		this.wallpaperUrl = wUrl;
	}

	/**
	 * Returns the text between the last '/' and the last '.'; for example, '.../img/cat.jpg' gives
	 * 'cat'.
	 */
	public String getThumbName() {
		return smallThumbUrl.substring(smallThumbUrl.lastIndexOf("/") + 1,
				smallThumbUrl.lastIndexOf("."));
	}

	public abstract String getLargeThumbUrl();

	public abstract String getDownloadPageUrl();

	public abstract String getSuffix();

	public abstract String getString();
}
