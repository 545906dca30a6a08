/*
 * Thumbnail type tagged 'sd' and built by MyServerD. Its download page is the stored wallpaper
 * URL, and its suffix is always '.jpg'.
 */
package com.lanlanix.gano.bbhd3;

public class MyThumbD extends MyThumb {
	public MyThumbD() {
	}

	public MyThumbD(String thumbUrl) {
		super(thumbUrl);
	}

	public MyThumbD(String tUrl, String wUrl) {
		super(tUrl, wUrl);
	}

	/**
	 * Both replacements hit every occurrence anywhere in the URL, in order: '/ts/t2_9.jpg' first
	 * becomes '/ts/t1_9.jpg' and then '/t/t1_9.jpg'.
	 */
	@Override
	public String getLargeThumbUrl() {
		return smallThumbUrl.replace("t2", "t1")
				.replace("ts", "t");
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
		StringBuffer sb = new StringBuffer("sd");

		sb.append("#&#").append(smallThumbUrl);
		if (wallpaperUrl != null) {
			sb.append("#&#").append(wallpaperUrl);
		}

		return sb.toString();
	}
}
