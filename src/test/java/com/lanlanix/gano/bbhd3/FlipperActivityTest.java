/*
 * Tests FlipperActivity, the full-size viewer opened from ThumbActivity's grid. It covers the
 * tapped position, swiping between wallpapers and across pages, favoriting, saving on each of the
 * four servers, sharing, handing the file to CropActivity, and failed downloads. tap and
 * openStarted take the intent started by the grid or by a previous viewer, build the viewer from
 * it and wait until its thumbnail task reference clears. clickAndWaitForToast resets the toasts
 * first, so a toast left from an earlier step cannot end the wait. save holds the common Save path
 * and is run once per server with that server's download URL pattern.
 */
package com.lanlanix.gano.bbhd3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import com.lanlanix.gano.bbhd3.crop.CropActivity;

public class FlipperActivityTest extends AppTestBase {
	/**
	 * The directory is joined straight after the colon, with no space.
	 */
	static final String SAVED = "Successfully saved the wallpaper on your SD card:" + MyApp.DOWNLOAD_DIR;
	static final String FAILED = "Failed to download the wallpaper, try it again later!";

	/** Taps the screen's thumbnail iv and opens the viewer that the tap starts. */
	FlipperActivity tap(ThumbActivity thumbs, int iv) throws InterruptedException {
		thumbs.findViewById(IVS[iv]).performClick();
		return openStarted(thumbs);
	}

