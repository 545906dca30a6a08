/*
 * Tests CropActivity, which takes an image path from an intent, lets the user place a crop frame,
 * and then either sets the system wallpaper or writes a contact photo. image draws a two-colour
 * JPEG of a given size into DOWNLOAD_DIR with java.awt. open builds the activity and waits in
 * waitForFrame until its single highlight frame is the focused one. saveWallpaper presses Save and
 * returns the bitmap the shadow WallpaperManager received. The tests cover the four crop modes and
 * their button images, dragging the frame and keeping it inside the image, contact mode for a
 * contact with and without a photo row, opening through ACTION_ATTACH_DATA from the media store,
 * and the exits on a missing file or unmounted storage.
 */
package com.lanlanix.gano.bbhd3.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.MediaStore;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import com.lanlanix.gano.bbhd3.AppTestBase;
import com.lanlanix.gano.bbhd3.Helper;
import com.lanlanix.gano.bbhd3.MyApp;
import com.lanlanix.gano.bbhd3.R;

public class CropActivityTest extends AppTestBase {
	/** A JPEG in DOWNLOAD_DIR, red on the left half and blue on the right. */
	static String image(String name, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(Color.BLUE);
		// The blue half starts at width / 2 and spans the rest, so odd widths are fully covered,
		// e.g. 801 gives 400 red and 401 blue columns.
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		File file = new File(MyApp.DOWNLOAD_DIR, name);
		ImageIO.write(image, "jpg", file);
		return file.getAbsolutePath();
	}

	static CropActivity open(Intent intent) throws InterruptedException {
		final CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		waitForFrame(crop);
		return crop;
	}

	/** Waits until the frame of the latest load is the focused one. */
	static void waitForFrame(final CropActivity crop) throws InterruptedException {
		// After a mode change, the old frame is replaced; this holds only once exactly one frame
		// remains and it is the one the activity tracks.
		waitFor(() -> crop.mImageView.mHighlightViews.size() == 1 && crop.mHighlightView == crop.mImageView.mHighlightViews.get(0));
	}

