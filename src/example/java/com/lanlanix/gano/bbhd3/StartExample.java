/*
 * Runs a single JUnit test from main, prints each failure's trace and exits with 0 on success or 1
 * otherwise. The test mounts external storage and starts the WallpaperSites stub. It sends the
 * shared HttpClient through the stub, launches SplashActivity and builds whatever activity it
 * started as a ThumbActivity. It then waits until the six thumbnail views hold bitmaps, prints the
 * server, tab and each view's URL and bitmap size, and stops the stub.
 */
package com.lanlanix.gano.bbhd3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.WallpaperSites;

/**
 * Starts the app under Robolectric as a phone would: SD card mounted, the network (the site
 * stand-in as the HTTP proxy) up, SplashActivity launched, its 3 s let pass, then prints what
 * ThumbActivity shows. Run with README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartExample.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WallpaperSites sites = new WallpaperSites();
		// Requests made through the shared MyApp.HTTP_CLIENT go to the stub's local port as their
		// proxy.
		MyApp.HTTP_CLIENT.getHostConfiguration().setProxy("127.0.0.1", sites.port());

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Runs the main looper's tasks that fall due within the next 3 s, so anything
		// SplashActivity posted with that delay executes now.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("SplashActivity started " + next.getComponent().getClassName());

		ThumbActivity thumbs = Robolectric.buildActivity(ThumbActivity.class, next).setup().get();
		int[] ids = { R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5 };
		// The wall-clock deadline is 30 s, and the loop ends sooner once all six views show a
		// bitmap.
		long end = System.currentTimeMillis() + 30000;
		int loaded = 0;
		while (loaded < ids.length && System.currentTimeMillis() < end) {
			// Downloads run off the main thread, so sleeping gives them time, and idling the main
			// looper delivers their results to the views; the count restarts each pass.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			loaded = 0;
			for (int id : ids)
				if (bitmapOf((ImageView) thumbs.findViewById(id)) != null)
					loaded++;
		}
		MyTab tab = ThumbActivity.getTab();
		System.out.println("Server: " + MyApp.mServer.getClass().getSimpleName() + " (" + MyApp.mServer.serverUrl + ")");
		System.out.println("Tab: " + MyApp.mServer.currentTab + ", page " + tab.loadedPage + ", " + tab.thumbList.size() + " thumbnails loaded");
		for (int i = 0; i < ids.length; i++) {
			Bitmap bitmap = bitmapOf((ImageView) thumbs.findViewById(ids[i]));
			// View i shows position browsePosition + i, as ThumbActivity.showThumbs lays them out.
			System.out.println("iv" + i + ": " + tab.thumbList.get(tab.browsePosition + i).smallThumbUrl + " -> "
					+ (bitmap == null ? "no bitmap" : "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()));
		}
		sites.stop();
	}

	/**
	 * Gives null when the view holds no drawable or one that is not a BitmapDrawable.
	 */
	static Bitmap bitmapOf(ImageView iv) {
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}
}
