package com.lanlanix.gano.bbhd3;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/*package*/class ThumbActivity$ThumbDownloader$1 extends LinkedHashMap<String, Bitmap> {
	final ThumbActivity.ThumbDownloader outer;

	/**
	 * The arguments go to LinkedHashMap(initialCapacity, loadFactor, accessOrder). With
	 * accessOrder true, the eldest entry is the least recently used one.
	 */
	ThumbActivity$ThumbDownloader$1(ThumbActivity.ThumbDownloader thumbDownloader, int i,
			float f, boolean b) {
		super(i, f, b);
		this.outer = thumbDownloader;
	}

	private static final long serialVersionUID = 3588408349913587559L;

	@Override
    // When an item is added, if the # of entries in the hashtable has grown too large, put the oldest entry into the Soft-Reference HashMap
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        // Holds at most 30 strong bitmaps. The 31st put moves the eldest into the soft cache,
        // where the GC may clear it.
        if (size() > 30) {
            // Entries push-out of hard reference cache are transferred to soft reference cache
            ThumbActivity.ThumbDownloader.sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
            return true;
        } else
        {
        	return false;
        }
    }
}
