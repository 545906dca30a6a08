/*
 * Serves one wallpaper source. It builds the listing URL for the current tab and page, downloads
 * that page, and turns each matching thumbnail image into a MyThumbD with a derived download link.
 * It also rebuilds the favorite and history lists from saved preference strings. getUrl reads
 * inherited tab state: currentTab, each tab's loadedPage, the search keywords and categoryId.
 * parseServer calls getUrl on MyApp.mServer and appends to that object's tab lists, so its results
 * land in this instance only when it is the one installed there. Saved entries use the
 * 'sd#&#thumb#&#wallpaper' form that MyThumbD.getString produces, and only entries tagged 'sd' are
 * read back.
 */
package com.lanlanix.gano.bbhd3;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;

public class MyServerD extends MyServer {
	public MyServerD(Context ctx) {
		context = ctx;

		this.serverUrl = context.getString(R.string.server_d);

		// Twelve is the thumbnail count of a full listing page. parseServer treats any page with
		// fewer matching images as the last one, so a page with 7 images marks the tab's
		// isLastPage.
		this.thumbNumberPerPage = 12;

		// Index order here is the categoryId that getUrl switches on: 0 is '3D Digital Art' and 28
		// is 'Waterfalls', and each index has its own hard-coded path there.
		categories = new String[] { "3D Digital Art", "Abstract", "Actors",
				"Actresses", "Air Craft", "Animal", "Anime", "Army", "Babies",
				"Bikes", "Cars", "Computer", "Fantasy Art", "Flowers", "Funny",
				"Games", "Islamic", "Lakes", "Love", "Miscellaneous", "Movies",
				"Nature", "People", "Products", "Sea", "Space", "Sports",
				"Travel", "Waterfalls" };
	}