	static Bitmap saveWallpaper(final CropActivity crop) throws InterruptedException {
		crop.findViewById(R.id.save).performClick();
		// Save works in the background; the activity finishing marks the end.
		waitFor(() -> crop.isFinishing());
		assertEquals("New wallpaper has been set!", ShadowToast.getTextOfLatestToast());
		// The bitmap the shadow WallpaperManager holds for the system wallpaper.
		return shadowOf(WallpaperManager.getInstance(crop)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	static int drawableOf(CropActivity crop, int button) {
		// The resource id the button's background was built from tells the selected image from the
		// unselected one.
		return shadowOf(crop.findViewById(button).getBackground()).getCreatedFromResId();
	}

	static CropActivity open(String path, boolean contact) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
		intent.putExtra("BUNDLE_DOWNLOAD_FILE_PATH", path);
		intent.putExtra("BUNDLE_IS_SET_AS_CONTACT", contact);
		return open(intent);
	}

	@Test
	public void eachModeSetsAWallpaperOfItsSizeAndKeepsABackup() throws Exception {
		String path = image("modes.jpg", 1600, 1200);
		int[] buttons = { R.id.btn_crop_scroll, R.id.btn_crop_nonscroll, R.id.btn_noncrop_scroll, R.id.btn_noncrop_nonscroll };
		int[] selected = { R.drawable.crop_scroll_1, R.drawable.crop_nonscroll_1, R.drawable.noncrop_scroll_1, R.drawable.noncrop_nonscroll_1 };
		int[] unselected = { R.drawable.crop_scroll_2, R.drawable.crop_nonscroll_2, R.drawable.noncrop_scroll_2, R.drawable.noncrop_nonscroll_2 };
		// The screen is 320x470: scrollable crops are twice its width, non-crop scrollable keeps
		// the image's aspect at the screen's height (1600 * 470 / 1200 = 626).
		int[][] sizes = { { 640, 470 }, { 320, 470 }, { 626, 470 }, { 320, 470 } };
		for (int mode = 0; mode < buttons.length; mode++) {
			// Each mode reopens the same file; mode 0 is the default, so it needs no click.
			CropActivity crop = open(path, false);
			// The size is the file's length in bytes.
			assertEquals("Width:1600px, Height:1200px, Size:" + new File(path).length() + " bytes", crop.mImageInfoTv.getText().toString());
			if (mode > 0) {
				crop.findViewById(buttons[mode]).performClick();
				waitForFrame(crop);
			}
			// Exactly the current mode's button shows its selected image.
			for (int b = 0; b < buttons.length; b++)
				assertEquals(b == mode ? selected[b] : unselected[b], drawableOf(crop, buttons[b]));
			Bitmap wallpaper = saveWallpaper(crop);
			assertEquals(sizes[mode][0], wallpaper.getWidth());
			assertEquals(sizes[mode][1], wallpaper.getHeight());
			// The backup keeps the image's file name in HISTORY_DIR; deleting it lets each pass
			// prove its own backup.
			File backup = new File(crop.HISTORY_DIR, "modes.jpg");
			assertTrue(backup.length() > 0);
			backup.delete();
		}
	}

	static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
		// Down, move and up at 0, 10 and 20 ms make one drag gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void draggingMovesTheFrameInsideTheImageThenDiscardAndBackClose() throws Exception {
		CropActivity crop = open(image("drag.jpg", 1600, 1200), false);
		crop.findViewById(R.id.btn_crop_nonscroll).performClick();
		waitForFrame(crop);
		// The 626x470 bitmap covers the 320x470 screen; the 320x470 frame is centred in it.
		Rect start = crop.mHighlightView.getCropRect();
		// Centred: (626 - 320) / 2 = 153, so the frame spans 153 to 473.
		assertEquals(new Rect(153, 0, 473, 470), start);
		RectF shown = crop.mHighlightView.getDisplayRect();
		// Screen pixels per bitmap pixel, so a 40-pixel drag on screen moves the frame 40 / scale
		// bitmap pixels, within 1.
		float scale = shown.width() / start.width();
		drag(crop.mImageView, shown.centerX(), shown.centerY(), shown.centerX() + 40, shown.centerY() + 40);
		Rect moved = crop.mHighlightView.getCropRect();
		assertEquals(start.left + 40 / scale, moved.left, 1);
		// The vertical part of the drag is lost: the frame is as tall as the bitmap, 470, so its
		// top stays at 0.
		assertEquals(new Rect(moved.left, 0, moved.left + 320, 470), moved);
		shown = crop.mHighlightView.getDisplayRect();
		// A drag far to the left stops the frame at the image's left edge.
		drag(crop.mImageView, shown.centerX(), shown.centerY(), shown.centerX() - 1000, shown.centerY());
		assertEquals(new Rect(0, 0, 320, 470), crop.mHighlightView.getCropRect());
		drag(crop.mImageView, 2, 2, 200, 2); // outside the frame: nothing moves
		assertEquals(new Rect(0, 0, 320, 470), crop.mHighlightView.getCropRect());

		crop.findViewById(R.id.discard).performClick();
		// Discard finishes the activity, and the back key on a second one is consumed and finishes
		// it too.
		assertTrue(crop.isFinishing());
		CropActivity back = open(image("back.jpg", 800, 600), false);
		assertTrue(back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(back.isFinishing());
		// Neither exit set a wallpaper.
		assertEquals(null, shadowOf(WallpaperManager.getInstance(crop)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	/** Crops in contact mode, picks the contact and returns the photo rows its raw contact then has. */
	static Cursor setAsContact(String path, long contactId, long rawContactId) throws InterruptedException {
		final CropActivity crop = open(path, true);
		// Contact mode uses a 300 by 300 square frame and hides the scroll mode's button.
		assertEquals(300, crop.mHighlightView.getCropRect().width());
		assertEquals(300, crop.mHighlightView.getCropRect().height());
		assertEquals(View.INVISIBLE, crop.findViewById(R.id.btn_crop_scroll).getVisibility());
		crop.findViewById(R.id.save).performClick();
		// Save ends by starting the contact picker; the wait is for the save task reference to
		// clear.
		waitFor(() -> crop.mSaveTaskRef == null);
		Intent pick = shadowOf(crop).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// The picker's result carries a contact id, which the activity must map to a raw contact.
		shadowOf(crop).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		assertTrue(crop.isFinishing());
		// The photo written to the contact must be byte for byte the file the crop saved in
		// PHOTO_DIR under the image's name.
		byte[] jpeg = Helper.readFileToByteArray(crop.PHOTO_DIR + new File(path).getName());
		Cursor c = crop.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[] { String.valueOf(rawContactId) }, null);
		// Exactly one data row for the raw contact: the photo row. The cursor is returned on it,
		// and the caller closes it.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertArrayEquals(jpeg, c.getBlob(c.getColumnIndexOrThrow(Photo.PHOTO)));
		assertEquals(Photo.CONTENT_ITEM_TYPE, c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)));
		return c;
	}

	@Test
	public void contactModeWritesThePickedContactsPhotoRow() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The picker returns contact ids; their raw contacts have ids of their own.
		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.CONTACT_ID, 7);
		long raw7 = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		raw.put(ContactsContract.RawContacts.CONTACT_ID, 8);
		long raw8 = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		// Contact 7 has no photo row yet, so one must be inserted.
		setAsContact(image("new.jpg", 800, 600), 7, raw7).close();

