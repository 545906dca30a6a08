/*
 * Thumbnail type tagged 'sb' whose links all come from the thumbnail URL, with the suffix fixed to
 * '.jpg'.
 */
package com.lanlanix.gano.bbhd3;

public class MyThumbB extends MyThumb {
	public MyThumbB() {
	}

	public MyThumbB(String thumbUrl) {
		super(thumbUrl);
	}

	public MyThumbB(String tUrl, String wUrl) {
		super(tUrl, wUrl);
	}

	@Override
	public String getLargeThumbUrl() {
		return smallThumbUrl.replaceAll("-t1", "-t2");
	}

	/**
	 * Takes the text between the last '/' and the last '-', so '.../sunset-t1.jpg' gives 'sunset',
	 * then adds '-wallpapers.html' to the fixed base.
	 */
	@Override
	public String getDownloadPageUrl() {
		return "http://www.hdwallpapers.in/"
				+ smallThumbUrl.substring(smallThumbUrl.lastIndexOf("/") + 1,
						smallThumbUrl.lastIndexOf("-")) + "-wallpapers.html";
	}

	@Override
	public String getSuffix() {
		return ".jpg";
	}

	@Override
	public String getString() {
		StringBuffer sb = new StringBuffer("sb");

		sb.append("#&#").append(smallThumbUrl);
		if (wallpaperUrl != null) {
			sb.append("#&#").append(wallpaperUrl);
		}

		return sb.toString();
	}
}