	/**
	 * Builds the listing address from currentTab and that tab's loadedPage. Page 1 uses the bare
	 * path with a trailing slash, and later pages add the page number as one more segment; for
	 * example, loadedPage 3 on the latest tab gives serverUrl + '/latest/3/'.
	 */
	@Override
	public String getUrl() {
		String url = null;

		if (currentTab == Tabs.LATEST) {
			int loadedPage = latestTab.loadedPage;

			if (loadedPage == 1) {
				url = serverUrl + "/latest/";
			} else {
				url = serverUrl + "/latest/"
						+ loadedPage + "/";
			}
		} else if (currentTab == Tabs.POPULAR) {
			int loadedPage = popularTab.loadedPage;

			if (loadedPage == 1) {
				url = serverUrl + "/top/";
			} else {
				url = serverUrl + "/top/"
						+ loadedPage + "/";
			}
		} else if (currentTab == Tabs.RANDOM) {
			int loadedPage = randomTab.loadedPage;

			if (loadedPage == 1) {
				url = serverUrl + "/random/";
			} else {
				url = serverUrl + "/random/"
						+ loadedPage + "/";
			}
		} else if (currentTab == Tabs.SEARCH) {
			int loadedPage = searchTab.loadedPage;
			String searchKeywords = searchTab.searchKeywords;

			// Keywords are form-encoded, so 'blue sky' becomes 'blue+sky'. Page 1 gives
			// '/tags/blue+sky' with no trailing slash, and page 2 gives '/tags/blue+sky/2/'.
			if (loadedPage == 1) {
				url = serverUrl + "/tags/"
						+ URLEncoder.encode(searchKeywords);
			} else {
				url = serverUrl + "/tags/"
						+ URLEncoder.encode(searchKeywords) + "/" + loadedPage + "/";
			}
		} else if (currentTab == Tabs.CATEGORY) {
			int loadedPage = categoryTab.loadedPage;

			// Each categoryId from 0 to 28 maps to a fixed path that pairs a number with the
			// escaped name, with spaces written as %20. This chain must stay in step with the
			// order of the categories array.
			if (categoryId == 0) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/74/3D%20Digital%20Art/";
				} else {
					url = serverUrl
							+ "/74/3D%20Digital%20Art/" + loadedPage + "/";
				}
			} else if (categoryId == 1) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/84/Abstract/";
				} else {
					url = serverUrl
							+ "/84/Abstract/" + loadedPage + "/";
				}
			} else if (categoryId == 2) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/111/Actors/";
				} else {
					url = serverUrl
							+ "/111/Actors/" + loadedPage + "/";
				}
			} else if (categoryId == 3) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/112/Actresses/";
				} else {
					url = serverUrl
							+ "/112/Actresses/" + loadedPage + "/";
				}
			} else if (categoryId == 4) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/102/Air%20Craft/";
				} else {
					url = serverUrl
							+ "/102/Air%20Craft/" + loadedPage + "/";
				}
			} else if (categoryId == 5) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/85/Animal/";
				} else {
					url = serverUrl
							+ "/85/Animal/" + loadedPage + "/";
				}
			} else if (categoryId == 6) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/109/Anime/";
				} else {
					url = serverUrl
							+ "/109/Anime/" + loadedPage + "/";
				}
			} else if (categoryId == 7) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/81/Army/";
				} else {
					url = serverUrl
							+ "/81/Army/" + loadedPage + "/";
				}
			} else if (categoryId == 8) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/108/Babies/";
				} else {
					url = serverUrl
							+ "/108/Babies/" + loadedPage + "/";
				}
			} else if (categoryId == 9) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/80/Bikes/";
				} else {
					url = serverUrl
							+ "/80/Bikes/" + loadedPage + "/";
				}
			} else if (categoryId == 10) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/79/Cars/";
				} else {
					url = serverUrl
							+ "/79/Cars/" + loadedPage + "/";
				}
			} else if (categoryId == 11) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/76/Computer/";
				} else {
					url = serverUrl
							+ "/76/Computer/" + loadedPage + "/";
				}
			} else if (categoryId == 12) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/100/Fantasy%20Art/";
				} else {
					url = serverUrl
							+ "/100/Fantasy%20Art/" + loadedPage + "/";
				}
			} else if (categoryId == 13) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/93/Flowers/";
				} else {
					url = serverUrl
							+ "/93/Flowers/" + loadedPage + "/";
				}
			} else if (categoryId == 14) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/104/Funny/";
				} else {
					url = serverUrl
							+ "/104/Funny/" + loadedPage + "/";
				}
			} else if (categoryId == 15) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/78/Games/";
				} else {
					url = serverUrl
							+ "/78/Games/" + loadedPage + "/";
				}
			} else if (categoryId == 16) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/107/Islamic/";
				} else {
					url = serverUrl
							+ "/107/Islamic/" + loadedPage + "/";
				}
			} else if (categoryId == 17) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/94/Lakes/";
				} else {
					url = serverUrl
							+ "/94/Lakes/" + loadedPage + "/";
				}
			} else if (categoryId == 18) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/110/Love/";
				} else {
					url = serverUrl
							+ "/110/Love/" + loadedPage + "/";
				}
			} else if (categoryId == 19) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/98/Miscellaneous/";
				} else {
					url = serverUrl
							+ "/98/Miscellaneous/" + loadedPage + "/";
				}
			} else if (categoryId == 20) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/77/Movies/";
				} else {
					url = serverUrl
							+ "/77/Movies/" + loadedPage + "/";
				}
			} else if (categoryId == 21) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/83/Nature/";
				} else {
					url = serverUrl
							+ "/83/Nature/" + loadedPage + "/";
				}
			} else if (categoryId == 22) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/106/People/";
				} else {
					url = serverUrl
							+ "/106/People/" + loadedPage + "/";
				}
			} else if (categoryId == 23) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/82/Products/";
				} else {
					url = serverUrl
							+ "/82/Products/" + loadedPage + "/";
				}
			} else if (categoryId == 24) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/96/Sea/";
				} else {
					url = serverUrl
							+ "/96/Sea/" + loadedPage + "/";
				}
			} else if (categoryId == 25) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/99/Space/";
				} else {
					url = serverUrl
							+ "/99/Space/" + loadedPage + "/";
				}
			} else if (categoryId == 26) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/101/Sports/";
				} else {
					url = serverUrl
							+ "/101/Sports/" + loadedPage + "/";
				}
			} else if (categoryId == 27) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/75/Travel/";
				} else {
					url = serverUrl
							+ "/75/Travel/" + loadedPage + "/";
				}
			} else if (categoryId == 28) {
				if (loadedPage == 1) {
					url = serverUrl
							+ "/95/Waterfalls/";
				} else {
					url = serverUrl
							+ "/95/Waterfalls/" + loadedPage + "/";
				}
			}
		}

		// Stays null when currentTab matches none of the five tabs, or when categoryId is outside
		// 0 to 28.
		return url;
	}

	/**
	 * Returns its argument unchanged. For MyThumbD the download page URL is the wdownload.php
	 * address built in parseServer, so it already serves as the wallpaper URL.
	 */
	@Override
	public String fetchWallpaperUrl(String downloadPageUrl) {
		return downloadPageUrl;
	}

	/**
	 * Fetches and parses one listing page for the current tab and appends its thumbnails,
	 * returning false if any Exception is thrown along the way. Thumbs added before a failure stay
	 * in the list, and isLastPage is set before the loop, so a failure partway through can leave
	 * both changed.
	 */
	@Override
	public boolean parseServer() {
		boolean success = true;

		GetMethod httpGet = null;
		BufferedReader br = null;

		try {
			Parser parser = new Parser();

			String url = MyApp.mServer.getUrl();

			// check package
			if (!context.getPackageName().equals("com.lanlanix.gano.bbhd3")) {
				// InternalError is an Error, not an Exception, so it passes the catch below and
				// leaves parseServer instead of becoming a false result; the finally block still
				// runs.
				throw new InternalError();
			}

			httpGet = new GetMethod(url);
			MyApp.HTTP_CLIENT.executeMethod(httpGet);

			// readLine drops line endings, so the lines are joined into one HTML string with no
			// separator. The 32768-character size applies only to the reader's buffer.
			br = new BufferedReader(new InputStreamReader(
					httpGet.getResponseBodyAsStream(), "UTF-8"), 32768);
			StringBuffer outerHtml = new StringBuffer();
			String outerHtmlLine;
			while ((outerHtmlLine = br.readLine()) != null) {
				outerHtml.append(outerHtmlLine);
			}

			parser.setInputHTML(outerHtml.toString());
			// Keeps only image tags whose class attribute equals exactly 'img-link'. A tag with
			// extra classes, or with no class, is skipped.
			NodeList imageTagList = parser.parse(new NodeFilter() {
				private static final long serialVersionUID = 1604724186630233423L;

				@Override
				public boolean accept(Node node) {
					if (node instanceof ImageTag) {
						String classValue = ((ImageTag) node)
								.getAttribute("class");
						if (classValue != null && classValue.equals("img-link")) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				}
			});

			// If there are fewer matches than thumbNumberPerPage (12), the current tab's last page
			// is marked. Exactly 12 leaves the flag unchanged.
			int imageTagListSize = imageTagList.size();

			// if number of thumbs is smaller than thumb number per page
			if (imageTagListSize < MyApp.mServer.thumbNumberPerPage) {
				if (MyApp.mServer.currentTab == Tabs.LATEST) {
					MyApp.mServer.latestTab.isLastPage = true;
				} else if (MyApp.mServer.currentTab == Tabs.POPULAR) {
					MyApp.mServer.popularTab.isLastPage = true;
				} else if (MyApp.mServer.currentTab == Tabs.RANDOM) {
					MyApp.mServer.randomTab.isLastPage = true;
				} else if (MyApp.mServer.currentTab == Tabs.CATEGORY) {
					MyApp.mServer.categoryTab.isLastPage = true;
				} else if (MyApp.mServer.currentTab == Tabs.SEARCH) {
					MyApp.mServer.searchTab.isLastPage = true;
				}
			}

			for (int i = 0; i < imageTagListSize; i++) {
				String thumbUrl = ((ImageTag) imageTagList.elementAt(i))
						.getImageURL();
				// The id is the text between the last '_' and the last '.' of the thumbnail URL;
				// for example, '.../abc_12345.jpg' gives server_d +
				// '/wdownload.php?id=12345&rid=3&d='. If those two indexes are out of order,
				// substring throws and the method returns false.
				String downloadUrl = context
						.getString(R.string.server_d)
						+ "/wdownload.php?id="
						+ thumbUrl.substring(
								thumbUrl.lastIndexOf("_") + 1,
								thumbUrl.lastIndexOf("."))
						+ "&rid=3&d=";

				// Uses the same tab dispatch as the last-page check, so each thumb goes to the
				// list of whichever tab is current.
				if (MyApp.mServer.currentTab == Tabs.LATEST) {
					MyApp.mServer.latestTab.thumbList.add(new MyThumbD(
							thumbUrl, downloadUrl));
				} else if (MyApp.mServer.currentTab == Tabs.POPULAR) {
					MyApp.mServer.popularTab.thumbList.add(new MyThumbD(
							thumbUrl, downloadUrl));
				} else if (MyApp.mServer.currentTab == Tabs.RANDOM) {
					MyApp.mServer.randomTab.thumbList.add(new MyThumbD(
							thumbUrl, downloadUrl));
				} else if (MyApp.mServer.currentTab == Tabs.CATEGORY) {
					MyApp.mServer.categoryTab.thumbList.add(new MyThumbD(
							thumbUrl, downloadUrl));
				} else if (MyApp.mServer.currentTab == Tabs.SEARCH) {
					MyApp.mServer.searchTab.thumbList.add(new MyThumbD(
							thumbUrl, downloadUrl));
				}
			}
		} catch (Exception e) {
			success = false;
		} finally {
			// Either argument may still be null if the failure came before it was created.
			Helper.releaseResource(br, httpGet);
		}

		return success;
	}

	/**
	 * Rebuilds the favorites tab from every value in the 'favorites_list' preferences, split on
	 * '#&#'. 'sd#&#t#&#w' gives three parts and a thumb with both URLs, while 'sd#&#t' gives two
	 * parts and a thumb with no wallpaper URL. Values with any other prefix belong to other thumb
	 * types and are skipped.
	 */
	@Override
	protected void populateFavoriteThumbList() {
		MyApp.mServer.favoriteTab.thumbList.clear();

		SharedPreferences prefs = context.getSharedPreferences(
				"favorites_list", Context.MODE_PRIVATE);
		Map<String, String> favoritesMap = (Map<String, String>) prefs.getAll();

		for (String s : favoritesMap.values()) {
			String[] info = s.split("#&#");
			if (info[0].equals("sd")) {
				if (info.length == 3) {
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbD(
							info[1], info[2]));
				} else {
					// entry saved without a wallpaper url
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbD(
							info[1]));
				}
			}
		}
	}

	/**
	 * Parses like populateFavoriteThumbList but reads 'histories_list' into the history tab, which
	 * is cleared first so repeated calls do not duplicate entries.
	 */
	@Override
	protected void populateHistoryThumbList() {
		MyApp.mServer.historyTab.thumbList.clear();

		SharedPreferences prefs = context.getSharedPreferences(
				"histories_list", Context.MODE_PRIVATE);
		Map<String, String> historiesMap = (Map<String, String>) prefs.getAll();

		for (String s : historiesMap.values()) {
			String[] info = s.split("#&#");
			if (info[0].equals("sd")) {
				if (info.length == 3) {
					MyApp.mServer.historyTab.thumbList.add(new MyThumbD(
							info[1], info[2]));
				} else {
					// entry saved without a wallpaper url
					MyApp.mServer.historyTab.thumbList.add(new MyThumbD(
							info[1]));
				}
			}
		}
	}
}
