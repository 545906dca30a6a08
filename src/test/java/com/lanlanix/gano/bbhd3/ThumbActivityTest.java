/*
 * Tests ThumbActivity's thumbnail grid on servers A to D. It covers the first page, paging between
 * screens and fetching the second page, category, keyword and colour searches, the Favorites and
 * History tabs, the sexy-girls filter, changing server while a page loads, and the error toast
 * when the site cannot be reached. Each test opens the activity through the base class and drives
 * it with clicks, list picks and synthetic flings. It then compares lastRequest with the URL the
 * server should build and checks the thumbnails against the site catalogue through idOf and
 * sites.byId. pagesOnToPageTwo holds the paging check used by the four per-server paging tests.
 */
package com.lanlanix.gano.bbhd3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.WallpaperSites.Wallpaper;

public class ThumbActivityTest extends AppTestBase {
	@Test
	public void showsServerAPopularPageOne() throws Exception {
		ThumbActivity activity = open();
		assertTrue(MyApp.mServer instanceof MyServerA);
		assertEquals(Tabs.POPULAR, MyApp.mServer.currentTab);
		// The very first request, before any thumbnails, is server A's Popular page.
		assertEquals("http://wallbase.cc/toplist/0/23/gteq/0x0/0/100/32/3d", sites.requests.get(0));
		MyTab tab = ThumbActivity.getTab();
		assertEquals(32, tab.thumbList.size());
		// All six views show a bitmap 160 pixels wide.
		for (int i = 0; i < IVS.length; i++)
			assertEquals(160, bitmapOf((ImageView) activity.findViewById(IVS[i])).getWidth());
	}

	/**
	 * Flings one screen on until the tab's second page is fetched, then checks its URL and that
	 * the page's thumbnails follow the first page's.
	 */
	void pagesOnToPageTwo(ThumbActivity activity, int perPage, String pageTwoUrl) throws InterruptedException {
		MyTab tab = ThumbActivity.getTab();
		assertEquals(perPage, tab.thumbList.size());
		// Stops as soon as page 2 is loaded; the cap of ten flings keeps a fetch that never
		// happens from looping forever, and the URL check below then fails.
		for (int i = 0; tab.loadedPage == 1 && i < 10; i++)
			fling(activity, 300, 50);
		assertEquals(pageTwoUrl, lastRequest());
		// Page 2 is appended after page 1, e.g. 32 + 32 = 64 on server A.
		assertEquals(2 * perPage, tab.thumbList.size());
		assertFalse(tab.isLastPage);
		// Across the page join, iv0 shows the entry at browsePosition both after moving on and
		// after moving back.
		assertEquals(tab.thumbList.get(tab.browsePosition).smallThumbUrl, activity.findViewById(R.id.iv0).getTag());
		fling(activity, 50, 300);
		assertEquals(tab.thumbList.get(tab.browsePosition).smallThumbUrl, activity.findViewById(R.id.iv0).getTag());
	}

