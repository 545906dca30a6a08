/*
 * Static I/O helpers check that external storage is mounted and close a reader while releasing an
 * HttpClient GET. They also read a whole file into memory through an 8 KB buffer.
 */
package com.lanlanix.gano.bbhd3;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.methods.GetMethod;

public class Helper {
	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Closes the reader and releases the connection, skipping whichever is null.
	 */
	public static void releaseResource(BufferedReader br, GetMethod httpGet) {
		try {
			if (br != null)
				br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even when closing the reader failed, so the connection is still released.
		if (httpGet != null)
			httpGet.releaseConnection();
	}

	/**
	 * Returns the whole file, or null when it cannot be read.
	 */
	public static byte[] readFileToByteArray(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			// A missing or unreadable file gives null rather than a partial array, and the finally
			// block still closes the stream.
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
