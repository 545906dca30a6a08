/*
 * Shows one wallpaper preview from the shared MyApp.mServer state, chosen by currentTab and
 * flipPosition, and lets the user act on it or swipe to a neighbour. Each of the five buttons
 * stores an action code in mClickAction and calls doClickAction. Every action except favorite
 * needs the full wallpaper file in MyApp.DOWNLOAD_DIR; if the file is missing,
 * DownloadWallpaperTask resolves the URL, downloads it, records history and registers it with the
 * media store, and only then runs the chosen action. A horizontal fling changes the shared
 * flipPosition, starts a fresh instance of this activity that reads the new position in onCreate,
 * and finishes the current one. When a swipe comes near the end of a paged list,
 * FetchThumbQuietTask loads more thumbnails, and the tab's isFetchingPage flag blocks overlapping
 * fetches.
 */
package com.lanlanix.gano.bbhd3;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlanix.gano.bbhd3.ThumbActivity.ThumbDownloader;
import com.lanlanix.gano.bbhd3.crop.CropActivity;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Each instance shows exactly one list position; a swipe replaces the whole activity instead of
 * changing the image in place.
 */
public class FlipperActivity extends Activity {
	
	// 0 = set as wallpaper, 1 = set as contact, 2 = save, 3 = share, 4 = favorite
	int mClickAction = 0;
	
	/**
	 * Receives every touch on the activity through onTouchEvent, and its onFling callbacks drive
	 * the browsing.
	 */
	GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;
	
	MyImageView mWallpaperIv;
	MyThumb mThumb;
	/**
	 * Kept as a field so onDestroy can recycle the decoded thumbnail.
	 */
	Bitmap mBitmap;