	@Test
	public void serverALatestPagesOnAndOpensTheTappedThumbnail() throws Exception {
		ThumbActivity activity = open();
		click(activity, R.id.btn_latest);
		// The first path segment is the offset: 0 here, and 32 for page two, the count already
		// loaded.
		assertEquals("http://wallbase.cc/search/0/23/gteq/0x0/0/100", lastRequest());
		pagesOnToPageTwo(activity, 32, "http://wallbase.cc/search/32/23/gteq/0x0/0/100");
		MyTab tab = ThumbActivity.getTab();
		activity.findViewById(R.id.iv1).performClick();
		// The tap sets flipPosition to the tapped entry's list index before the viewer starts.
		assertEquals(tab.browsePosition + 1, MyApp.mServer.flipPosition);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FlipperActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void serverBPopularPagesOn() throws Exception {
		ThumbActivity activity = open();
		chooseServer(activity, 1);
		// Server B pages by number in the path, with 24 thumbnails a page.
		pagesOnToPageTwo(activity, 24, "http://www.hdwallpapers.in/top_view_wallpapers/page/2");
	}

	@Test
	public void serverCRandomPagesOn() throws Exception {
		ThumbActivity activity = open();
		chooseServer(activity, 2);
		click(activity, R.id.btn_random);
		// On server C, the Random button loads a list whose page 2 is requested under
		// top_rated_wallpapers.
		pagesOnToPageTwo(activity, 24, "http://wallpapers-c.example/top_rated_wallpapers/page-2");
	}

	@Test
	public void serverDLatestPagesOn() throws Exception {
		ThumbActivity activity = open();
		chooseServer(activity, 3);
		click(activity, R.id.btn_latest);
		// Server D gives 12 thumbnails a page.
		pagesOnToPageTwo(activity, 12, "http://wallpapers-d.example/latest/2/");
	}

	@Test
	public void categoryLoadsTheChosenCategory() throws Exception {
		ThumbActivity activity = open();
		activity.findViewById(R.id.btn_category).performClick();
		clickItem(activity, 29); // Nature
		assertEquals(Tabs.CATEGORY, MyApp.mServer.currentTab);
		assertEquals("http://wallbase.cc/search/Nature/23/gteq/0x0/0/100/desc/relevance/wallpapers/0", lastRequest());
		List<MyThumb> thumbs = ThumbActivity.getTab().thumbList;
		assertFalse(thumbs.isEmpty());
		// Every result must carry the chosen category as a keyword in the catalogue.
		for (MyThumb thumb : thumbs)
			assertTrue(sites.byId(idOf(thumb)).keywords.contains("nature"));
	}

	@Test
	public void keywordSearchOnServerCEndsAtItsShortLastPage() throws Exception {
		ThumbActivity activity = open();
		chooseServer(activity, 2);
		activity.findViewById(R.id.btn_search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_keywords)).setText("ocean");
		dialog.findViewById(R.id.btn_search).performClick();
		waitForScreen(activity);
		assertEquals("http://wallpapers-c.example/search/?q=ocean", lastRequest());
		MyTab tab = ThumbActivity.getTab();
		// All matches arrive on one page, so the tab is marked as the last page and no further
		// fetch is made.
		assertEquals(sites.matching(sites.catalogue, "ocean").size(), tab.thumbList.size());
		assertTrue(tab.isLastPage);
		for (MyThumb thumb : tab.thumbList)
			assertTrue(sites.byId(idOf(thumb)).keywords.contains("ocean"));
		// The first fling moves to 6 and the second finds no more entries, so it toasts and leaves
		// browsePosition at 6.
		fling(activity, 300, 50);
		fling(activity, 300, 50);
		assertEquals(activity.getString(R.string.toast_last_wallpaper), ShadowToast.getTextOfLatestToast());
		assertEquals(6, tab.browsePosition);
		fling(activity, 50, 300);
		fling(activity, 50, 300);
		assertEquals(activity.getString(R.string.toast_first_wallpaper), ShadowToast.getTextOfLatestToast());
		// Neither end fetched anything; the search URL is still the last request.
		assertEquals("http://wallpapers-c.example/search/?q=ocean", lastRequest());
	}

	@Test
	public void colourSearchOnServerA() throws Exception {
		ThumbActivity activity = open();
		activity.findViewById(R.id.btn_search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.rb_color).performClick();
		// With the colour option chosen, Search opens a colour list instead of searching straight
		// away.
		dialog.findViewById(R.id.btn_search).performClick();
		clickItem(activity, 2); // Blue
		assertEquals("http://wallbase.cc/search/color/0/0/255/0/23/gteq/0x0/0/100", lastRequest());
		List<MyThumb> thumbs = ThumbActivity.getTab().thumbList;
		assertFalse(thumbs.isEmpty());
		for (MyThumb thumb : thumbs)
			assertEquals(java.awt.Color.BLUE, sites.byId(idOf(thumb)).color);
	}

