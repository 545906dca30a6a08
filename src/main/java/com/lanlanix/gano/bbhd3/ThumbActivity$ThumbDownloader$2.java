package com.lanlanix.gano.bbhd3;

/*package*/ class ThumbActivity$ThumbDownloader$2 implements Runnable {
	final ThumbActivity.ThumbDownloader outer;

	ThumbActivity$ThumbDownloader$2(ThumbActivity.ThumbDownloader thumbDownloader) {
		this.outer = thumbDownloader;
	}

	/**
	 * Runnable wrapper so clearCache can be posted or scheduled.
	 */
	public void run() {
        outer.clearCache();
    }
}
