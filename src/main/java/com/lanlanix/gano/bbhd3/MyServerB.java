/*
 * Scrapes one wallpaper site for the app: it builds page URLs for the current tab, downloads each
 * page, and pulls thumbnail images and full wallpaper links out of the HTML. getUrl turns the tab,
 * page number, search keywords and category index into a URL. parseServer fetches that URL through
 * the shared MyApp.HTTP_CLIENT and appends MyThumbB entries to the current tab's thumbList.
 * fetchWallpaperUrl resolves a detail page to the link of the full image. The favorite and history
 * lists are rebuilt from SharedPreferences entries tagged "sb". Most state is read from the shared
 * MyApp.mServer instance rather than from this object.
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
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;

/**
 * Server variant whose page layout and URL scheme are hard-coded below; the categories array and
 * the category branches in getUrl must stay in the same order, because a category index is used as
 * a position in both.
 */
public class MyServerB extends MyServer {
	public MyServerB(Context context) {
		this.context = context;
		serverUrl = context.getString(R.string.server_b);
		// A full page holds 24 thumbnails; parseServer compares each page's count against this
		// value to decide whether more pages exist.
		thumbNumberPerPage = 24;
		// Twenty-nine names, indexed 0 to 28; getUrl maps the same indexes to path slugs, so
		// inserting a name here shifts every later category unless getUrl changes with it.
		categories = new String[]{"3D & Abstract", "Animals & Birds",
				"Anime", "Beach", "Bikes & Motorcycles", "Brands & Logos",
				"Cars", "Celebrations", "Celebrities", "Celebrities (II)",
				"Celebrities (III)", "Celebrities (M)", "Christmas",
				"Creative & Graphics", "Cute", "Digital Universe",
				"Dreamy & Fantasy", "Dual Monitor", "Fantasy Girls",
				"Flowers","Games", "Love", "Movies",
				"Nature & Landscape", "Others", "Planes", "Sports",
				"Travel & World", "Vector & Designs"};
	}
	
	/**
	 * Downloads the page for MyApp.mServer's current tab, keeps every img whose class attribute is
	 * exactly "thumb_img", and appends one MyThumbB per image to that tab's thumbList, in page
	 * order. Returns false on any Exception and true otherwise, even when no thumbnails were
	 * found.
	 */
	@Override
	public boolean parseServer() {
		// Declared outside the try so the finally block can release the request and reader
		// whichever step fails.
		GetMethod httpGet = null;
		BufferedReader br = null;
		
		try {
			Parser parser = new Parser();
			// =========================================================================================
			String url = MyApp.mServer.getUrl();
			// =========================================================================================
			if (context.getPackageName().equals("com.lanlanix.gano.bbhd3")) {
				// The request is only issued when the running package name matches; any other
				// package reaches the InternalError below before any network traffic.
				httpGet = new GetMethod(url);		
				MyApp.HTTP_CLIENT.executeMethod(httpGet);			
				// The body is decoded as UTF-8 whatever charset the response declares, through a
				// 32 KB buffer.
				br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "UTF-8"),32*1024);
			} else {
				// InternalError is an Error, not an Exception, so the catch below does not turn it
				// into false; it propagates to the caller after finally has released the
				// resources.
				throw new InternalError();
			}
			// =========================================================================================
			StringBuffer outerHtml = new StringBuffer();
			String outerHtmlLine;		
			// readLine drops line terminators, so the lines are joined with no separator between
			// them before parsing.
			while ((outerHtmlLine = br.readLine()) != null) {
				outerHtml.append(outerHtmlLine);
			}
			
			parser.setInputHTML(outerHtml.toString());
			
