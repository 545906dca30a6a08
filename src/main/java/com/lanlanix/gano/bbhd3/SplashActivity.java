/*
 * Shows the splash layout, then checks that external storage is mounted and that a network is
 * connected. If either check fails, it shows a non-cancelable dialog whose OK button finishes the
 * activity, and it returns before the directories or timer are set up. Otherwise it creates the
 * thumbnail and download directories and, after three seconds, frees the splash bitmap and hands
 * off to ThumbActivity.
 */
package com.lanlanix.gano.bbhd3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

public class SplashActivity extends Activity{
	
	ImageView mSplashIv;
	/**
	 * Created during construction on the main thread, so the delayed Runnable also runs there and
	 * may touch views.
	 */
	final Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		mSplashIv = (ImageView) findViewById(R.id.iv_splash);
		
		// Storage is checked before network, so with both missing only dialog 5 appears.
		if(!Helper.isSdCardMounted()){
			// mount sdcard dialog
			showDialog(5);
			return;
		}
		
		if(!checkInternetConnection()){
			// check internet dialog
			showDialog(6);
			return;
		}
		
		File bbhThumbDir = new File(MyApp.THUMBNAIL_DIR);
		if(!bbhThumbDir.exists()){
			// mkdirs also creates any missing parent directories.
			bbhThumbDir.mkdirs();
		}
		
		File bbhDownDir = new File(MyApp.DOWNLOAD_DIR);
		if(!bbhDownDir.exists()){
			bbhDownDir.mkdirs();
		}
		
		int SPLASH_DISPLAY_TIME = 3000;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try{
					// Releases the splash bitmap's memory before leaving. If the drawable is not a
					// BitmapDrawable or is null, the catch lets the handoff still go ahead.
					BitmapDrawable bd = (BitmapDrawable) mSplashIv.getDrawable();
					Bitmap bm = bd.getBitmap();
					bm.recycle();
					mSplashIv.setImageBitmap(null);
					System.gc();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				Intent mainIntent = new Intent(SplashActivity.this, ThumbActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				// Finishing removes the splash from the back stack, so Back from ThumbActivity
				// does not return here.
				SplashActivity.this.finish();
			}
		}, SPLASH_DISPLAY_TIME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash before its 3 s are up cancels the handoff.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Ids 5 and 6 match the showDialog calls in onCreate; any other id falls back to the
		// Activity default.
		switch (id) {
		case 6:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_check_internet_title).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
					R.string.dialog_check_internet_msg).setCancelable(false)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		case 5:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.dialog_mount_sdcard_title).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
					R.string.dialog_mount_sdcard_msg).setCancelable(false)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	boolean checkInternetConnection() {
		ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// An active network that is both available and connected gives true; no active network at
		// all gives false.
		if (conMgr.getActiveNetworkInfo() == null
				|| !conMgr.getActiveNetworkInfo().isAvailable()
				|| !conMgr.getActiveNetworkInfo().isConnected()){
			return false;
		}
		return true;
	}
}
