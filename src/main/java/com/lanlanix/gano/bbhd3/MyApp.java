package com.lanlanix.gano.bbhd3;

import android.app.Application;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Holds the current server and the one HttpClient that every task thread shares.
 */
public class MyApp extends Application {
	public static final String THUMBNAIL_DIR = "/sdcard/.BBHD3/thumbnail/";
	public static final String DOWNLOAD_DIR = "/sdcard/.BBHD3/download/";
	public static final HttpClient HTTP_CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());
	public static MyServer mServer;

	@Override
	public void onCreate() {
		super.onCreate();
		mServer = new MyServerA(getApplicationContext());
	}
}
