package com.lanlanix.gano.bbhd3;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.WallpaperSites;

/**
 * The phone's part for every test: the SD card mounted, an empty /sdcard/.BBHD3, and the site
 * stand-in as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected WallpaperSites sites;

	@Before
	public void setUpPhone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(new File("/sdcard/.BBHD3"));
		new File(MyApp.THUMBNAIL_DIR).mkdirs();
		new File(MyApp.DOWNLOAD_DIR).mkdirs();
		ThumbActivity.ThumbDownloader.sSoftBitmapCache.clear();
		sites = new WallpaperSites();
		MyApp.HTTP_CLIENT.getHostConfiguration().setProxy("127.0.0.1", sites.port());
	}

	@After
	public void stopSites() {
		sites.stop();
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Runs the main looper, as the phone would, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	protected static Bitmap bitmapOf(ImageView iv) {
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}
}
