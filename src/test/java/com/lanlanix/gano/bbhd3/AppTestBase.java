/*
 * Gives each Robolectric test a fresh phone state and a fresh local site server, plus helpers that
 * drive ThumbActivity and wait for its screen to settle. setUpPhone runs before every test. It
 * mounts external storage, deletes /sdcard/.BBHD3, recreates MyApp's thumbnail and download
 * directories and empties the static bitmap cache. It then starts a WallpaperSites and routes
 * MyApp's shared HTTP client to it through a proxy on 127.0.0.1. stopSites shuts the server after
 * the test. Every UI helper ends in waitFor, which pumps the main looper so that results from
 * background loads reach the views.
 */
package com.lanlanix.gano.bbhd3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.PhoneProviders;
import stubs.WallpaperSites;

/**
 * The phone's part for every test: the SD card mounted, an empty /sdcard/.BBHD3, and the site
 * stand-in as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Created anew in each setUpPhone, so its requests list only holds the current test's traffic.
	 */
	protected WallpaperSites sites;

	@Before
	public void setUpPhone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Removes whatever an earlier test left behind; FlipperActivityTest expects a first Save
		// to succeed and counts the entries of DOWNLOAD_DIR.
		delete(new File("/sdcard/.BBHD3"));
		new File(MyApp.THUMBNAIL_DIR).mkdirs();
		new File(MyApp.DOWNLOAD_DIR).mkdirs();
		// The cache is static, so it outlives one test's activities and must be emptied by hand.
		ThumbActivity.ThumbDownloader.sSoftBitmapCache.clear();
		PhoneProviders.register();
		sites = new WallpaperSites();
		// With the proxy set, the app keeps building its real site URLs, the server receives them
		// unchanged, and tests can compare them with lastRequest.
		MyApp.HTTP_CLIENT.getHostConfiguration().setProxy("127.0.0.1", sites.port());
	}

	@After
	public void stopSites() {
		sites.stop();
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory; listFiles returns null
	 * for a plain file or a missing path, which ends the recursion.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Runs the main looper, as the phone would, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails the test after 30 seconds; each round runs the posted main-thread work, checks the
		// condition, then sleeps 10 ms so background threads can progress.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * The screen's six thumbnail views in order; view i shows thumbList entry browsePosition + i.
	 */
	static final int[] IVS = { R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5 };

	protected ThumbActivity open() throws InterruptedException {
		ThumbActivity activity = Robolectric.buildActivity(ThumbActivity.class).setup().get();
		waitForScreen(activity);
		return activity;
	}

	/** Waits until each image view of the screen that has a thumbnail holds its bitmap. */
	protected void waitForScreen(final ThumbActivity activity) throws InterruptedException {
		waitFor(() -> {
			MyTab tab = ThumbActivity.getTab();
			if (tab.isFetchingPage)
				return false;
			for (int i = 0; i < IVS.length; i++) {
				ImageView iv = (ImageView) activity.findViewById(IVS[i]);
				// Slots past the end of the list are not checked, so a last screen with, say, one
				// entry passes while five views stay empty.
				if (tab.browsePosition + i < tab.thumbList.size()
						&& (bitmapOf(iv) == null || !tab.thumbList.get(tab.browsePosition + i).smallThumbUrl.equals(iv.getTag())))
					return false;
			}
			return true;
		});
	}

	protected void click(ThumbActivity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		waitForScreen(activity);
	}

	protected void clickItem(ThumbActivity activity, int index) throws InterruptedException {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		waitForScreen(activity);
	}

	protected void fling(ThumbActivity activity, float fromX, float toX) throws InterruptedException {
		// Calls the detector directly with a down at fromX and an up at toX 100 ms later;
		// velocityX is ten times the distance, so 300 to 50 gives -2500, which the tests use to
		// move on, and 50 to 300 to move back.
		activity.new ThumbGestureDetector().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 210, 0), (toX - fromX) * 10, 0);
		waitForScreen(activity);
	}

	/**
	 * which is the index in the server list; the tests use 1 to 3 for servers B to D.
	 */
	protected void chooseServer(ThumbActivity activity, int which) throws InterruptedException {
		activity.findViewById(R.id.btn_about).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_server).performClick();
		clickItem(activity, which);
	}

	protected static int idOf(MyThumb thumb) {
		// The greedy leading .* makes this take the last run of five digits, e.g.
		// ".../thumb-10005.jpg" gives 10005; a URL without one is left unchanged and parseInt
		// throws.
		return Integer.parseInt(thumb.smallThumbUrl.replaceAll(".*(\\d{5}).*", "$1"));
	}

	/** The last page asked for, images left out. */
	protected String lastRequest() {
		// Walks back from the newest request; if every request is an image, the index passes 0 and
		// get throws.
		for (int i = sites.requests.size() - 1;; i--)
			if (!sites.requests.get(i).endsWith(".jpg"))
				return sites.requests.get(i);
	}

	protected static Bitmap bitmapOf(ImageView iv) {
		// Null when the view holds no drawable or one that is not a BitmapDrawable.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}
}
