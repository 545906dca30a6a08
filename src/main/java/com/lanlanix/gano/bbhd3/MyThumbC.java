/*
 * Thumbnail type tagged 'sc'. Its download page is the stored wallpaper URL, and its suffix is
 * always '.jpg'.
 */
package com.lanlanix.gano.bbhd3;

public class MyThumbC extends MyThumb {
	public MyThumbC() {
	}

	public MyThumbC(String thumbUrl) {
		super(thumbUrl);
	}

	public MyThumbC(String tUrl, String wUrl) {
		super(tUrl, wUrl);
	}

	/**
	 * Swaps every '160x120' in the thumbnail URL for '400x300' to get the larger image.
	 */
	@Override
	public String getLargeThumbUrl() {
		return smallThumbUrl.replaceAll("160x120", "400x300");
	}

	@Override
	public String getDownloadPageUrl() {
		return wallpaperUrl;
	}

	@Override
	public String getSuffix() {
		return ".jpg";
	}

	@Override
	public String getString() {
		StringBuffer sb = new StringBuffer("sc");

		sb.append("#&#").append(smallThumbUrl);
		if (wallpaperUrl != null) {
			sb.append("#&#").append(wallpaperUrl);
		}

		return sb.toString();
	}
}