	/**
	 * Each task clears and nulls its own reference in onPostExecute, so a non-null field means
	 * that task has been started and has not yet finished.
	 */
	WeakReference<LoadThumbTask> mLoadThumbTaskRef;
	WeakReference<FetchThumbQuietTask> mFetchThumbQuietTaskRef;
	WeakReference<DownloadWallpaperTask> mDownloadWallpaperTaskRef;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.flipper);
        
        setAdWhirl((LinearLayout)findViewById(R.id.ll_flipper));
        
        mWallpaperIv = (MyImageView)findViewById(R.id.iv_wallpaper);

        ((Button)findViewById(R.id.btn_set_as_wallpaper)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All five buttons only record a code, so every action goes through the shared
				// path in doClickAction.
				mClickAction = 0;
				doClickAction();
			}
		});

        ((Button)findViewById(R.id.btn_set_as_contact)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickAction = 1;
				doClickAction();
			}
		});
        
        ((Button)findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickAction = 2;
				doClickAction();
			}
		});
        
        ((Button)findViewById(R.id.btn_share)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickAction = 3;
				doClickAction();
			}
		});
        
        ((Button)findViewById(R.id.btn_favorite)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickAction = 4;
				doClickAction();
			}
		});
        
        mGestureDetector = new GestureDetector(new MyGestureDetector());
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return mGestureDetector.onTouchEvent(event);
            }
        };

        // Any failure in this block finishes the activity with a toast. If currentTab matches none
        // of the seven tabs, mThumb stays null and getLargeThumbUrl throws a NullPointerException.
        // An out-of-range flipPosition makes get throw IndexOutOfBoundsException.
        try {
	        if(MyApp.mServer.currentTab == Tabs.LATEST)
	        	mThumb = MyApp.mServer.latestTab.thumbList.get(MyApp.mServer.flipPosition);
	        else if(MyApp.mServer.currentTab == Tabs.POPULAR)
	        	mThumb = MyApp.mServer.popularTab.thumbList.get(MyApp.mServer.flipPosition);
	        else if(MyApp.mServer.currentTab == Tabs.RANDOM)
	        	mThumb = MyApp.mServer.randomTab.thumbList.get(MyApp.mServer.flipPosition);
	        else if(MyApp.mServer.currentTab == Tabs.CATEGORY)
	        	mThumb = MyApp.mServer.categoryTab.thumbList.get(MyApp.mServer.flipPosition);
	        else if(MyApp.mServer.currentTab == Tabs.SEARCH)
	        	mThumb = MyApp.mServer.searchTab.thumbList.get(MyApp.mServer.flipPosition);
	        else if(MyApp.mServer.currentTab == Tabs.FAVORITE)
	        	mThumb = MyApp.mServer.favoriteTab.thumbList.get(MyApp.mServer.flipPosition);
	        else if(MyApp.mServer.currentTab == Tabs.HISTORY)
	        	mThumb = MyApp.mServer.historyTab.thumbList.get(MyApp.mServer.flipPosition);

	        String imageUrl = mThumb.getLargeThumbUrl();
	        mLoadThumbTaskRef = new WeakReference<LoadThumbTask>(new LoadThumbTask());
			// The second argument is the cache path: THUMBNAIL_DIR plus the last URL segment with
			// its extension removed, so "a/b/abc.jpg" gives THUMBNAIL_DIR + "abc". If no "."
			// follows the last "/", substring throws and the catch below closes the activity.
			mLoadThumbTaskRef.get().execute(new String[] { imageUrl, MyApp.THUMBNAIL_DIR + imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.lastIndexOf(".")) });
        } catch(Exception e) {
        	Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }

		// The swipe hint appears only on the first launch. commit writes the flag synchronously,
		// so the next instance started by a swipe already sees false.
		SharedPreferences settings = getSharedPreferences("prefs_bbhd", Context.MODE_PRIVATE);
		boolean isFirstTime = settings.getBoolean("is_first_time", true);
		if(isFirstTime) {
			Toast.makeText(this, "Please swipe left or right to browse prevous or next wallpaper!", Toast.LENGTH_LONG).show();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("is_first_time", false);
			editor.commit();
		}

		setTitle(getString(R.string.app_name) + " - Set As " );
	}
	
	/**
	 * Adds the ad banner to the given layout. Its largest size is 320 by 52 density-independent
	 * pixels, rounded to pixels by adding 0.5 before truncating. At density 1.5 that gives 480 by
	 * 78.
	 */
	private void setAdWhirl(LinearLayout ll) {
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // 5 minutes
		AdWhirlTargeting.setKeywords("money cash win $ download free App Game date girl local singles "
				+ "Android MP3 music wallpaper Backgrounds video ringtone call buy TV mobile phone iphone "
				+ "ipad tablet Google Apple Windows Nokia Blackberry HTC MOTO Samsung Droid Galaxy Nexus "
				+ "secure deal car online your");
		AdWhirlTargeting.setTestMode(false);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int diWidth = 320;
		int diHeight = 52;
		final float density = getResources().getDisplayMetrics().density;
		adWhirlLayout.setAdWhirlInterface(new CustomEvent(adWhirlLayout, this));
		adWhirlLayout.setMaxWidth((int) (diWidth * density + 0.5F));
		adWhirlLayout.setMaxHeight((int) (diHeight * density + 0.5F));
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ll.addView(adWhirlLayout, adWhirlLayoutParams);
		ll.invalidate();
	}
	
	/**
	 * Loads the large thumbnail for the current position while progress dialog 30 is shown. Both
	 * the URL and the cache path go to ThumbDownloader.downloadBitmap.
	 */
	class LoadThumbTask extends MyAsyncTask<String, String, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(30);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A null bitmap leaves the image view empty, but the dialog below is still dismissed,
			// so the user is not left blocked.
			if(result != null) {
				mBitmap = result;
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(FlipperActivity.this, R.anim.fade_in);
				mWallpaperIv.startAnimation(myFadeInAnimation);
				mWallpaperIv.setImageBitmap(mBitmap);
			}
			
			try {
				// dismissDialog throws if no dialog with this id was shown through showDialog, so
				// the call is wrapped.
				dismissDialog(30);
			} catch(Exception e) {}
			
			if(mLoadThumbTaskRef != null) {
				mLoadThumbTaskRef.clear();
				mLoadThumbTaskRef = null;
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return ThumbDownloader.downloadBitmap(params[0], params[1]);
		}

	}

	/**
	 * The checks run in a fixed order. A missing SD card blocks every action, favorite included.
	 * Favorite never needs the file. Any other action downloads when the wallpaper URL is unknown
	 * or the file is not on disk, and otherwise runs at once. Example: wallpaperUrl is set, the
	 * file exists and mClickAction is 2, so only the "already saved" toast appears.
	 */
	void doClickAction() {
		if(!Helper.isSdCardMounted())
			Toast.makeText(this, R.string.toast_mount_sdcard, Toast.LENGTH_LONG).show();
		else if(mClickAction == 4)
			addToFavorite();
		else if(mThumb.wallpaperUrl == null || !(new File(MyApp.DOWNLOAD_DIR, mThumb.getThumbName() + mThumb.getSuffix())).exists()) {
			mDownloadWallpaperTaskRef = new WeakReference<DownloadWallpaperTask>(new DownloadWallpaperTask());
			mDownloadWallpaperTaskRef.get().execute(new String[] {});
		}
		else {
			// Builds the same name (thumb name plus suffix) that DownloadWallpaperTask writes, so
			// the existence check and the download agree on the path.
			File downloadFile = new File(MyApp.DOWNLOAD_DIR, mThumb.getThumbName() + mThumb.getSuffix());
			if(mClickAction == 0)
				setAsWallpaper(downloadFile.getAbsolutePath());
			else if(mClickAction == 1)
				setAsContact(downloadFile.getAbsolutePath());
			else if(mClickAction == 2)
				Toast.makeText(this, R.string.toast_wallpaper_already_saved, Toast.LENGTH_SHORT).show();
			else if(mClickAction == 3)
				shareWallpaper(downloadFile);
		}
	}
	
	/**
	 * Stores the thumb's getString() form in "favorites_list" under its thumb name. An existing
	 * key is never overwritten; the user gets a different toast instead.
	 */
	void addToFavorite() {
		if(mThumb != null) {
			SharedPreferences settings = getSharedPreferences("favorites_list", Context.MODE_PRIVATE);
			String thumbName = mThumb.getThumbName();
			if(!settings.contains(thumbName)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(thumbName, mThumb.getString());
				editor.commit();
				Toast.makeText(this, R.string.toast_wallpaper_favorite_success, Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(this, R.string.toast_wallpaper_already_favorite, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Works like addToFavorite but with "histories_list" and no toasts. An entry already present
	 * keeps its first stored value.
	 */
	void addToHistory() {
		if(mThumb != null) {
			SharedPreferences settings = getSharedPreferences("histories_list", Context.MODE_PRIVATE);
			String thumbName = mThumb.getThumbName();
			if(!settings.contains(thumbName)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(thumbName, mThumb.getString());
				editor.commit();
			}
		}
	}
	
	/**
	 * Resolves the full wallpaper URL, downloads it if needed, and then runs the action in
	 * mClickAction. Progress dialog 31 is shown for the whole task.
	 */
	class DownloadWallpaperTask extends MyAsyncTask<String, String, Boolean> {
		/**
		 * Assigned only partway through doInBackground, so it stays null if that method fails
		 * before this point. The failure branch below checks for null.
		 */
		File downloadFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(31);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			
			try {
				dismissDialog(31);
			} catch(Exception e) {}
			
			if(isSuccess) {
				// History and media-store registration happen before the action, so the saved file
				// is recorded even if the next activity or chooser is abandoned.
				addToHistory();
				insertIntoMediaGallery();
				if(mClickAction == 0)
					setAsWallpaper(downloadFile.getAbsolutePath());
				else if(mClickAction == 1)
					setAsContact(downloadFile.getAbsolutePath());
				else if(mClickAction == 2)
					Toast.makeText(FlipperActivity.this, "Successfully saved the wallpaper on your SD card:"+MyApp.DOWNLOAD_DIR, Toast.LENGTH_LONG).show();
				else if(mClickAction == 3)
					shareWallpaper(downloadFile);
			} else {
				// A partial file is deleted so that doClickAction's exists() check does not later
				// treat it as a finished download.
				if(downloadFile != null && downloadFile.exists())
					downloadFile.delete();
				Toast.makeText(FlipperActivity.this, "Failed to download the wallpaper, try it again later!", Toast.LENGTH_SHORT).show();
			}
			
			if(mDownloadWallpaperTaskRef != null) {
				mDownloadWallpaperTaskRef.clear();
				mDownloadWallpaperTaskRef = null;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Scrapes the full wallpaper URL from the thumb's download page. A null URL ends
				// the task as a failure.
				String wallpaperUrl = MyApp.mServer.fetchWallpaperUrl(mThumb.getDownloadPageUrl());
				if(wallpaperUrl == null)
					return false;
				// Caches the URL on the thumb and writes the thumb back into the current tab's
				// list at flipPosition. A later instance for this position can then skip straight
				// to the file check in doClickAction.
				mThumb.wallpaperUrl = wallpaperUrl;
				if (MyApp.mServer.currentTab == Tabs.LATEST) {
					MyApp.mServer.latestTab.thumbList.set(MyApp.mServer.flipPosition, mThumb);
				} else if (MyApp.mServer.currentTab == Tabs.POPULAR) {
					mThumb = MyApp.mServer.popularTab.thumbList.set(MyApp.mServer.flipPosition, mThumb);
				} else if (MyApp.mServer.currentTab == Tabs.RANDOM) {
					mThumb = MyApp.mServer.randomTab.thumbList.set(MyApp.mServer.flipPosition, mThumb);
				} else if (MyApp.mServer.currentTab == Tabs.CATEGORY) {
					mThumb = MyApp.mServer.categoryTab.thumbList.set(MyApp.mServer.flipPosition, mThumb);
				} else if (MyApp.mServer.currentTab == Tabs.SEARCH) {
					mThumb = MyApp.mServer.searchTab.thumbList.set(MyApp.mServer.flipPosition, mThumb);
				} else if (MyApp.mServer.currentTab == Tabs.FAVORITE) {
					mThumb = MyApp.mServer.favoriteTab.thumbList.set(MyApp.mServer.flipPosition, mThumb);
				} else if (MyApp.mServer.currentTab == Tabs.HISTORY) {
					mThumb = MyApp.mServer.historyTab.thumbList.set(MyApp.mServer.flipPosition, mThumb);
				}
				downloadFile = new File(MyApp.DOWNLOAD_DIR, mThumb.getThumbName() + mThumb.getSuffix());
				// A file already on disk counts as success without another network request.
				if(downloadFile.exists())
					return true;
				else
					return MyApp.mServer.downloadWallpaper(wallpaperUrl, downloadFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		void insertIntoMediaGallery() { // registers the downloaded file in the media store
			// The Handler belongs to the thread that calls this method, which is onPostExecute, so
			// the insert and the broadcast run after the current callback returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					ContentValues image = new ContentValues();
					String fileFullName = downloadFile.getAbsolutePath();
					// The title is the file name without its directory or extension: "…/abc.jpg"
					// becomes "abc". A file name with no "." makes substring throw here.
					String fileTitle = fileFullName.substring(fileFullName.lastIndexOf("/") + 1, fileFullName.lastIndexOf("."));
					long now = System.currentTimeMillis();
					image.put(Images.ImageColumns.TITLE, fileTitle);
					image.put(Images.ImageColumns.DISPLAY_NAME, fileTitle);
					image.put(Images.ImageColumns.DESCRIPTION, fileTitle);
					image.put(Images.ImageColumns.DATE_ADDED, Long.valueOf(now));
					image.put(Images.ImageColumns.DATE_TAKEN, Long.valueOf(now));
					image.put(Images.ImageColumns.DATE_MODIFIED, Long.valueOf(now));
					// The MIME type is always image/jpeg, whatever suffix getSuffix gave the file.
					image.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
					image.put(Images.ImageColumns.ORIENTATION, Integer.valueOf(0));
					// The bucket id comes from the hash of the full path, so the same file always
					// maps to the same bucket.
					image.put(Images.ImageColumns.BUCKET_ID, fileFullName.hashCode());
					image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, fileTitle);
					image.put(Images.ImageColumns.SIZE, downloadFile.length());
					image.put(Images.ImageColumns.DATA, fileFullName);

					FlipperActivity.this.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, image);

					// Asks the media scanner to scan the new file.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(downloadFile));
					sendBroadcast(intent);
				}
			});
		}

	}
	
	/**
	 * setAsWallpaper and setAsContact both open CropActivity with the file path. They differ only
	 * in the BUNDLE_IS_SET_AS_CONTACT flag.
	 */
	void setAsWallpaper(String filePath) {
		Intent setAsWallpaperIntent = new Intent(this, CropActivity.class);
		setAsWallpaperIntent.putExtra("BUNDLE_DOWNLOAD_FILE_PATH", filePath);
		setAsWallpaperIntent.putExtra("BUNDLE_IS_SET_AS_CONTACT", false);
		startActivity(setAsWallpaperIntent);
	}
	
	void setAsContact(String filePath) {
		Intent setAsContactIntent = new Intent(this, CropActivity.class);
		setAsContactIntent.putExtra("BUNDLE_DOWNLOAD_FILE_PATH", filePath);
		setAsContactIntent.putExtra("BUNDLE_IS_SET_AS_CONTACT", true);
		startActivity(setAsContactIntent);
	}
	
	/**
	 * Sends the image as a file Uri in EXTRA_STREAM with a fixed subject and text, and lets the
	 * user pick the target app through a chooser.
	 */
	void shareWallpaper(File file) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "I want to share a cool wallpaper with you via Backgrounds Box. \n\nIt is a must-have wallpaper app, just install and try it.\n\n http://market.android.com/details?id=com.lanlanix.gano.bbhd3");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Cool wallpaper from Backgrounds Box");
        Uri wallpaperUri = Uri.fromFile(file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, wallpaperUri);
        startActivity(Intent.createChooser(shareIntent, "Share via:"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mBitmap != null) {
			// Frees the thumbnail's pixel memory. Once recycled, the bitmap cannot be drawn again.
			mBitmap.recycle();
			mBitmap = null;
		}
		
		// Dialog 31 is removed here; dialog 30 is not removed in this method.
		removeDialog(31);
	}
	
	/**
	 * flipPosition must already hold the target index, because the new instance reads it in
	 * onCreate. overridePendingTransition has to follow startActivity to apply the slide, and
	 * finish keeps only one viewer on the back stack.
	 */
	void swipeFromRightToLeft() {
		Intent intent = new Intent(this, FlipperActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_left, R.anim.slide_right_left);
		finish();
	}
	
	/**
	 * Starts the next-page fetch. The caller has already set isFetchingPage and increased
	 * loadedPage.
	 */
	void startFetchThumbQuietTask() {
		mFetchThumbQuietTaskRef = new WeakReference<FetchThumbQuietTask>(new FetchThumbQuietTask());
		mFetchThumbQuietTaskRef.get().execute(new String[] {});
	}
	
	void swipeFromLeftToRight() {
		Intent intent = new Intent(this, FlipperActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_right, R.anim.slide_left_right);
		finish();
	}
	
	/**
	 * Undoes the increment made by onFling, so the position stays on the last valid index.
	 * Example: size 20 and position 19 becomes 20, then goes back to 19.
	 */
	void showToastIfLastWallpaper() {
		Toast.makeText(FlipperActivity.this, R.string.toast_last_wallpaper, Toast.LENGTH_SHORT).show();
		MyApp.mServer.flipPosition--;
	}
	
	/**
	 * Clamps the position made negative by onFling back to the first item. Example: position 0
	 * becomes -1, then 0.
	 */
	void showToastIfFirstWallpaper() {
		if(MyApp.mServer.flipPosition < 0)
			MyApp.mServer.flipPosition = 0;
		Toast.makeText(FlipperActivity.this, R.string.toast_first_wallpaper, Toast.LENGTH_SHORT).show();
	}
	
/**
 * Thresholds are in the pixel units of MotionEvent coordinates. A fling counts only if vertical
 * drift is at most 250, horizontal travel is over 120 and the horizontal speed is over 200.
 */
class MyGestureDetector extends SimpleOnGestureListener {
    private final int SWIPE_MIN_DISTANCE = 120;
    private final int SWIPE_MAX_OFF_PATH = 250;
    private final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Mostly vertical flings are ignored, so a diagonal drag does not change the picture.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
            // right to left swipe
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// The index moves forward before the bounds check. Each branch below either starts
            	// the next instance or undoes the step through showToastIfLastWallpaper.
            	MyApp.mServer.flipPosition++;

        		if(MyApp.mServer.currentTab == Tabs.LATEST) {
            		int totalThumbsSize = MyApp.mServer.latestTab.thumbList.size();
                	if(MyApp.mServer.flipPosition >= totalThumbsSize)
                		showToastIfLastWallpaper();
            		else {
            			// Prefetch starts when the new position is within the last six items.
            			// Example: size 30 and position 24 meets 24 >= 24. loadedPage is increased
            			// before the fetch, and isFetchingPage blocks further prefetches until
            			// FetchThumbQuietTask clears it.
            			if(!MyApp.mServer.latestTab.isFetchingPage && !MyApp.mServer.latestTab.isLastPage && MyApp.mServer.flipPosition >= totalThumbsSize - 6) {
	        		    	MyApp.mServer.latestTab.isFetchingPage = true;
	        		    	MyApp.mServer.latestTab.loadedPage++;
	        		    	startFetchThumbQuietTask();
            			}
	            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
		               		swipeFromRightToLeft();
            		}
	            }
        		else if(MyApp.mServer.currentTab == Tabs.POPULAR) {
            		int totalThumbsSize = MyApp.mServer.popularTab.thumbList.size();
                	if(MyApp.mServer.flipPosition >= totalThumbsSize)
                		showToastIfLastWallpaper();
            		else {
            			if(!MyApp.mServer.popularTab.isFetchingPage && !MyApp.mServer.popularTab.isLastPage && MyApp.mServer.flipPosition >= totalThumbsSize - 6) {
	        		    	MyApp.mServer.popularTab.isFetchingPage = true;
	        		    	MyApp.mServer.popularTab.loadedPage++;
	        		    	startFetchThumbQuietTask();
            			}
	            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
		               		swipeFromRightToLeft();
            		}
	            }
        		else if(MyApp.mServer.currentTab == Tabs.RANDOM) {
            		int totalThumbsSize = MyApp.mServer.randomTab.thumbList.size();
                	if(MyApp.mServer.flipPosition >= totalThumbsSize)
                		showToastIfLastWallpaper();
            		else {
            			if(!MyApp.mServer.randomTab.isFetchingPage && !MyApp.mServer.randomTab.isLastPage && MyApp.mServer.flipPosition >= totalThumbsSize - 6) {
	        		    	MyApp.mServer.randomTab.isFetchingPage = true;
	        		    	MyApp.mServer.randomTab.loadedPage++;
	        		    	startFetchThumbQuietTask();
            			}
	            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
		               		swipeFromRightToLeft();
            		}
	            }
        		else if(MyApp.mServer.currentTab == Tabs.CATEGORY) {
            		int totalThumbsSize = MyApp.mServer.categoryTab.thumbList.size();
                	if(MyApp.mServer.flipPosition >= totalThumbsSize)
                		showToastIfLastWallpaper();
            		else {
            			if(!MyApp.mServer.categoryTab.isFetchingPage && !MyApp.mServer.categoryTab.isLastPage && MyApp.mServer.flipPosition >= totalThumbsSize - 6) {
	        		    	MyApp.mServer.categoryTab.isFetchingPage = true;
	        		    	MyApp.mServer.categoryTab.loadedPage++;
	        		    	startFetchThumbQuietTask();
            			}
	            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
		               		swipeFromRightToLeft();
            		}
	            }
        		else if(MyApp.mServer.currentTab == Tabs.SEARCH) {
            		int totalThumbsSize = MyApp.mServer.searchTab.thumbList.size();
                	if(MyApp.mServer.flipPosition >= totalThumbsSize)
                		showToastIfLastWallpaper();
            		else {
            			if(!MyApp.mServer.searchTab.isFetchingPage && !MyApp.mServer.searchTab.isLastPage && MyApp.mServer.flipPosition >= totalThumbsSize - 6) {
	        		    	MyApp.mServer.searchTab.isFetchingPage = true;
	        		    	MyApp.mServer.searchTab.loadedPage++;
	        		    	startFetchThumbQuietTask();
            			}
	            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
		               		swipeFromRightToLeft();
            		}
	            }
        		else if(MyApp.mServer.currentTab == Tabs.FAVORITE) {
            		// Favorite and history lists never prefetch; a swipe past their end only shows
            		// the last-item toast.
            		int totalThumbsSize = MyApp.mServer.favoriteTab.thumbList.size();
                	if(MyApp.mServer.flipPosition >= totalThumbsSize)
                		showToastIfLastWallpaper();
            		else {
	            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
		               		swipeFromRightToLeft();
            		}
        		}
        		else if(MyApp.mServer.currentTab == Tabs.HISTORY) {
            		int totalThumbsSize = MyApp.mServer.historyTab.thumbList.size();
                	if(MyApp.mServer.flipPosition >= totalThumbsSize)
                		showToastIfLastWallpaper();
            		else {
	            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
		               		swipeFromRightToLeft();
            		}
        		}
            }
            // left to right swipe
            else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// The index moves backward first. Any index outside 0 to size minus 1 falls to
            	// showToastIfFirstWallpaper, which clamps it to 0.
            	MyApp.mServer.flipPosition--;
        		if(MyApp.mServer.currentTab == Tabs.LATEST) {
            		int totalThumbsSize = MyApp.mServer.latestTab.thumbList.size();
            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
            			swipeFromLeftToRight();
            		else
            			showToastIfFirstWallpaper();
        		}
        		else if(MyApp.mServer.currentTab == Tabs.POPULAR) {
            		int totalThumbsSize = MyApp.mServer.popularTab.thumbList.size();
            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
            			swipeFromLeftToRight();
            		else
            			showToastIfFirstWallpaper();
        		}
        		else if(MyApp.mServer.currentTab == Tabs.RANDOM) {
            		int totalThumbsSize = MyApp.mServer.randomTab.thumbList.size();
            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
            			swipeFromLeftToRight();
            		else
            			showToastIfFirstWallpaper();
        		}
        		else if(MyApp.mServer.currentTab == Tabs.CATEGORY) {
            		int totalThumbsSize = MyApp.mServer.categoryTab.thumbList.size();
            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
            			swipeFromLeftToRight();
            		else
            			showToastIfFirstWallpaper();
        		}
        		else if(MyApp.mServer.currentTab == Tabs.SEARCH) {
            		int totalThumbsSize = MyApp.mServer.searchTab.thumbList.size();
            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
            			swipeFromLeftToRight();
            		else
            			showToastIfFirstWallpaper();
        		}
        		else if(MyApp.mServer.currentTab == Tabs.FAVORITE) {
            		int totalThumbsSize = MyApp.mServer.favoriteTab.thumbList.size();
            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
            			swipeFromLeftToRight();
            		else
            			showToastIfFirstWallpaper();
        		}
        		else if(MyApp.mServer.currentTab == Tabs.HISTORY) {
            		int totalThumbsSize = MyApp.mServer.historyTab.thumbList.size();
            		if(MyApp.mServer.flipPosition >= 0 && MyApp.mServer.flipPosition < totalThumbsSize)
            			swipeFromLeftToRight();
            		else
            			showToastIfFirstWallpaper();
        		}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Without this forwarding, touches on the activity never reach the gesture detector and
		// swipes do nothing.
		return mGestureDetector.onTouchEvent(me);
	}
	
	/**
	 * Fetches another page through parseServer without a dialog. On completion it clears
	 * isFetchingPage for whichever tab is current at that moment; the favorite and history tabs
	 * are not touched here.
	 */
	class FetchThumbQuietTask extends MyAsyncTask<String, String, Boolean> {
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if(MyApp.mServer.currentTab == Tabs.LATEST)
				MyApp.mServer.latestTab.isFetchingPage = false;
			else if(MyApp.mServer.currentTab == Tabs.POPULAR)
				MyApp.mServer.popularTab.isFetchingPage = false;
			else if(MyApp.mServer.currentTab == Tabs.RANDOM)
				MyApp.mServer.randomTab.isFetchingPage = false;
			else if(MyApp.mServer.currentTab == Tabs.CATEGORY)
				MyApp.mServer.categoryTab.isFetchingPage = false;
			else if(MyApp.mServer.currentTab == Tabs.SEARCH)
				MyApp.mServer.searchTab.isFetchingPage = false;				
			
			if(mFetchThumbQuietTaskRef != null) {
				mFetchThumbQuietTaskRef.clear();
				mFetchThumbQuietTaskRef = null;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return MyApp.mServer.parseServer();
		}
		
	}
	
	/**
	 * Builds the two blocking progress dialogs: 30 while the thumbnail loads and 31 while the
	 * wallpaper downloads. Neither can be cancelled by the user, so only the tasks' dismissDialog
	 * calls close them. Any other id goes to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog pd = null;
		switch (id) {
			case 30:
				dialog = pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.dialog_loading_msg));
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				break;
			case 31:
				dialog = pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.toast_wallpaper_downloading));
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				break;
			default:
				dialog = super.onCreateDialog(id);
		} 
		return dialog;
	}

}