	/**
	 * Takes the next started activity, so each call consumes one intent; a swipe that restarts the
	 * viewer must be followed by this call.
	 */
	FlipperActivity openStarted(android.app.Activity from) throws InterruptedException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(FlipperActivity.class.getName(), intent.getComponent().getClassName());
		final FlipperActivity flipper = Robolectric.buildActivity(FlipperActivity.class, intent).setup().get();
		// A null mLoadThumbTaskRef is taken to mean the viewer has finished loading its image.
		waitFor(() -> flipper.mLoadThumbTaskRef == null);
		return flipper;
	}

	/**
	 * Same synthetic fling as in the base class, but with no wait for the grid: the viewer either
	 * shows a toast or finishes and starts another viewer.
	 */
	void fling(FlipperActivity flipper, float fromX, float toX) {
		flipper.new MyGestureDetector().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 210, 0), (toX - fromX) * 10, 0);
	}

	void clickAndWaitForToast(FlipperActivity flipper, int button, String toast) throws InterruptedException {
		ShadowToast.reset();
		flipper.findViewById(button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensTheLargeThumbnailAndSwipesWithTheQuietFetchOfTheNextPage() throws Exception {
		ThumbActivity thumbs = open();
		// Server C; two forward flings move browsePosition from 0 to 12, so iv5 shows position 12
		// + 5 = 17.
		chooseServer(thumbs, 2);
		fling(thumbs, 300, 50);
		fling(thumbs, 300, 50);
		// The grid has shown the small thumbnail; on server C the large one differs only in a folder.
		FlipperActivity flipper = tap(thumbs, 5);
		MyTab tab = ThumbActivity.getTab();
		assertEquals(17, MyApp.mServer.flipPosition);
		// A width of 400, together with the request for getLargeThumbUrl, shows that the viewer
		// fetched the large image rather than reusing the grid's bitmap.
		assertEquals(400, bitmapOf(flipper.mWallpaperIv).getWidth());
		assertTrue(sites.requests.contains(tab.thumbList.get(17).getLargeThumbUrl()));

		// Swiping on does not change the picture in place: flipPosition becomes 18, this viewer
		// finishes, and openStarted picks up the next one.
		fling(flipper, 300, 50);
		assertEquals(18, MyApp.mServer.flipPosition);
		assertTrue(flipper.isFinishing());
		flipper = openStarted(flipper);
		waitFor(() -> !ThumbActivity.getTab().isFetchingPage);
		// The tab fetched page 2 in the background while only the viewer was shown, doubling the
		// list to 2 × 24 = 48.
		assertEquals(2, tab.loadedPage);
		assertEquals(48, tab.thumbList.size());
		assertEquals("http://wallpapers-c.example/popular_wallpapers/page-2", lastRequest());

		// Swiping back also finishes this viewer and starts a new one, at 17.
		fling(flipper, 50, 300);
		assertEquals(17, MyApp.mServer.flipPosition);
		openStarted(flipper);
	}

	@Test
	public void theEndsToastAndKeepThePosition() throws Exception {
		// The value is the server's prefix and the thumbnail URL joined by "#&#", the form the
		// favorites file uses; one entry makes position 0 both the first and the last.
		RuntimeEnvironment.getApplication().getSharedPreferences("favorites_list", Context.MODE_PRIVATE).edit()
				.putString("thumb-10005", "sa#&#http://wallbase.cc/thumbs/thumb-10005.jpg").commit();
		ThumbActivity thumbs = open();
		click(thumbs, R.id.btn_favorite);
		FlipperActivity flipper = tap(thumbs, 0);
		fling(flipper, 300, 50);
		assertEquals(flipper.getString(R.string.toast_last_wallpaper), ShadowToast.getTextOfLatestToast());
		assertEquals(0, MyApp.mServer.flipPosition);
		fling(flipper, 50, 300);
		assertEquals(flipper.getString(R.string.toast_first_wallpaper), ShadowToast.getTextOfLatestToast());
		// Neither end moves the position or finishes the viewer; only the toast changes.
		assertEquals(0, MyApp.mServer.flipPosition);
		assertFalse(flipper.isFinishing());
	}

	@Test
	public void favoriteOnceThenAlreadyFavoriteAndTheFavoritesTabListsIt() throws Exception {
		ThumbActivity thumbs = open();
		FlipperActivity flipper = tap(thumbs, 2);
		MyThumb thumb = flipper.mThumb;
		// The first tap stores the favorite and the second finds it already there; the entry is
		// keyed by getThumbName.
		clickAndWaitForToast(flipper, R.id.btn_favorite, flipper.getString(R.string.toast_wallpaper_favorite_success));
		clickAndWaitForToast(flipper, R.id.btn_favorite, flipper.getString(R.string.toast_wallpaper_already_favorite));
		assertEquals("sa#&#" + thumb.smallThumbUrl,
				flipper.getSharedPreferences("favorites_list", Context.MODE_PRIVATE).getString(thumb.getThumbName(), null));
		// Switching the grid to Favorites must then list exactly this one thumbnail.
		click(thumbs, R.id.btn_favorite);
		assertEquals(thumb.smallThumbUrl, ThumbActivity.getTab().thumbList.get(0).smallThumbUrl);
		assertEquals(1, ThumbActivity.getTab().thumbList.size());
	}

	/**
	 * Saves the first thumbnail of the server's Popular tab: the wallpaper lands in DOWNLOAD_DIR,
	 * the media store gets its row, the History tab lists it, a second Save says it is saved.
	 */
	File save(int server, String wallpaperUrl) throws InterruptedException {
		ThumbActivity thumbs = open();
		// Server 0 is the default server A, so no change is made.
		if (server > 0)
			chooseServer(thumbs, server);
		FlipperActivity flipper = tap(thumbs, 0);
		MyThumb thumb = flipper.mThumb;
		clickAndWaitForToast(flipper, R.id.btn_save, SAVED);
		// SLUG and ID are replaced with the site's slug and the thumbnail's id; startsWith allows
		// the patterns for C and D, which end mid-name or mid-query.
		String url = wallpaperUrl.replace("SLUG", sites.byId(idOf(thumb)).slug()).replace("ID", String.valueOf(idOf(thumb)));
		assertTrue(sites.requests.stream().anyMatch(r -> r.startsWith(url)));
		File file = new File(MyApp.DOWNLOAD_DIR, thumb.getThumbName() + ".jpg");
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header for the size: the saved file must be the 1024-wide wallpaper, not
		// a thumbnail.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		assertEquals(1024, options.outWidth);
		// Runs any work the save posted to the main thread before the media store is queried.
		ShadowLooper.idleMainLooper();
		Cursor c = flipper.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(file.getPath(), c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)));
		assertEquals(thumb.getThumbName(), c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE)));
		c.close();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast must be the media-scanner request for the saved file.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(file), scan.getData());
		// The file now exists, so a second Save reports it as already saved instead of downloading
		// again.
		clickAndWaitForToast(flipper, R.id.btn_save, flipper.getString(R.string.toast_wallpaper_already_saved));
		click(thumbs, R.id.btn_history);
		assertEquals(thumb.smallThumbUrl, ThumbActivity.getTab().thumbList.get(0).smallThumbUrl);
		return file;
	}

	@Test
	public void saveOnServerAResolvesTheDownloadPagesImage() throws Exception {
		save(0, "http://wallbase.cc/wallpapers/wallpaper-ID.jpg");
	}

	@Test
	public void saveOnServerBFollowsTheDownloadPagesLink() throws Exception {
		save(1, "http://www.hdwallpapers.in/download/SLUG-ID-1280x800.jpg");
	}

	@Test
	public void saveOnServerCTakesTheUrlBuiltAtParseTime() throws Exception {
		save(2, "http://wallpapers-c.example/download/SLUG-1280x1024-ID-");
	}

	@Test
	public void saveOnServerDTakesTheUrlBuiltAtParseTime() throws Exception {
		save(3, "http://wallpapers-d.example/wdownload.php?id=ID&rid=3&d=");
	}

	@Test
	public void shareSendsTheDownloadedFileThroughAChooser() throws Exception {
		FlipperActivity flipper = tap(open(), 1);
		flipper.findViewById(R.id.btn_share).performClick();
		// Sharing downloads first; the chooser is only checked once the download task reference
		// has cleared.
		waitFor(() -> flipper.mDownloadWallpaperTaskRef == null);
		Intent chooser = shadowOf(flipper).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		File file = new File(MyApp.DOWNLOAD_DIR, flipper.mThumb.getThumbName() + ".jpg");
		assertTrue(file.length() > 0);
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void setAsWallpaperAndContactHandTheDownloadToCropActivity() throws Exception {
		FlipperActivity flipper = tap(open(), 3);
		String path = new File(MyApp.DOWNLOAD_DIR, flipper.mThumb.getThumbName() + ".jpg").getAbsolutePath();
		flipper.findViewById(R.id.btn_set_as_wallpaper).performClick();
		waitFor(() -> flipper.mDownloadWallpaperTaskRef == null);
		// The first pass checks the intent from Set as wallpaper; the click at the end starts Set
		// as contact, whose intent the second pass checks. Defaulting to !contact makes a missing
		// extra fail.
		for (boolean contact : new boolean[] { false, true }) {
			Intent crop = shadowOf(flipper).getNextStartedActivity();
			assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
			assertEquals(path, crop.getStringExtra("BUNDLE_DOWNLOAD_FILE_PATH"));
			assertEquals(contact, crop.getBooleanExtra("BUNDLE_IS_SET_AS_CONTACT", !contact));
			flipper.findViewById(R.id.btn_set_as_contact).performClick();
		}
		// Handing the file to CropActivity leaves the download in place.
		assertTrue(new File(path).exists());
	}

	@Test
	public void failedDownloadsToastAndLeaveNoFile() throws Exception {
		// A favorite whose wallpaper page fails to give a download, opened after a working viewer
		// from the Popular tab.
		RuntimeEnvironment.getApplication().getSharedPreferences("favorites_list", Context.MODE_PRIVATE).edit()
				.putString("thumb-99999", "sa#&#http://wallbase.cc/thumbs/thumb-99999.jpg").commit();
		ThumbActivity thumbs = open();
		FlipperActivity reachable = tap(thumbs, 0);
		// No wait for the grid: tap takes whatever is at slot 0 once the Favorites tab is shown,
		// which is the single seeded entry.
		thumbs.findViewById(R.id.btn_favorite).performClick();
		FlipperActivity missing = tap(thumbs, 0);
		clickAndWaitForToast(missing, R.id.btn_save, FAILED);
		// On server A the save goes through the wallpaper's page first, so that page is the last
		// non-image request.
		assertEquals("http://wallbase.cc/wallpaper/99999", lastRequest());

		// With the server gone, even the working viewer's save fails, and neither failure leaves a
		// file in DOWNLOAD_DIR.
		sites.stop();
		clickAndWaitForToast(reachable, R.id.btn_save, FAILED);
		assertEquals(0, new File(MyApp.DOWNLOAD_DIR).list().length);
	}
}