			// =========================================================================================
			NodeList imageList = parser.parse(new NodeFilter() {
				private static final long serialVersionUID = -8593633937824020288L;

				@Override
				public boolean accept(Node node) {				
					// Only the exact class value "thumb_img" matches; an img carrying several
					// classes in one attribute, such as "thumb_img big", is not accepted.
					if (node instanceof ImageTag) {
						String classValue = ((ImageTag)node).getAttribute("class");
						if (classValue != null && classValue.equals("thumb_img")) {
							return true;
						}
					}								
					return false;
				}			
			});
			// -----------------------------------------------------------------------------------------
			int imageListSize = imageList.size();
			// A short page marks the current tab as finished: for example, 10 images against 24
			// per page sets isLastPage. A page with exactly 24 images is not marked, so one more
			// page may be requested and come back empty or short.
			if (imageListSize < MyApp.mServer.thumbNumberPerPage) {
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
			// -----------------------------------------------------------------------------------------
			for (int j = 0; j < imageListSize; j++) {
				// The cast holds because the filter above accepts only ImageTag nodes.
				ImageTag imageTag = (ImageTag) imageList.elementAt(j);
				// The thumbnail address is serverUrl with the value getImageURL returns appended,
				// so a src of /thumbs/a.jpg becomes serverUrl + "/thumbs/a.jpg".
				String imageSrc = new StringBuilder(serverUrl).append(imageTag.getImageURL()).toString();
				// Tabs other than these five, such as favorites or history, receive nothing,
				// although the images were still parsed.
				if (MyApp.mServer.currentTab == Tabs.LATEST) {
					MyApp.mServer.latestTab.thumbList.add(new MyThumbB(imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.POPULAR) {
					MyApp.mServer.popularTab.thumbList.add(new MyThumbB(imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.RANDOM) {
					MyApp.mServer.randomTab.thumbList.add(new MyThumbB(imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.CATEGORY) {
					MyApp.mServer.categoryTab.thumbList.add(new MyThumbB(imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.SEARCH) {
					MyApp.mServer.searchTab.thumbList.add(new MyThumbB(imageSrc));
				}
			}		
		} catch (Exception e) {
			// Network, parsing and class-cast failures all collapse into false; thumbnails already
			// appended before the failure stay in the list.
			return false;
		} finally {
			Helper.releaseResource(br, httpGet);
		}
		return true;
	}
	
	/**
	 * Loads a wallpaper detail page and returns the full address of its single link with class
	 * "wallpaper-thumb", or null when the request fails or when zero or more than one such link is
	 * found.
	 */
	@Override
	public String fetchWallpaperUrl(String url) {
		GetMethod httpGet = null;
		BufferedReader br = null;
		try {
			Parser parser = new Parser();
			// =========================================================================================
			httpGet = new GetMethod(url);			
			MyApp.HTTP_CLIENT.executeMethod(httpGet);		
			br = new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "UTF-8"),32*1024);
			// =========================================================================================
			StringBuffer outerHtml = new StringBuffer();
			String outerHtmlLine;		
			while ((outerHtmlLine = br.readLine()) != null) {
				outerHtml.append(outerHtmlLine);
			}
			
			// Unlike parseServer, this package check runs after the whole page has been
			// downloaded; a mismatch throws InternalError, which escapes the Exception catch
			// below.
			if ( context.getPackageName().equals("com.lanlanix.gano.bbhd3")) {
				// Do nothing
			} else {
				throw new InternalError();
			}		
			parser.setInputHTML(outerHtml.toString());		
			// =========================================================================================		
			NodeList linkTagList = parser.parse(new NodeFilter() {				
				private static final long serialVersionUID = -7403589024647153603L;
				@Override
				public boolean accept(Node node) {					
					if (node instanceof LinkTag) {
						String classValue = ((LinkTag)node).getAttribute("class");
						if (classValue != null && classValue.equals("wallpaper-thumb")) {
							return true;
						}
					}								
					return false;
				}
			});
			// Exactly one match is required; a page with two matching links is treated the same as
			// a page with none.
			if (linkTagList != null && linkTagList.size() == 1) {
				LinkTag linkTag = (LinkTag) linkTagList.elementAt(0);
				String href = linkTag.getAttribute("href");
				// The prefix comes from the same string resource the constructor stores in
				// serverUrl, so href "/download/x.jpg" yields that resource followed by
				// "/download/x.jpg".
				return new StringBuilder(context.getString(R.string.server_b)).append(href).toString();
			}
		} catch (Exception e) {
			return null;
		} finally {
			Helper.releaseResource(br, httpGet);
		}	
		
		return null;
	}

	/**
	 * Builds the page URL for the current tab from its loadedPage and, for the search and category
	 * tabs, from searchTab.searchKeywords or categoryId. Returns null for any other tab and for a
	 * categoryId outside 0 to 28.
	 */
	@Override
	public String getUrl() {
		String url = null;
		
		if (currentTab == Tabs.LATEST) {
			int loadedPage = latestTab.loadedPage;
			// Page 1 uses a separate .html path; later pages use a /page/N path, so loadedPage 3
			// gives serverUrl + "/latest_wallpapers/page/3".
			if (loadedPage == 1) {
				url = new StringBuilder(serverUrl).append("/latest_wallpapers.html").toString();
			} else {
				url = new StringBuilder(serverUrl).append("/latest_wallpapers/page/").append(loadedPage).toString();
			}
		} else if (currentTab == Tabs.POPULAR) {
			int loadedPage = popularTab.loadedPage;
			if (loadedPage == 1) {
				url = new StringBuilder(serverUrl).append("/top_view_wallpapers.html").toString();
			} else {
				url = new StringBuilder(serverUrl).append("/top_view_wallpapers/page/").append(loadedPage).toString();
			}
		} else if (currentTab == Tabs.RANDOM) {				
			// The random tab ignores loadedPage and always requests the same address.
			url = new StringBuilder(serverUrl).append("/random_wallpapers.html").toString();
		} else if (currentTab == Tabs.SEARCH) {
			int loadedPage =  searchTab.loadedPage;
			String searchKeywords = searchTab.searchKeywords;
			if (loadedPage == 1) {
				// Keywords go through the one-argument URLEncoder.encode, which uses the platform
				// default charset and encodes spaces as "+": "red car" on page 1 gives
				// "/search?q=red+car".
				url = new StringBuilder(serverUrl).append("/search?q=").append(URLEncoder.encode(searchKeywords)).toString();
			} else {
				// On later pages the page number sits in the path and the query follows it: page 2
				// of "red car" gives "/search/page/2?q=red+car".
				url = new StringBuilder(serverUrl).append("/search/page/").append(loadedPage).append("?q=").append(URLEncoder.encode(searchKeywords)).toString();
			}
		} else if (currentTab == Tabs.CATEGORY) {		
			int loadedPage = categoryTab.loadedPage;				
			// Each index matches the position of its name in the categories array set in the
			// constructor; index 8, "Celebrities", gives "/celebrities-desktop-wallpapers.html" on
			// page 1.
			if (categoryId == 0) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/3d__abstract-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/3d__abstract-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 1) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/animals__birds-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/animals__birds-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 2) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/anime-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/anime-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 3) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/beach-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/beach-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 4) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/bikes__motorcycles-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/bikes__motorcycles-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 5) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/brands__logos-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/brands__logos-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 6) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/cars-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/cars-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 7) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/celebrations-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/celebrations-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 8) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/celebrities-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/celebrities-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 9) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/celebrities_ii-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/celebrities_ii-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 10) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/celebrities_iii-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/celebrities_iii-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 11) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/celebrities_m-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/celebrities_m-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 12) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/christmas-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/christmas-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 13) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/creative__graphics-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/creative__graphics-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 14) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/cute-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/cute-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 15) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/digital_universe-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/digital_universe-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 16) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/dreamy__fantasy-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/dreamy__fantasy-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 17) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/dual_monitor-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/dual_monitor-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 18) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/fantasy_girls-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/fantasy_girls-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 19) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/flowers-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/flowers-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 20) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/games-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/games-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 21) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/love-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/love-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 22) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/movies-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/movies-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 23) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/nature__landscape-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/nature__landscape-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 24) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/others-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/others-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 25) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/planes-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/planes-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 26) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/sports-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/sports-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 27) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/travel__world-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/travel__world-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			} else if (categoryId == 28) {
				if (loadedPage == 1) {
					url = new StringBuilder(serverUrl).append("/vector__designs-desktop-wallpapers.html").toString();
				} else {
					url = new StringBuilder(serverUrl).append("/vector__designs-desktop-wallpapers/page/").append(loadedPage).toString();
				}
			}
		}
		
		// Null when no branch matched; parseServer passes this value straight to GetMethod.
		return url;
	}

	/**
	 * Rebuilds the favorites list from scratch out of every value in the "favorites_list"
	 * preferences file. Each value is a "#&#"-separated string; only values whose first field is
	 * "sb" belong to this server, and other prefixes are skipped.
	 */
	@Override
	protected void populateFavoriteThumbList() {
		MyApp.mServer.favoriteTab.thumbList.clear();
		SharedPreferences sp = context.getSharedPreferences("favorites_list", Context.MODE_PRIVATE);
		// The cast assumes every stored value is a String.
		Map<String, String> favoritesMap = (Map<String, String>) sp.getAll();
		for (String favoriteInfo : favoritesMap.values()) {
			// For example, "sb#&#A#&#B" splits into three fields and gives MyThumbB(A, B);
			// "sb#&#A" gives two fields and MyThumbB(A).
			String [] info = favoriteInfo.split("#&#");
			if (info[0].equals("sb")) {	
				// Any length other than 3 takes the single-argument branch, so fields after the
				// second are ignored.
				if (info.length == 3) {
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbB(info[1], info[2]));
				} else {
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbB(info[1]));
				}				
			}
		}
	}
	
	/**
	 * Same rebuild as the favorites list, reading "histories_list" instead: the list is cleared,
	 * then each "sb"-tagged value becomes a MyThumbB built from one or two fields.
	 */
	@Override
	protected void populateHistoryThumbList() {
		MyApp.mServer.historyTab.thumbList.clear();
		SharedPreferences sp = context.getSharedPreferences("histories_list", Context.MODE_PRIVATE);
		Map<String, String> historiesMap = (Map<String, String>) sp.getAll();
		for (String historyInfo : historiesMap.values()) {
			String [] info = historyInfo.split("#&#");
			if (info[0].equals("sb")) {	
				if (info.length == 3) {
					MyApp.mServer.historyTab.thumbList.add(new MyThumbB(info[1], info[2]));
				} else {
					MyApp.mServer.historyTab.thumbList.add(new MyThumbB(info[1]));
				}				
			}
		}
	}
}
