/*
 * Runs the main grid: six image views show the current tab's thumbnails starting at its browse
 * position, and a tap records the chosen position on the shared server and opens the viewer. All
 * browsing state lives on MyApp.mServer and its tabs: the current tab, each tab's list, browse
 * position, loaded page and fetching flag. Tab buttons, flings and dialogs change that state and
 * then redraw through showTab or showThumbs. Listing tabs grow a page at a time through
 * LoadPageTask, which runs the server's parse off the main thread and then moves to the position
 * it was asked for. Thumbnails come through ThumbDownloader, which tries a hard cache, then a soft
 * cache, then a file on disk, and only then fetches over the shared HttpClient.
 */
package com.lanlanix.gano.bbhd3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * The main screen: the current server's current tab, six thumbnails a screen, with the tab
 * buttons, category, search and about dialogs.
 */
public class ThumbActivity extends Activity {
	/**
	 * These ids go to showDialog and are switched on in onCreateDialog, so each one must be
	 * distinct.
	 */
	static final int DIALOG_CATEGORY = 40;
	static final int DIALOG_SEARCH = 41;
	static final int DIALOG_COLOR = 42;
	static final int DIALOG_ABOUT = 43;
	static final int DIALOG_SERVER = 44;
	/**
	 * COLOR_NAMES and COLORS are read in parallel, since the index the color dialog returns picks
	 * from COLORS. Both arrays must keep the same order and length.
	 */
	static final String[] COLOR_NAMES = { "Red", "Green", "Blue", "Yellow", "Cyan", "Magenta", "White", "Black", "Gray" };
	// The grid's cache: a subfolder, so that no name here is one of the viewer's large thumbnails,
	// which FlipperActivity caches in THUMBNAIL_DIR itself.
	static final String GRID_THUMBNAIL_DIR = MyApp.THUMBNAIL_DIR + "grid/";
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE, Color.BLACK, Color.GRAY };

	/**
	 * Filled in onCreate from iv0 to iv5; a view's index here is its offset from the browse
	 * position.
	 */
	final ImageView[] mThumbIvs = new ImageView[6];
	final ThumbDownloader mThumbDownloader = new ThumbDownloader();
	GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thumb);

		int[] ivIds = { R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5 };
		for (int i = 0; i < ivIds.length; i++) {
			// Copied into a final local so each listener keeps its own offset; for example, the
			// third view opens browsePosition + 2.
			final int index = i;
			mThumbIvs[i] = (ImageView) findViewById(ivIds[i]);
			mThumbIvs[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyTab tab = getTab();
					int position = tab.browsePosition + index;
					// A blank slot past the end of the list opens nothing.
					if (position < tab.thumbList.size()) {
						// The viewer finds its start through the shared server, so flipPosition is
						// set before the activity starts.
						MyApp.mServer.flipPosition = position;
						startActivity(new Intent(ThumbActivity.this, FlipperActivity.class));
					}
				}
			});
		}

		setTabButton(R.id.btn_latest, Tabs.LATEST);
		setTabButton(R.id.btn_popular, Tabs.POPULAR);
		setTabButton(R.id.btn_random, Tabs.RANDOM);
		setTabButton(R.id.btn_favorite, Tabs.FAVORITE);
		setTabButton(R.id.btn_history, Tabs.HISTORY);
		setDialogButton(R.id.btn_category, DIALOG_CATEGORY);
		setDialogButton(R.id.btn_search, DIALOG_SEARCH);
		setDialogButton(R.id.btn_about, DIALOG_ABOUT);

		mGestureDetector = new GestureDetector(this, new ThumbGestureDetector());
	}

	/**
	 * Shows the tab as it now is, also when coming back from the viewer.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showTab();
	}

	void setTabButton(int id, final Tabs tab) {
		((Button) findViewById(id)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each tab keeps its own list and position; only the choice of current tab changes
				// here.
				MyApp.mServer.currentTab = tab;
				showTab();
			}
		});
	}

	void setDialogButton(int id, final int dialogId) {
		((Button) findViewById(id)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(dialogId);
			}
		});
	}

	/**
	 * The current server's current tab.
	 */
	static MyTab getTab() {
		MyServer server = MyApp.mServer;
		// Any tab value without its own case, POPULAR included, falls through to popularTab.
		switch (server.currentTab) {
		case LATEST:
			return server.latestTab;
		case RANDOM:
			return server.randomTab;
		case CATEGORY:
			return server.categoryTab;
		case SEARCH:
			return server.searchTab;
		case FAVORITE:
			return server.favoriteTab;
		case HISTORY:
			return server.historyTab;
		default:
			return server.popularTab;
		}
	}

	/**
	 * Favorites and history are read anew; a listing tab with nothing loaded fetches its first
	 * page and shows no thumbnail until it arrives.
	 */
	void showTab() {
		MyTab tab = getTab();
		// Favorites and history are rebuilt on every show, so a position left past the end of a
		// shorter list goes back to the first screen.
		if (MyApp.mServer.currentTab == Tabs.FAVORITE || MyApp.mServer.currentTab == Tabs.HISTORY) {
			if (MyApp.mServer.currentTab == Tabs.FAVORITE)
				MyApp.mServer.populateFavoriteThumbList();
			else
				MyApp.mServer.populateHistoryThumbList();
			if (tab.browsePosition >= tab.thumbList.size())
				tab.browsePosition = 0;
		} else if (tab.thumbList.isEmpty() && !tab.isLastPage) {
			if (!tab.isFetchingPage) {
				tab.isFetchingPage = true;
				// Position 0 puts the first loaded entry at the top once the page arrives.
				new LoadPageTask(tab, 0).execute();
			}
		}
		// Drawing happens at once, so an empty tab shows blank slots until onPostExecute redraws
		// it.
		showThumbs();
	}

	/**
	 * Empties the current listing tab and loads it again from its first page.
	 */
	void reloadTab() {
		MyTab tab = getTab();
		tab.thumbList.clear();
		tab.browsePosition = 0;
		// The page counter goes back to 1, the value that nextScreen counts up from.
		tab.loadedPage = 1;
		tab.isLastPage = false;
		showTab();
	}

	void showThumbs() {
		MyTab tab = getTab();
		for (int i = 0; i < mThumbIvs.length; i++) {
			// Slot i shows entry browsePosition + i; at position 12, the slots hold entries 12 to
			// 17.
			int position = tab.browsePosition + i;
			if (position < tab.thumbList.size()) {
				MyThumb thumb = tab.thumbList.get(position);
				mThumbIvs[i].setVisibility(View.VISIBLE);
				mThumbDownloader.download(thumb.smallThumbUrl, GRID_THUMBNAIL_DIR + thumb.getThumbName(), mThumbIvs[i]);
			} else {
				// Clearing the tag means a download still running for this view will no longer
				// match it, so it will not fill the slot.
				mThumbIvs[i].setTag(null);
				mThumbIvs[i].setImageDrawable(null);
				mThumbIvs[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	void showServerError() {
		// Server A's message is the default for any server that is not B, C or D.
		int id = R.string.toast_server_error_a;
		if (MyApp.mServer instanceof MyServerB)
			id = R.string.toast_server_error_b;
		else if (MyApp.mServer instanceof MyServerC)
			id = R.string.toast_server_error_c;
		else if (MyApp.mServer instanceof MyServerD)
			id = R.string.toast_server_error_d;
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * One screen on: a screen that reaches past the loaded thumbnails first fetches the next page.
	 */
	void nextScreen() {
		MyTab tab = getTab();
		// With browsePosition 6, six per screen and 14 entries loaded, next is 12 and 12 + 6 > 14.
		// A listing tab not on its last page then fetches a page and lands on 12 when it arrives.
		int next = tab.browsePosition + MyApp.mServer.thumbNumberPerScreen;
		boolean listing = MyApp.mServer.currentTab != Tabs.FAVORITE && MyApp.mServer.currentTab != Tabs.HISTORY;
		if (listing && next + MyApp.mServer.thumbNumberPerScreen > tab.thumbList.size() && !tab.isLastPage) {
			if (!tab.isFetchingPage) {
				tab.isFetchingPage = true;
				// The page is counted up before the task runs and counted back in onPostExecute if
				// the fetch fails.
				tab.loadedPage++;
				new LoadPageTask(tab, next).execute();
			}
		} else if (next < tab.thumbList.size()) {
			tab.browsePosition = next;
			showThumbs();
		} else
			Toast.makeText(this, R.string.toast_last_wallpaper, Toast.LENGTH_SHORT).show();
	}

	void previousScreen() {
		MyTab tab = getTab();
		if (tab.browsePosition == 0)
			Toast.makeText(this, R.string.toast_first_wallpaper, Toast.LENGTH_SHORT).show();
		else {
			// Math.max stops the position from going negative; going back 6 from 4 gives 0.
			tab.browsePosition = Math.max(0, tab.browsePosition - MyApp.mServer.thumbNumberPerScreen);
			showThumbs();
		}
	}

	/**
	 * Fetches one page of the tab through parseServer, then shows the screen at position.
	 */
	class LoadPageTask extends MyAsyncTask<Void, Void, Boolean> {
		final MyTab mTab;
		final int mPosition;

		LoadPageTask(MyTab tab, int position) {
			mTab = tab;
			mPosition = position;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Adds nothing itself: onPostExecute reads the tab's list after the server's parse,
			// and only its success is passed on.
			return MyApp.mServer.parseServer();
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Cleared before anything else so that a failed load can be tried again by the next
			// showTab or fling.
			mTab.isFetchingPage = false;
			// After a successful load, a request for position 0 that is still past the end stays
			// silent. A request for any later position shows the last-wallpaper toast instead.
			if (!isSuccess) {
				// The page did not load, so the next try asks for it again.
				if (mTab.loadedPage > 1)
					mTab.loadedPage--;
				showServerError();
			} else if (mPosition < mTab.thumbList.size())
				mTab.browsePosition = mPosition;
			else if (mPosition > 0)
				Toast.makeText(ThumbActivity.this, R.string.toast_last_wallpaper, Toast.LENGTH_SHORT).show();
			// The user may have switched tabs during the load, so only a tab still on screen is
			// redrawn.
			if (mTab == getTab())
				showThumbs();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Flings over the thumbnails page too, as well as taps on them.
		mGestureDetector.onTouchEvent(event);
		// The detector only watches here; returning super's result lets taps still reach the
		// thumbnail views.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Reads a fling as FlipperActivity's detector does.
	 */
	class ThumbGestureDetector extends SimpleOnGestureListener {
		private final int SWIPE_MIN_DISTANCE = 120;
		private final int SWIPE_MAX_OFF_PATH = 250;
		private final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1 can be null when the detector never saw the down event. Flings that drift more
			// than 250 pixels vertically are ignored.
			if (e1 == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// A leftward swipe of over 120 pixels, faster than 200 pixels a second, goes forward;
			// the same swipe rightward goes back.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				nextScreen();
				return true;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				previousScreen();
				return true;
			}
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CATEGORY:
			// The chosen index becomes categoryId. The item list is fixed when the dialog is
			// built, which is why a server change removes this dialog.
			return new AlertDialog.Builder(this).setItems(MyApp.mServer.categories, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MyApp.mServer.categoryId = which;
					MyApp.mServer.currentTab = Tabs.CATEGORY;
					reloadTab();
				}
			}).create();
		case DIALOG_SEARCH:
			// Held in finals so that the button listeners can read the view's fields and dismiss
			// the dialog.
			final View searchView = getLayoutInflater().inflate(R.layout.dialog_search, null);
			final Dialog searchDialog = new AlertDialog.Builder(this).setView(searchView).create();
			searchView.findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					searchDialog.dismiss();
					// Choosing color opens a second dialog; otherwise the typed keywords start a
					// text search.
					if (((RadioGroup) searchView.findViewById(R.id.rg_search_by)).getCheckedRadioButtonId() == R.id.rb_color)
						showDialog(DIALOG_COLOR);
					else {
						MyApp.mServer.searchTab.isSearchByColor = false;
						MyApp.mServer.searchTab.searchKeywords = ((EditText) searchView.findViewById(R.id.et_keywords)).getText().toString();
						MyApp.mServer.currentTab = Tabs.SEARCH;
						reloadTab();
					}
				}
			});
			searchView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					searchDialog.dismiss();
				}
			});
			return searchDialog;
		case DIALOG_COLOR:
			return new AlertDialog.Builder(this).setItems(COLOR_NAMES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MyApp.mServer.searchTab.isSearchByColor = true;
					MyApp.mServer.searchTab.searchColor = COLORS[which];
					MyApp.mServer.currentTab = Tabs.SEARCH;
					reloadTab();
				}
			}).create();
		case DIALOG_ABOUT:
			View aboutView = getLayoutInflater().inflate(R.layout.about, null);
			// Each toggle stores its own boolean key in this preferences file, and a missing key
			// counts as off.
			final SharedPreferences prefs = getSharedPreferences("prefs_bbhd", Context.MODE_PRIVATE);
			setFilterToggle((ToggleButton) aboutView.findViewById(R.id.tb_show_sexy_girls), prefs, "show_sexy_girls");
			setFilterToggle((ToggleButton) aboutView.findViewById(R.id.tb_show_anime), prefs, "show_animes");
			aboutView.findViewById(R.id.btn_change_server).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_SERVER);
				}
			});
			return new AlertDialog.Builder(this).setView(aboutView).create();
		case DIALOG_SERVER:
			return new AlertDialog.Builder(this).setItems(new String[] { "Server A", "Server B", "Server C", "Server D" },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Context context = getApplicationContext();
							// which indexes the four labels in order; any index past 2 gives
							// server D.
							if (which == 0)
								MyApp.mServer = new MyServerA(context);
							else if (which == 1)
								MyApp.mServer = new MyServerB(context);
							else if (which == 2)
								MyApp.mServer = new MyServerC(context);
							else
								MyApp.mServer = new MyServerD(context);
							// The category list is the new server's.
							removeDialog(DIALOG_CATEGORY);
							// The tab shown next is taken from the newly built server.
							showTab();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	void setFilterToggle(ToggleButton toggle, final SharedPreferences prefs, final String key) {
		toggle.setChecked(prefs.getBoolean(key, false));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes the value synchronously, so it is stored before reloadTab starts a
				// new fetch.
				prefs.edit().putBoolean(key, isChecked).commit();
				reloadTab();
			}
		});
	}

	/**
	 * Loads thumbnails into image views through a small hard cache, a soft cache behind it and
	 * the thumbnail folder; the caches are emptied a while after the last use.
	 */
	static class ThumbDownloader {
		/**
		 * Holds up to 30 bitmaps strongly; beyond that, the eldest moves to the soft cache.
		 */
		static final int HARD_CACHE_CAPACITY = 30;
		static final int DELAY_BEFORE_PURGE = 60 * 1000;
		/**
		 * Static, so every ThumbDownloader shares it. The garbage collector may clear its entries
		 * under memory pressure.
		 */
		static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
				HARD_CACHE_CAPACITY / 2);
		/**
		 * The third argument, true, orders entries by access, so a get moves an entry to the end
		 * and the eldest is the least recently used.
		 */
		final HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75F, true) {
			private static final long serialVersionUID = 3588408349913587559L;

			@Override
			// When an item is added, if the # of entries in the hashtable has grown too large, put the oldest entry into the Soft-Reference HashMap
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				if (size() > HARD_CACHE_CAPACITY) {
					// Entries push-out of hard reference cache are transferred to soft reference cache
					sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				} else
				{
					return false;
				}
			}
		};
		/**
		 * Built along with the activity on the main thread, so the purge runs on that thread.
		 */
		final Handler mPurgeHandler = new Handler();
		final Runnable mPurger = new Runnable() {
			public void run() {
				clearCache();
			}
		};

		/**
		 * Shows the thumbnail of url in imageView, from a cache or else fetched in the background.
		 */
		void download(String url, String cachePath, ImageView imageView) {
			// Each request pushes the purge back a full minute, so the caches are emptied only
			// after a minute with no requests.
			resetPurgeTimer();
			// The tag marks which url this view is waiting for.
			imageView.setTag(url);
			Bitmap bitmap = getBitmapFromCache(url);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else {
				// Cleared so that the slot does not keep showing its previous thumbnail while the
				// new one loads.
				imageView.setImageDrawable(null);
				new BitmapDownloaderTask(imageView).execute(url, cachePath);
			}
		}

		Bitmap getBitmapFromCache(String url) {
			// Locked because a get on an access-ordered map reorders it.
			synchronized (mHardBitmapCache) {
				Bitmap bitmap = mHardBitmapCache.get(url);
				if (bitmap != null)
					return bitmap;
			}
			SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
			if (bitmapReference != null) {
				Bitmap bitmap = bitmapReference.get();
				if (bitmap != null)
					return bitmap;
				// A reference the collector has cleared is removed, so the caller goes on to a
				// fetch.
				sSoftBitmapCache.remove(url);
			}
			return null;
		}

		void addBitmapToCache(String url, Bitmap bitmap) {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.put(url, bitmap);
			}
		}

		public void clearCache() {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.clear();
			}
			sSoftBitmapCache.clear();
		}

		void resetPurgeTimer() {
			mPurgeHandler.removeCallbacks(mPurger);
			mPurgeHandler.postDelayed(mPurger, DELAY_BEFORE_PURGE);
		}

		/**
		 * The bitmap from the cached file at cachePath, or else fetched from url and stored
		 * there; null when neither works.
		 */
		static Bitmap downloadBitmap(String url, String cachePath) {
			File cacheFile = new File(cachePath);
			// A file already on disk skips the network. A file that fails to decode is deleted
			// below, so the next call fetches it again.
			if (!cacheFile.exists()) {
				cacheFile.getParentFile().mkdirs();
				GetMethod httpGet = new GetMethod(url);
				try {
					// Any status other than 200 returns before a file is created.
					if (MyApp.HTTP_CLIENT.executeMethod(httpGet) != HttpStatus.SC_OK)
						return null;
					InputStream in = httpGet.getResponseBodyAsStream();
					OutputStream out = new FileOutputStream(cacheFile);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1)
							out.write(buffer, 0, n);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					// A failed or partial write deletes the file so that it never passes for a
					// complete cache entry.
					cacheFile.delete();
					return null;
				} finally {
					// Runs on every path, returning the connection to the shared connection
					// manager.
					httpGet.releaseConnection();
				}
			}
			Bitmap bitmap = BitmapFactory.decodeFile(cachePath);
			if (bitmap == null)
				cacheFile.delete();
			return bitmap;
		}

		/**
		 * Sets the bitmap on its view only if the view still waits for that url.
		 */
		class BitmapDownloaderTask extends MyAsyncTask<String, Void, Bitmap> {
			final WeakReference<ImageView> mImageViewReference;
			String mUrl;

			BitmapDownloaderTask(ImageView imageView) {
				mImageViewReference = new WeakReference<ImageView>(imageView);
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				// Kept for onPostExecute, which needs it as the cache key and for the tag check.
				mUrl = params[0];
				return downloadBitmap(params[0], params[1]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null)
					return;
				// The bitmap is cached even when the view has moved on, so the next show of this
				// url finds it.
				addBitmapToCache(mUrl, bitmap);
				ImageView imageView = mImageViewReference.get();
				// The view may be gone or now waiting for another url; only a matching tag gets
				// the bitmap.
				if (imageView != null && mUrl.equals(imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}
	}
}