	@Test
	public void favoritesAndHistoryListTheCurrentServersEntries() throws Exception {
		// Each file gets one server A entry and one "sb" entry; on server A only the first may be
		// listed.
		String thumbA = "http://wallbase.cc/thumbs/thumb-10005.jpg";
		for (String file : new String[] { "favorites_list", "histories_list" })
			RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit()
					.putString("thumb-10005", "sa#&#" + thumbA)
					.putString("x-10006-t1", "sb#&#http://www.hdwallpapers.in/thumbs/x-10006-t1.jpg").commit();
		ThumbActivity activity = open();
		for (int button : new int[] { R.id.btn_favorite, R.id.btn_history }) {
			click(activity, button);
			List<MyThumb> thumbs = ThumbActivity.getTab().thumbList;
			assertEquals(1, thumbs.size());
			assertEquals(thumbA, thumbs.get(0).smallThumbUrl);
			assertEquals(thumbA, activity.findViewById(R.id.iv0).getTag());
			// A single entry leaves iv1 onwards hidden.
			assertEquals(ImageView.INVISIBLE, activity.findViewById(R.id.iv1).getVisibility());
		}
	}

	@Test
	public void sexyGirlsFilterChangesServerAsNextUrl() throws Exception {
		ThumbActivity activity = open();
		activity.findViewById(R.id.btn_about).performClick();
		// Toggling the switch stores the preference and reloads Popular with a URL that differs
		// from the default in one path segment.
		ShadowDialog.getLatestDialog().findViewById(R.id.tb_show_sexy_girls).performClick();
		waitForScreen(activity);
		assertTrue(activity.getSharedPreferences("prefs_bbhd", Context.MODE_PRIVATE).getBoolean("show_sexy_girls", false));
		assertEquals("http://wallbase.cc/toplist/0/23/gteq/0x0/0/110/32/3d", lastRequest());
		// At least one result is sexy and none is anime.
		boolean sexy = false;
		for (MyThumb thumb : ThumbActivity.getTab().thumbList) {
			Wallpaper w = sites.byId(idOf(thumb));
			sexy |= w.isSexy();
			assertFalse(w.isAnime());
		}
		assertTrue(sexy);
	}

	@Test
	public void changingServerLoadsTheNewServersTab() throws Exception {
		ThumbActivity activity = open();
		List<Bitmap> bitmapsOfA = new ArrayList<Bitmap>();
		for (int iv : IVS)
			bitmapsOfA.add(bitmapOf((ImageView) activity.findViewById(iv)));
		activity.findViewById(R.id.btn_about).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_server).performClick();
		// The item is clicked directly, without waitForScreen, so the views can be checked while
		// server D's page may still be loading.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		// None of server A's thumbnails shows, whether or not server D's first page is back yet:
		// while it loads, every view is hidden and empty; once it is back, each view is D's.
		MyTab tabOfD = ThumbActivity.getTab();
		for (int i = 0; i < IVS.length; i++) {
			ImageView iv = (ImageView) activity.findViewById(IVS[i]);
			if (tabOfD.isFetchingPage) {
				assertEquals(null, bitmapOf(iv));
				assertEquals(ImageView.INVISIBLE, iv.getVisibility());
			} else {
				assertEquals(tabOfD.thumbList.get(i).smallThumbUrl, iv.getTag());
				assertFalse(bitmapsOfA.contains(bitmapOf(iv)));
			}
		}
		waitForScreen(activity);
		assertTrue(MyApp.mServer instanceof MyServerD);
		assertEquals("http://wallpapers-d.example/top/", lastRequest());
		assertEquals(ThumbActivity.getTab().thumbList.get(0).smallThumbUrl, activity.findViewById(R.id.iv0).getTag());
		activity.findViewById(R.id.btn_category).performClick();
		// The category list now comes from server D.
		assertEquals("3D Digital Art", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0]);
	}

	@Test
	public void unreachableSiteGivesTheServersErrorToast() throws Exception {
		// Stopped before the activity is built, so its first fetch fails; waitForScreen cannot be
		// used because the screen never fills.
		sites.stop();
		ThumbActivity activity = Robolectric.buildActivity(ThumbActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.toast_server_error_a), ShadowToast.getTextOfLatestToast());
		// The failed fetch leaves the list empty.
		assertTrue(ThumbActivity.getTab().thumbList.isEmpty());
	}
}