		ContentValues old = new ContentValues();
		old.put(ContactsContract.Data.RAW_CONTACT_ID, raw8);
		old.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		old.put(Photo.PHOTO, new byte[] { 1, 2, 3 });
		// Contact 8 already has a photo row; the check on _ID below shows that the crop updates it
		// in place rather than adding a second row.
		long row = ContentUris.parseId(resolver.insert(ContactsContract.Data.CONTENT_URI, old));
		Cursor c = setAsContact(image("updated.jpg", 640, 640), 8, raw8);
		assertEquals(row, c.getLong(c.getColumnIndexOrThrow(ContactsContract.Data._ID)));
		c.close();
	}

	@Test
	public void attachDataFromAnotherAppOpensTheImage() throws Exception {
		String path = image("shared.jpg", 1024, 768);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, path);
		// The media store row carries the file path in DATA, which the activity must resolve from
		// the content URI.
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(uri, "image/jpeg").putExtra("mimeType", "image/jpeg");
		List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		// The manifest must route ACTION_ATTACH_DATA with a JPEG type to CropActivity as the first
		// handler.
		assertEquals(CropActivity.class.getName(), handlers.get(0).activityInfo.name);
		CropActivity crop = open(intent.setClassName(RuntimeEnvironment.getApplication(), handlers.get(0).activityInfo.name));
		assertEquals(path, crop.mDownloadFilePath);
		assertTrue(crop.mImageInfoTv.getText().toString().startsWith("Width:1024px, Height:768px"));
		// Coming back to the screen, the platform requeries each cursor it manages: a closed one throws.
		for (Cursor c : shadowOf(crop).getManagedCursors())
			assertFalse(c.isClosed());
	}

	@Test
	public void missingFileOrNoSdCardToastAndClose() throws Exception {
		// A path with no file behind it gives the unexpected-error toast and closes the activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
				.putExtra("BUNDLE_DOWNLOAD_FILE_PATH", MyApp.DOWNLOAD_DIR + "missing.jpg");
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		assertEquals(crop.getString(R.string.toast_unexpected_error), ShadowToast.getTextOfLatestToast());
		assertTrue(crop.isFinishing());

		// With storage unmounted, even an existing file is refused, with the mount toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		crop = Robolectric.buildActivity(CropActivity.class, intent.putExtra("BUNDLE_DOWNLOAD_FILE_PATH", image("fine.jpg", 800, 600))).setup().get();
		assertEquals(crop.getString(R.string.toast_mount_sdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(crop.isFinishing());
	}
}
