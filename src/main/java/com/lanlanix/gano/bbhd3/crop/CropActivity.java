/*
 * Loads an image from a file path, lets the user choose one of four wallpaper fitting modes or a
 * contact-icon mode, and saves the chosen crop either as the wallpaper or as a contact's photo.
 * changeSetMode sets the aspect and output sizes for the mode. loadBitmap then decodes a
 * subsampled, rescaled copy into mBitmap, and startFaceDetection shows it with a centred
 * HighlightView crop box, using a background job and the shared Handler. SaveTask runs
 * onSaveClicked, which copies the box out of mBitmap, scales it to the output size, applies it and
 * writes a JPEG. In contact mode a contact picker follows, and onActivityResult reads that JPEG
 * back into the picked contact's photo row.
 */
package com.lanlanix.gano.bbhd3.crop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlanix.gano.bbhd3.CustomEvent;
import com.lanlanix.gano.bbhd3.Helper;
import com.lanlanix.gano.bbhd3.MyAsyncTask;
import com.lanlanix.gano.bbhd3.R;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class CropActivity extends MonitoredActivity {
	private static final int PICK_CONTACT_REQUEST = 1;
	final Handler mHandler = new Handler();
	String mDownloadFilePath;
	boolean mSaving; // Whether the "save" button is already clicked
	/**
	 * mScale and mScaleUp steer the final transform in onSaveClicked: with mScaleUp false, a crop
	 * smaller than the output is centred on a border rather than enlarged.
	 */
	boolean mScale = true;
	private boolean mScaleUp = false;
	final boolean RECYCLE_INPUT = true;
	final boolean mCircleCrop = false;
	/**
	 * Output size in pixels for both the decoded image and the saved crop; changeSetMode sets it
	 * per mode, and loadBitmap sets it for NONCROP_SCROLL.
	 */
	int mOutputX;
	int mOutputY;
	/**
	 * Aspect of the crop box in makeDefault; it also decides whether HighlightView keeps a fixed
	 * ratio (both non-zero).
	 */
	int mAspectX;
	int mAspectY;
	boolean mIsSetAsContact;

	/**
	 * Holds the running save task; cleared in onPostExecute.
	 */
	WeakReference<SaveTask> mSaveTaskRef;
	/**
	 * The decoded, screen-scaled image that is shown and cropped; cleanup recycles it and sets it
	 * to null.
	 */
	Bitmap mBitmap;
	final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	HighlightView mHighlightView;
	SetMode mSetMode = SetMode.CROP_SCROLL;
	WallpaperManager mWallpaperManager;
	/**
	 * Saved wallpapers are copied here, and contact photos go to PHOTO_DIR, both under the source
	 * file's name.
	 */
	final String HISTORY_DIR = "/sdcard/.BBHD3/history/";
	final String PHOTO_DIR = "/sdcard/.BBHD3/contactIcon/";

	// widgets
	TextView mImageInfoTv;
	CropImageView mImageView;
	Button mCropScrollBtn;
	Button mCropNonscrollBtn;
	Button mNoncropScrollBtn;
	Button mNoncropNonscrollBtn;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.crop);
		setAdWhirl((LinearLayout) findViewById(R.id.ll_crop));
		mImageView = (CropImageView) findViewById(R.id.image);
		mImageView.mContext = this;
		mImageInfoTv = (TextView) findViewById(R.id.tv_image_info);
		// Screen size must be read before changeSetMode, since every mode's output size comes from
		// it.
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mWallpaperManager = WallpaperManager.getInstance(this);

		if (Helper.isSdCardMounted()) {
			File historyDir = new File(HISTORY_DIR);
			if (!historyDir.exists())
				historyDir.mkdirs();

			File photoDir = new File(PHOTO_DIR);
			if (!photoDir.exists())
				photoDir.mkdirs();

			// Retrieve data
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			Uri dataUri = intent.getData();
			// The image path comes from the download extra, or else from the data Uri's MediaStore
			// path; with extras present but no path, the activity closes.
			if (extras != null) {
				mDownloadFilePath = extras.getString("BUNDLE_DOWNLOAD_FILE_PATH");
				mIsSetAsContact = extras.getBoolean("BUNDLE_IS_SET_AS_CONTACT", false);
				if (mDownloadFilePath == null && dataUri != null)
					mDownloadFilePath = getRealPathFromURI(dataUri);
				if (mDownloadFilePath == null) {
					Toast.makeText(this, "Unexpected error occurred, please try it again later!", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			}

			// Bind buttons
			mCropScrollBtn = (Button) findViewById(R.id.btn_crop_scroll);
			mCropScrollBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSetMode = SetMode.CROP_SCROLL;
					changeSetMode();
				}
			});
			mCropNonscrollBtn = (Button) findViewById(R.id.btn_crop_nonscroll);
			mCropNonscrollBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSetMode = SetMode.CROP_NONSCROLL;
					changeSetMode();
				}
			});
			mNoncropScrollBtn = (Button) findViewById(R.id.btn_noncrop_scroll);
			mNoncropScrollBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSetMode = SetMode.NONCROP_SCROLL;
					changeSetMode();
				}
			});
			mNoncropNonscrollBtn = (Button) findViewById(R.id.btn_noncrop_nonscroll);
			mNoncropNonscrollBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSetMode = SetMode.NONCROP_NONSCROLL;
					changeSetMode();
				}
			});

			findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cleanup();
					finish();
				}
			});

			findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each click starts a new SaveTask; onSaveClicked's mSaving flag makes any
					// later run return false.
					mSaveTaskRef = new WeakReference<CropActivity.SaveTask>(new SaveTask());
					mSaveTaskRef.get().execute();
				}
			});

			// Sets the starting mode before the first changeSetMode call, which loads the bitmap
			// and places the crop box.
			if (!mIsSetAsContact) {
				mSetMode = SetMode.CROP_SCROLL;
				setTitle(getString(R.string.app_name) + " - Crop Wallpaper");
			} else {
				mSetMode = SetMode.CONTACT_ICON;
				setTitle(getString(R.string.app_name) + " - Crop Contact Icon");
			}
			changeSetMode();
		} else {
			Toast.makeText(this, R.string.toast_mount_sdcard, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void setAdWhirl(LinearLayout ll) {
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
		// Config expiry of 5 minutes in milliseconds (1000 * 60 * 5).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setKeywords("money cash win $ download free App Game date girl local singles Android MP3 music wallpaper Backgrounds video ringtone call buy TV mobile phone iphone ipad tablet Google Apple Windows Nokia Blackberry HTC MOTO Samsung Droid Galaxy Nexus secure deal car online your");
		AdWhirlTargeting.setTestMode(false);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int diWidth = 320;
		int diHeight = 52;
		float density = getResources().getDisplayMetrics().density;
		adWhirlLayout.setAdWhirlInterface(new CustomEvent(adWhirlLayout, this));
		// The 320x52 dp cap is converted to pixels with +0.5 rounding, e.g. density 1.5 gives
		// 480x78.
		adWhirlLayout.setMaxWidth((int) (diWidth * density + 0.5f));
		adWhirlLayout.setMaxHeight((int) (diHeight * density + 0.5f));
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ll.addView(adWhirlLayout, adWhirlLayoutParams);
		ll.invalidate();
	}

	/**
	 * Drops the progress dialog with id 32 that SaveTask shows.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeDialog(32);
	}

	/**
	 * Back releases the bitmap and closes; other keys return false without being consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cleanup();
			finish();
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns null when the query gives no cursor or no row.
	 */
	String getRealPathFromURI(Uri contentUri) {
		// Reads the DATA column of the first row; getColumnIndexOrThrow throws if the provider
		// lacks that column.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		String ret = null;
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				ret = cursor.getString(column_index);
			cursor.close();
		}
		return ret;
	}

	/**
	 * Detaches the image from the view before recycling, so the view never draws a recycled
	 * bitmap.
	 */
	void cleanup() {
		mImageView.cleanUp();
		mImageView.setImageBitmap(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}

	/**
	 * Returns null on any exception, and changeSetMode treats that as an error and finishes.
	 */
	Bitmap loadBitmap() {
		cleanup();
		Bitmap ret = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			File file = new File(mDownloadFilePath);
			FileInputStream inputStream = new FileInputStream(file);
			// With inJustDecodeBounds, only outWidth/outHeight are filled and no pixels are
			// allocated.
			BitmapFactory.decodeStream(inputStream, null, options); // Just
																	// decode
																	// boundary
			int originalWidth = options.outWidth;
			int originalHeight = options.outHeight;
			inputStream.close();

			// The info text is filled only while empty, so it shows the original file's size from
			// the first load.
			if (mImageInfoTv.getText().equals("")) {
				StringBuffer sb = new StringBuffer("Width:");
				sb.append(originalWidth).append("px, ").append("Height:").append(originalHeight).append("px, ").append("Size:").append(file.length())
						.append(" bytes");
				mImageInfoTv.setText(sb.toString());
			}

			// Calculate scale
			int sampleSize = 1;
			// NONCROP_SCROLL keeps the image's own aspect at screen height, e.g. 2000x1500 on an
			// 800px-tall screen gives output 1066x800.
			if (mSetMode == SetMode.NONCROP_SCROLL) {
				mAspectX = originalWidth;
				mAspectY = originalHeight;
				mOutputY = mDisplayMetrics.heightPixels;
				mOutputX = mAspectX * mOutputY / mAspectY;
			}
			// The sample size halves both sides while each half is still at least requiredSize:
			// for 4000x3000 and requiredSize 800, one pass gives 2000x1500 and sampleSize 2.
			float xScale = 1.0f * originalWidth / mOutputX;
			float yScale = 1.0f * originalHeight / mOutputY;
			int requiredSize = mOutputY;
			if (xScale < yScale)
				requiredSize = mOutputX;
			while (originalWidth / 2 >= requiredSize && originalHeight / 2 >= requiredSize) { // double
				originalWidth /= 2;
				originalHeight /= 2;
				sampleSize *= 2;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[32 * 1024];
			inputStream = new FileInputStream(new File(mDownloadFilePath));
			// Decodes again with the chosen sample size, so the full-resolution image is never
			// held in memory.
			Bitmap source = BitmapFactory.decodeStream(inputStream, null, options); // Take
																					// out
																					// bitmap.
			inputStream.close();

			// Calculate real scale
			int decodedWidth = source.getWidth();
			int decodedHeight = source.getHeight();
			float widthRatio = 1.0f * decodedWidth / mOutputX;
			float heightRatio = 1.0f * decodedHeight / mOutputY;
			// Example: decoded 2000x1500 with output 960x800 gives ratios 2.083 and 1.875; min
			// gives 1066x800, which covers the output, and max gives 960x720, which fits inside
			// it.
			float minRatio = Math.min(widthRatio, heightRatio);
			float maxRatio = Math.max(widthRatio, heightRatio);

			if (mSetMode == SetMode.NONCROP_NONSCROLL) // Should show full
														// photo, so use
														// max(height,weight).
				ret = transform(new Matrix(), source, (int) (decodedWidth / maxRatio), (int) (decodedHeight / maxRatio), false, true);
			else
				// Use min(height,weight)
				ret = transform(new Matrix(), source, (int) (decodedWidth / minRatio), (int) (decodedHeight / minRatio), false, true);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Updates the four mode buttons (the _1 drawable for the active one) and sets aspect/output
	 * for the mode, then reloads the bitmap. On a 480x800 screen, CROP_SCROLL gives 960x800 (two
	 * screens wide), and the non-scroll modes give 480x800.
	 */
	void changeSetMode() {
		Resources rs = getResources();
		if (mSetMode == SetMode.CROP_SCROLL) {
			mCropScrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.crop_scroll_1));
			Toast.makeText(this, "Crop, Scrollable", Toast.LENGTH_SHORT).show();
			mAspectX = 2 * mDisplayMetrics.widthPixels;
			mAspectY = mDisplayMetrics.heightPixels;
			mOutputX = mAspectX;
			mOutputY = mAspectY;
		} else
			mCropScrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.crop_scroll_2));

		if (mSetMode == SetMode.CROP_NONSCROLL) {
			mCropNonscrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.crop_nonscroll_1));
			Toast.makeText(this, "Crop, Non-scrollable", Toast.LENGTH_SHORT).show();
			mAspectX = mDisplayMetrics.widthPixels;
			mAspectY = mDisplayMetrics.heightPixels;
			mOutputX = mAspectX;
			mOutputY = mAspectY;
		} else
			mCropNonscrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.crop_nonscroll_2));

		if (mSetMode == SetMode.NONCROP_SCROLL) {
			mNoncropScrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.noncrop_scroll_1));
			Toast.makeText(this, "Non-crop, Scrollable", Toast.LENGTH_SHORT).show();
		} else
			mNoncropScrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.noncrop_scroll_2));

		if (mSetMode == SetMode.NONCROP_NONSCROLL) {
			mNoncropNonscrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.noncrop_nonscroll_1));
			Toast.makeText(this, "Non-crop, Non-scrollable", Toast.LENGTH_SHORT).show();
			mAspectX = mDisplayMetrics.widthPixels;
			mAspectY = mDisplayMetrics.heightPixels;
			mOutputX = mAspectX;
			mOutputY = mAspectY;
		} else
			mNoncropNonscrollBtn.setBackgroundDrawable(rs.getDrawable(R.drawable.noncrop_nonscroll_2));

		// Contact mode hides the mode buttons and uses a fixed 300x300 crop and output.
		if (mSetMode == SetMode.CONTACT_ICON) {
			mCropScrollBtn.setVisibility(View.INVISIBLE);
			mCropNonscrollBtn.setVisibility(View.INVISIBLE);
			mNoncropScrollBtn.setVisibility(View.INVISIBLE);
			mNoncropNonscrollBtn.setVisibility(View.INVISIBLE);
			mAspectX = 300;
			mAspectY = 300;
			mOutputX = mAspectX;
			mOutputY = mAspectY;
		}
		// The bitmap is decoded again on each mode change, because the scale depends on the mode's
		// output size.
		mBitmap = loadBitmap();
		if (mBitmap == null) {
			Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
			finish();
		} else
			startFaceDetection();
	}

	/**
	 * Builds the initial crop box; run is called from the background job and posts the view work
	 * to the UI thread through mHandler.
	 */
	Runnable mRunFaceDetection = new Runnable() {
		float scale = 1F;
		Matrix imageMatrix;

		// Crop box size in mBitmap pixels: scroll modes and CROP_NONSCROLL span the full height at
		// mAspectX/mAspectY, NONCROP_NONSCROLL takes the whole image, and contact mode takes a
		// fixed 300x300.
		void makeDefault() {
			HighlightView hv = new HighlightView(mImageView);
			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();
			Rect imageRect = new Rect(0, 0, width, height);
			int cropWidth = 0;
			int cropHeight = 0;
			if (mSetMode == SetMode.CROP_NONSCROLL) {
				cropHeight = height;
				cropWidth = mAspectX * cropHeight / mAspectY;
			}
			if (mSetMode == SetMode.NONCROP_NONSCROLL) {
				cropWidth = width;
				cropHeight = height;
			}
			if (mSetMode == SetMode.CROP_SCROLL || mSetMode == SetMode.NONCROP_SCROLL) {
				cropHeight = height;
				cropWidth = mAspectX * cropHeight / mAspectY;
			}
			if (mSetMode == SetMode.CONTACT_ICON) {
				cropHeight = mAspectY;
				cropWidth = mAspectX;
			}
			// Center the crop rectangle in the image
			int x = (width - cropWidth) / 2;
			// Centring example: bitmap 1066x800 with aspect 960:800 gives a 960x800 box at x =
			// (1066-960)/2 = 53, y = 0.
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			// imageMatrix must already hold the view's matrix, which run reads before posting
			// this.
			hv.setup(imageMatrix, imageRect, cropRect, false, mAspectX != 0 && mAspectY != 0);
			mImageView.add(hv);
		}

		public void run() {
			imageMatrix = mImageView.getImageMatrix();
			scale = 1F / scale;
			mHandler.post(new Runnable() {
				public void run() {
					makeDefault();
					mImageView.invalidate();
					// Only a single highlight gets focus and becomes mHighlightView, which
					// onSaveClicked reads the crop rect from.
					if (mImageView.mHighlightViews.size() == 1) {
						mHighlightView = mImageView.mHighlightViews.get(0);
						mHighlightView.setFocus(true);
					}
				}
			});
		}
	};

	/**
	 * Shows mBitmap, then runs a background job under a progress dialog that re-centres the view
	 * on the UI thread and waits for it before placing the crop box.
	 */
	void startFaceDetection() {
		if (isFinishing())
			return;

		mImageView.setImageBitmapResetBase(mBitmap, true);
		startBackgroundJob(this, null, getResources().getString(R.string.runningFaceDetection), new Runnable() {
			public void run() {
				// The latch makes the background thread wait until the posted UI work has
				// finished, so mRunFaceDetection sees the centred matrix.
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = mBitmap;
				mHandler.post(new Runnable() {
					public void run() {
						// b was read from mBitmap just before posting, so the swap runs only if
						// mBitmap changed in between and b is non-null.
						if (b != mBitmap && b != null) {
							mImageView.setImageBitmapResetBase(b, true);
							if (mBitmap != null) {
								mBitmap.recycle();
								mBitmap = null;
							}
							mBitmap = b;
						}
						if (mImageView.getScale() == 1F)
							mImageView.center(true, true);
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// Runs on the background thread, after the UI work has finished.
				mRunFaceDetection.run();
			}
		}, mHandler);
	}

	// Create background thread to perform long-running job
	private static void startBackgroundJob(MonitoredActivity activity, String title, String message, Runnable job, Handler handler) {
		// Indeterminate, non-cancelable dialog; BackgroundJob dismisses it.
		ProgressDialog progressDialog = ProgressDialog.show(activity, title, message, true, false);
		Thread thread = new Thread(new BackgroundJob(activity, job, progressDialog, handler));
		thread.start();
	}

	/**
	 * Runs a job on its own thread and ties its progress dialog to the activity's life cycle: it
	 * is hidden on stop, shown again on start, and torn down when the job ends or the activity is
	 * destroyed.
	 */
	static class BackgroundJob extends MonitoredActivity.LifeCycleAdapter implements Runnable {
		final MonitoredActivity mActivity;
		final ProgressDialog mDialog;
		private final Runnable mJob;
		private final Handler mHandler;
		/**
		 * Cleanup unregisters the listener and dismisses the dialog only while it is still
		 * attached to a window.
		 */
		private final Runnable mCleanupRunner = new Runnable() {
			public void run() {
				mActivity.removeLifeCycleListener(BackgroundJob.this);
				if (mDialog.getWindow() != null)
					mDialog.dismiss();
			}
		};

		public BackgroundJob(MonitoredActivity activity, Runnable job, ProgressDialog dialog, Handler handler) {
			mActivity = activity;
			mDialog = dialog;
			mJob = job;
			// Registers itself at construction, before the thread starts, so no life-cycle event
			// is missed.
			mActivity.addLifeCycleListener(this);
			mHandler = handler;
		}

		public void run() {
			try {
				mJob.run();
			} finally {
				// The finally block posts cleanup to the handler's thread even if the job throws.
				mHandler.post(mCleanupRunner);
			}
		}

		@Override
		public void onActivityDestroyed(MonitoredActivity activity) {
			// On destroy, cleanup runs at once and any pending posted cleanup is removed.
			mCleanupRunner.run();
			mHandler.removeCallbacks(mCleanupRunner);
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity) {
			mDialog.hide();
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity) {
			mDialog.show();
		}
	}

	/**
	 * Returns false if a save is already underway. Otherwise it copies the highlight rect out of
	 * mBitmap, scales it to the output size, applies it as wallpaper or keeps it for the contact,
	 * and writes a JPEG, returning true once the file is flushed.
	 */
	boolean onSaveClicked() {
		if (mSaving)
			return false;
		mSaving = true;
		Bitmap croppedImage;
		Rect r = mHighlightView.getCropRect();
		int width = r.width();
		int height = r.height();
		// RGB_565 matches the bitmaps built in transform; the crop is copied 1:1 in mBitmap
		// pixels.
		croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, width, height);
		// The draw finishes before the release below is posted, so mBitmap is no longer needed
		// after this line.
		canvas.drawBitmap(mBitmap, r, dstRect, null);

		// Release bitmap memory as soon as possible
		runOnUiThread(new Runnable() {
			public void run() {
				mImageView.clear();
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
			}
		});

		// transform
		if (mOutputX != 0 && mOutputY != 0 && mScale)
			croppedImage = transform(new Matrix(), croppedImage, mOutputX, mOutputY, mScaleUp, RECYCLE_INPUT);

		// 只有在合法的包名下才能返回可用的图片
		if (!getPackageName().equals("com.lanlanix.gano.bbhd3")) {
			throw new InternalError();
		}

		// transform with RECYCLE_INPUT may have recycled the unscaled crop, so only croppedImage
		// is used from here on.
		if (croppedImage != null) {
			// Set the wallpaper if needed and write the cropped image to a file.
			FileOutputStream out = null;
			try {
				if (!mIsSetAsContact) {
					// The wallpaper is set before the file is written; suggestDesiredDimensions
					// uses the mode's output size, e.g. 960x800 for a scrollable wallpaper.
					mWallpaperManager.setBitmap(croppedImage);
					mWallpaperManager.suggestDesiredDimensions(mOutputX, mOutputY);
					// Backup
					File file = new File(HISTORY_DIR, mDownloadFilePath.substring(mDownloadFilePath.lastIndexOf("/") + 1));
					// The name is the text after the last '/', or the whole path if it has none.
					out = new FileOutputStream(file);
				} else { // for contact photo
					// onActivityResult reads this same file back by the same name.
					File photoFile = new File(PHOTO_DIR, mDownloadFilePath.substring(mDownloadFilePath.lastIndexOf("/") + 1));
					out = new FileOutputStream(photoFile);
				}
				// JPEG at quality 100; the file is flushed here, and finally closes it on every
				// path.
				croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return false;
	}

	/**
	 * Id 32 is the save progress dialog used by SaveTask and onDestroy.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 32:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.dialog_process_msg));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Shows dialog 32 while saving. In wallpaper mode a successful save closes the activity; in
	 * contact mode it opens the contact picker.
	 */
	class SaveTask extends MyAsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(32);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// The dismiss is wrapped because the dialog may already be gone, e.g. removed in
				// onDestroy.
				dismissDialog(32);
			} catch (Exception e) {
			}

			if (result) {
				if (!mIsSetAsContact) {
					Toast.makeText(CropActivity.this, "New wallpaper has been set!", Toast.LENGTH_SHORT).show();
					cleanup();
					finish();
				} else {
					// The picked contact's Uri comes back in onActivityResult under
					// PICK_CONTACT_REQUEST.
					Intent myIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(myIntent, PICK_CONTACT_REQUEST);
				}
			}
			// Clears the task reference whether or not the save succeeded.
			if (mSaveTaskRef != null) {
				mSaveTaskRef.clear();
				mSaveTaskRef = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return onSaveClicked();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK pick writes the photo; a cancelled pick leaves the activity open.
		if (requestCode == PICK_CONTACT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				// Reads the JPEG saved by onSaveClicked from PHOTO_DIR under the source file's
				// name.
				setContactPhoto(uri, Helper.readFileToByteArray(PHOTO_DIR + mDownloadFilePath.substring(mDownloadFilePath.lastIndexOf("/") + 1)), this);
				Toast.makeText(this, "The picture has been assigned to the contact!", Toast.LENGTH_SHORT).show();
				cleanup();
				finish();
			}
		}
	}

	/**
	 * Updates the existing photo data row of the picked contact's first raw contact, or inserts one
	 * when none is found (photoRow stays -1).
	 */
	void setContactPhoto(Uri person_Uri, byte[] photo, Context context) {
		ContentValues values = new ContentValues();
		int photoRow = -1;

		// The picked Uri holds the contact id; data rows belong to its raw contacts.
		Cursor rawContact = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { String.valueOf(ContentUris.parseId(person_Uri)) }, null);
		// Uses the first raw contact returned for the contact id.
		rawContact.moveToFirst();
		long rawContactId = rawContact.getLong(0);
		rawContact.close();

		// Selects the raw contact's existing photo row by its MIME type.
		String where = ContactsContract.Data.RAW_CONTACT_ID + " == " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='"
				+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
		int idIdx = c.getColumnIndexOrThrow(ContactsContract.Data._ID);

		if (c.moveToFirst()) {
			photoRow = c.getInt(idIdx);
		}
		c.close();

		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		// IS_SUPER_PRIMARY 1 marks this photo as the contact's default.
		values.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1);
		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

		// Update targets the found row by _ID; otherwise a new photo row is inserted for the raw
		// contact.
		if (photoRow >= 0) {
			context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
		} else {
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}

	/**
	 * Fits source to exactly targetWidth x targetHeight. If it is smaller in either side and
	 * scaleUp is false, it is centred on a blank canvas; otherwise it is scaled so the target is
	 * covered, then centre-cropped. With recycle, the source is recycled whenever a new bitmap
	 * replaces it.
	 */
	private static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp, boolean recycle) {

		int deltaX = source.getWidth() - targetWidth;
		int deltaY = source.getHeight() - targetHeight;
		Bitmap b2;
		// Example: source 400x300 into 480x800 gives deltas -80 and -500, src (0,0,400,300), and
		// dst (40,250,440,550), so the image sits centred with empty margins.
		if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
			/**
			 * In this case the bitmap is smaller, at least in one dimension, than the target. Transform it by placing as much of the image as possible
			 * into the target and leaving the top/bottom or left/right (or both(!)) margins empty.
			 */
			b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(b2);
			// A negative delta becomes 0, so along a short side the whole source is taken, and
			// along a long side the middle part.
			int deltaXHalf = Math.max(0, deltaX / 2);
			int deltaYHalf = Math.max(0, deltaY / 2);
			Rect src = new Rect(deltaXHalf, deltaYHalf, deltaXHalf + Math.min(targetWidth, source.getWidth()), deltaYHalf + Math.min(targetHeight, source
					.getHeight()));
			int dstX = (targetWidth - src.width()) / 2;
			int dstY = (targetHeight - src.height()) / 2;
			Rect dst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
			c.drawBitmap(source, src, dst, null);
			if (recycle)
				source.recycle();
		} else {
			float bitmapWidthF = source.getWidth();
			float bitmapHeightF = source.getHeight();
			float bitmapAspect = bitmapWidthF / bitmapHeightF;
			float viewAspect = (float) targetWidth / targetHeight;
			// A source wider than the target scales by height, otherwise by width, so the scaled
			// image covers the target in both sides.
			if (bitmapAspect > viewAspect) {
				float scale = targetHeight / bitmapHeightF;
				// Scales in [0.9, 1] are skipped and only cropped, e.g. 1000x800 into 960x800
				// gives scale 1, no scaling, and a crop from x = 20.
				if ((scale < 0.9F) || (scale > 1F)) {
					scaler.setScale(scale, scale);
				} else {
					scaler = null;
				}
			} else {
				float scale = targetWidth / bitmapWidthF;
				if ((scale < 0.9F) || (scale > 1F)) {
					scaler.setScale(scale, scale);
				} else {
					scaler = null;
				}
			}
			if (scaler != null) {
				b2 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
			} else
				b2 = source;
			// The unscaled source is recycled only when scaling produced a new bitmap; source is
			// then null, so the check below sees b2 != source.
			if (recycle && (b2 != source)) {
				source.recycle();
				source = null;
			}
			// Any overflow beyond the target is split evenly, so the crop is taken from the
			// centre.
			int dx1 = Math.max(0, b2.getWidth() - targetWidth);
			int dy1 = Math.max(0, b2.getHeight() - targetHeight);
			Bitmap roundedBitmap = Bitmap.createBitmap(b2, dx1 / 2, dy1 / 2, targetWidth, targetHeight);
			// The intermediate b2 is freed when a new bitmap was cut from it and either recycling
			// was asked for or b2 is the scaled copy.
			if ((roundedBitmap != b2) && (recycle || (b2 != source))) {
				b2.recycle();
			}
			b2 = roundedBitmap;
		}
		return b2;
	}
}
