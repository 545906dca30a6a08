/*
 * Thumbnail type tagged 'sa' in saved strings. Its large thumbnail is the small URL itself, and
 * its download page comes from the thumbnail's trailing id.
 */
package com.lanlanix.gano.bbhd3;

public class MyThumbA extends MyThumb {
	public MyThumbA() {
	}

	public MyThumbA(String thumbUrl) {
		super(thumbUrl);
	}

	public MyThumbA(String tUrl, String wUrl) {
		super(tUrl, wUrl);
	}

	@Override
	public String getLargeThumbUrl() {
		return smallThumbUrl;
	}

	/**
	 * Appends the text between the last '-' and the last '.' of the thumbnail URL; for example,
	 * 'x-991.jpg' gives '991'.
	 */
	@Override
	public String getDownloadPageUrl() {
		return "http://wallbase.cc/wallpaper/"
				+ smallThumbUrl.substring(smallThumbUrl.lastIndexOf("-") + 1,
						smallThumbUrl.lastIndexOf("."));
	}

	/**
	 * Returns the wallpaper URL's extension with its dot, or an empty string if there is none.
	 * wallpaperUrl must be set.
	 */
	@Override
	public String getSuffix() {
		String s = "";
		int dotIndex = wallpaperUrl.lastIndexOf(".");
		if (dotIndex > -1) {
			s = wallpaperUrl.substring(dotIndex);
		}
		return s;
	}

	@Override
	public String getString() {
		StringBuffer sb = new StringBuffer("sa");

		sb.append("#&#").append(smallThumbUrl);
		if (wallpaperUrl != null) {
			sb.append("#&#").append(wallpaperUrl);
		}

		return sb.toString();
	}
}
