/*
 * Tests SplashActivity started as the launcher entry. With storage and a network it creates the
 * app's folders and hands over to ThumbActivity after three seconds. Without a mounted card or an
 * active network it shows a titled dialog and finishes only when the dialog's positive button is
 * pressed. launch builds a new activity for each case.
 */
package com.lanlanix.gano.bbhd3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class SplashActivityTest extends AppTestBase {
	SplashActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	@Test
	public void handsOverToThumbActivityAfterThreeSeconds() {
		// setUpPhone already created the folders; deleting them again shows that SplashActivity
		// creates them itself.
		delete(new File("/sdcard/.BBHD3"));
		SplashActivity splash = launch();
		assertTrue(new File(MyApp.THUMBNAIL_DIR).isDirectory());
		assertTrue(new File(MyApp.DOWNLOAD_DIR).isDirectory());
		// Nothing starts within 2900 ms and the hand-over has happened by 3000 ms, which pins the
		// delay to that window.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ThumbActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void noSdCardShowsDialog5AndNoNetworkDialog6() {
		// The card is checked first: with it unmounted, the dialog shown is about mounting it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertDialogThenFinish(launch(), R.string.dialog_mount_sdcard_title);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network leaves only the network check failing, now that the card is
		// mounted again.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertDialogThenFinish(launch(), R.string.dialog_check_internet_title);
	}

	void assertDialogThenFinish(Activity splash, int titleId) {
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(titleId), shadowOf(dialog).getTitle().toString());
		// Five seconds is past the three-second hand-over, so this checks that no timed start runs
		// while the dialog is up.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before the finish is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
	}
}
