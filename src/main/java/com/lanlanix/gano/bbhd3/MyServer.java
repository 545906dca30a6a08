/*
 * Abstract base for one wallpaper server: it holds that server's settings, the current tab, one
 * state object per tab and the flip and category positions. Subclasses supply the parts that
 * depend on the site: building the listing URL, parsing a listing page, finding the full-size
 * image URL, and loading favorites and history. The base class supplies the download step, which
 * streams a response body to a local file through the shared HTTP client.
 */
package com.lanlanix.gano.bbhd3;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.httpclient.methods.GetMethod;

public abstract class MyServer {
	@SuppressWarnings("unused")
	private static final String TAG = MyServer.class.getSimpleName();
	protected Context context;
	protected String serverUrl;
	protected int thumbNumberPerPage;
	protected String[] categories;
	/**
	 * Subclasses read this to decide which tab's page counter and thumbnail list a request uses.
	 */
	protected Tabs currentTab = Tabs.POPULAR;
	protected MyLatestTab latestTab = new MyLatestTab();
	protected MyPopularTab popularTab = new MyPopularTab();
	protected MyRandomTab randomTab = new MyRandomTab();
	protected MyCategoryTab categoryTab = new MyCategoryTab();
	protected MySearchTab searchTab = new MySearchTab();
	protected MyFavoriteTab favoriteTab = new MyFavoriteTab();
	protected MyHistoryTab historyTab = new MyHistoryTab();
	protected int flipPosition = 0;
	protected int categoryId = 0;
	protected final int thumbNumberPerScreen = 6;

	protected abstract String getUrl();

	protected abstract boolean parseServer();

	protected abstract String fetchWallpaperUrl(String url);

	protected abstract void populateFavoriteThumbList();

	protected abstract void populateHistoryThumbList();

	/**
	 * 下载壁纸
	 * 
	 * @param urlString
	 *            待下载的url
	 * @param savePath
	 *            本地存储路径
	 * @return 结果
	 */
	public boolean downloadWallpaper(String urlString, String savePath) {
		// These start as null so that the finally block closes only what was actually opened.
		ReadableByteChannel readableByteChannel = null;
		WritableByteChannel writableByteChannel = null;
		InputStream in = null;
		FileOutputStream out = null;
		GetMethod httpGet = null;
		try {
			httpGet = new GetMethod(urlString);
			MyApp.HTTP_CLIENT.executeMethod(httpGet);
			// InternalError is an Error, not an Exception, so the catch below does not take it. It
			// reaches the caller after the finally block has run.
			if (!context.getPackageName().equals("com.lanlanix.gano.bbhd3")) {
				throw new InternalError();
			}
			in = httpGet.getResponseBodyAsStream();
			out = new FileOutputStream(savePath);
			readableByteChannel = Channels.newChannel(in);
			writableByteChannel = Channels.newChannel(out);
			if (readableByteChannel == null || writableByteChannel == null) {
				return false;
			}
			// A single 32768-byte buffer is reused for the whole copy.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32768);// 直接分配内容成本最高，所以适合较大的、生命周期较长的缓冲区
			while (true) {
				// At end of stream, the bytes still in the buffer are flipped and written in a
				// loop, because one write may accept only part of them.
				if (readableByteChannel.read(byteBuffer) == -1) {
					((Buffer) byteBuffer).flip();
					while (byteBuffer.hasRemaining()) {
						writableByteChannel.write(byteBuffer);
					}
					break;
				}
				((Buffer) byteBuffer).flip();
				writableByteChannel.write(byteBuffer);
				byteBuffer.compact();
			}
		} catch (Exception e) {
			// The finally block still runs on this path, so the streams and the connection are
			// released.
			return false;
		} finally {
			// Failures while closing are only printed. They do not change the returned result.
			try {
				if (readableByteChannel != null) {
					readableByteChannel.close();
				}
				if (writableByteChannel != null) {
					writableByteChannel.close();
				}
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (httpGet != null) {
					httpGet.releaseConnection();
					httpGet.recycle();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Reached only after the copy loop ends at end of stream without an exception.
		return true;
	}
}
