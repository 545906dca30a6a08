/*
 * Server A implementation. getUrl builds a listing URL from the current tab, that tab's loaded
 * page and filter preferences. parseServer fetches that page and collects thumbnail img tags into
 * the current tab's list. It marks the tab's last page when fewer than a full page of thumbnails
 * come back. fetchWallpaperUrl scans a detail page line by line for the first full-size image URL.
 * The favorite and history loaders rebuild their lists from SharedPreferences entries tagged "sa".
 * Tab state is read and written through MyApp.mServer.
 */
package com.lanlanix.gano.bbhd3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.GetMethod;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;

public class MyServerA extends MyServer {

	/**
	 * 服务器A构造函数
	 */
	public MyServerA(Context context) {
		this.context = context;
		serverUrl = context.getString(R.string.server_a);
		// Page size: 32. It is used both for page offsets in getUrl and for the last-page check in
		// parseServer.
		thumbNumberPerPage = 32;
		// categoryId indexes this array. Indexes 3 and 4 get fixed filter values in getUrl.
		categories = new String[] { "3D", "Abstract", "Android", "Animal",
				"Anime", "Art", "Baby", "Beach", "Bird", "Car", "Cat", "City",
				"Colorful", "Design", "Dog", "Eye", "Flower", "Food", "Funny",
				"Football", "Game", "Girl", "Logo", "Love", "Man", "Military",
				"Model", "Motorcycle", "Movie", "Nature", "Ocean", "Pattern",
				"Plane", "Quotes", "Road", "Sky", "Sunset", "Space", "Tree",
				"Waterfall", "Women" };
	}

	/**
	 * 解析服务器，更新缩略图列表（成功返回true，出错返回false）
	 */
	@Override
	public boolean parseServer() {
		GetMethod httpGet = null;
		BufferedReader br = null;
		try {
			Parser parser = new Parser();
			// The URL comes from MyApp.mServer, so the tab and page requested are those of the
			// shared server instance.
			String url = MyApp.mServer.getUrl();
			if (!context.getPackageName().equals("com.lanlanix.gano.bbhd3")) {
				throw new InternalError();
			}
			httpGet = new GetMethod(url);
			MyApp.HTTP_CLIENT.executeMethod(httpGet);
			br = new BufferedReader(new InputStreamReader(
					httpGet.getResponseBodyAsStream(), "UTF-8"), 32768);

			// Lines are joined without newlines, so text split across lines is run together before
			// parsing.
			StringBuffer outerHtml = new StringBuffer();
			while (true) {
				String outerHtmlLine = br.readLine();
				if (outerHtmlLine != null) {// 如果没读到文件尽头
					outerHtml.append(outerHtmlLine);
				} else
					break;
			}
			parser.setInputHTML(outerHtml.toString());
			// Only img tags whose whole src matches are kept. For example, ".../thumb-123.jpg"
			// passes, while ".../thumb-123.png" or a src with no digits does not.
			NodeList imageList = parser.parse(new NodeFilter() {
				private static final long serialVersionUID = 3889412742512086030L;

				@Override
				public boolean accept(Node node) {
					if (node instanceof ImageTag) {
						String srcValue = ((ImageTag) node)
								.getAttribute("src");
						if (srcValue != null
								&& srcValue.matches(".*thumb-[0-9]+.jpg")) {
							return true;
						}
					}
					return false;
				}
			});
			int imageListSize = imageList.size();
			// For example, 20 results are fewer than 32, so the current tab is flagged as having
			// no more pages. The favorite and history tabs are never flagged here.
			if (imageListSize < MyApp.mServer.thumbNumberPerPage) {// 不足每页预设数量则标记为最后一页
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
			// Thumbnails are appended to the existing list, so successive pages accumulate in one
			// tab.
			for (int j = 0; j < imageListSize; j++) {
				ImageTag imageTag = (ImageTag) imageList.elementAt(j);
				String imageSrc = imageTag.getImageURL();
				if (MyApp.mServer.currentTab == Tabs.LATEST) {
					MyApp.mServer.latestTab.thumbList
							.add(new MyThumbA(imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.POPULAR) {
					MyApp.mServer.popularTab.thumbList
							.add(new MyThumbA(imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.RANDOM) {
					MyApp.mServer.randomTab.thumbList
							.add(new MyThumbA(imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.CATEGORY) {
					MyApp.mServer.categoryTab.thumbList.add(new MyThumbA(
							imageSrc));
				} else if (MyApp.mServer.currentTab == Tabs.SEARCH) {
					MyApp.mServer.searchTab.thumbList
							.add(new MyThumbA(imageSrc));
				}
			}
		} catch (Exception e) {
			// On failure, any thumbnails already appended stay in the list.
			return false;
		} finally {
			Helper.releaseResource(br, httpGet);
		}
		return true;
	}

	/**
	 * 抓取大图下载地址
	 */
	@Override
	public String fetchWallpaperUrl(String url) {
		GetMethod httpGet = null;
		BufferedReader br = null;
		try {
			httpGet = new GetMethod(url);
			MyApp.HTTP_CLIENT.executeMethod(httpGet);
			br = new BufferedReader(new InputStreamReader(
					httpGet.getResponseBodyAsStream(), "UTF-8"), 32768);
			// This check runs after the request has already been sent.
			if (!context.getPackageName().equals("com.lanlanix.gano.bbhd3")) {
				throw new InternalError();
			}
			Pattern pattern = Pattern.compile(
					"http://.*wallpaper.*[0-9]+\\.(png|jpg|jpeg|gif)",
					Pattern.CASE_INSENSITIVE);
			String wallpaperUrl = "";
			// The first line that matches returns at once. A page with no match yields "", and an
			// exception yields null.
			while (true) {
				String outerHtmlLine = br.readLine();
				if (outerHtmlLine == null)
					break;
				Matcher matcher = pattern.matcher(outerHtmlLine);
				if (matcher.find()) {
					wallpaperUrl = matcher.group();
				}
				if (!wallpaperUrl.equals("")) {
					return wallpaperUrl;
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			Helper.releaseResource(br, httpGet);
		}
		// 读完页面仍未找到时返回空串
		return "";
	}

	/**
	 * 获取服务器url
	 * 
	 * @return 包含特定参数的url
	 */
	@Override
	public String getUrl() {
		// The URL is built by appending path segments to serverUrl. Each tab uses its own segment
		// layout.
		StringBuffer urlSb = new StringBuffer(serverUrl);
		SharedPreferences prefs = context.getSharedPreferences("prefs_bbhd",
				Context.MODE_PRIVATE);
		int sexyFilter, animeFilter, minWidth, minHeight;
		// Each boolean preference switches its filter between two fixed values. When the
		// preference is missing, the first value is used.
		sexyFilter = 100;
		if (prefs.getBoolean("show_sexy_girls", false)) {
			sexyFilter = 110;
		}
		animeFilter = 23;
		if (prefs.getBoolean("show_animes", false)) {
			animeFilter = 213;
		}
		// Both minimum sizes default to 0, which gives the segment "0x0".
		minWidth = prefs.getInt("min_width", 0);
		minHeight = prefs.getInt("min_height", 0);
		if (currentTab == Tabs.LATEST) {
			// The offset is (loadedPage - 1) * 32. For example, loadedPage 3 gives 64, so the
			// default result is serverUrl + "/search/64/23/gteq/0x0/0/100".
			urlSb.append("/search/")
					.append((latestTab.loadedPage - 1) * thumbNumberPerPage)
					.append("/").append(animeFilter).append("/gteq/")
					.append(minWidth).append("x").append(minHeight)
					.append("/0/").append(sexyFilter);
		} else if (currentTab == Tabs.POPULAR) {
			urlSb.append("/toplist/")
					.append((popularTab.loadedPage - 1) * thumbNumberPerPage)
					.append("/").append(animeFilter).append("/gteq/")
					.append(minWidth).append("x").append(minHeight)
					.append("/0/").append(sexyFilter).append("/32/3d");
		} else if (currentTab == Tabs.RANDOM) {
			// The random listing has no page offset.
			urlSb.append("/random/").append(animeFilter).append("/gteq/")
					.append(minWidth).append("x").append(minHeight)
					.append("/0/").append(sexyFilter).append("/32");
		} else if (currentTab == Tabs.SEARCH) {
			// Color search sends the red, green and blue components (each 0 to 255) of the packed
			// color int as three path segments.
			if (MyApp.mServer.searchTab.isSearchByColor) {
				int color = MyApp.mServer.searchTab.searchColor;
				urlSb.append("/search/color/")
						.append(Color.red(color))
						.append("/")
						.append(Color.green(color))
						.append("/")
						.append(Color.blue(color))
						.append("/")
						.append((searchTab.loadedPage - 1) * thumbNumberPerPage)
						.append("/").append(animeFilter).append("/gteq/")
						.append(minWidth).append("x").append(minHeight)
						.append("/0/").append(sexyFilter);
			} else {
				// "UTF-8" is always supported, so the ignored exception is not expected here in
				// practice.
				try {
					urlSb.append("/search/")
							.append(URLEncoder.encode(
									searchTab.searchKeywords, "UTF-8"))
							.append("/")
							.append(animeFilter)
							.append("/gteq/")
							.append(minWidth)
							.append("x")
							.append(minHeight)
							.append("/0/")
							.append(sexyFilter)
							.append("/desc/relevance/wallpapers/")
							.append((searchTab.loadedPage - 1)
									* thumbNumberPerPage);
				} catch (Exception ignore) {
				}
			}
		} else if (currentTab == Tabs.CATEGORY) {// categories[] -
												// ("3D", "Abstract", "Android",
												// "Animal", "Anime", "Art",
												// "Baby", "Beach", "Bird",
												// "Car", "Cat", "City",
												// "Colorful", "Design", "Dog",
												// "Eye", "Flower", "Food",
												// "Funny", "Football", "Game",
												// "Girl", "Logo", "Love", "Man",
												// "Military", "Model",
												// "Motorcycle", "Movie",
												// "Nature", "Ocean", "Pattern",
												// "Plane", "Quotes", "Road",
												// "Sky", "Sunset", "Space",
												// "Tree", "Waterfall", "Women")
			try {
				// Animal and Anime use fixed values in place of animeFilter, so the show_animes
				// preference does not affect these two categories.
				if (MyApp.mServer.categoryId == 3) { // Animal分类
					urlSb.append("/search/")
							.append(URLEncoder.encode(
									categories[MyApp.mServer.categoryId],
									"UTF-8"))
							.append("/23/gteq/").append(minWidth).append("x")
							.append(minHeight).append("/0/").append(sexyFilter)
							.append("/desc/relevance/wallpapers/")
							.append((categoryTab.loadedPage - 1)
									* thumbNumberPerPage);
				} else if (MyApp.mServer.categoryId == 4) { // Anime分类
					urlSb.append("/search/")
							.append(URLEncoder.encode(
									categories[MyApp.mServer.categoryId],
									"UTF-8"))
							.append("/1/gteq/").append(minWidth).append("x")
							.append(minHeight).append("/0/").append(sexyFilter)
							.append("/desc/relevance/wallpapers/")
							.append((categoryTab.loadedPage - 1)
									* thumbNumberPerPage);
				} else { // 其他分类
					urlSb.append("/search/")
							.append(URLEncoder.encode(
									categories[MyApp.mServer.categoryId],
									"UTF-8"))
							.append("/")
							.append(animeFilter)
							.append("/gteq/")
							.append(minWidth)
							.append("x")
							.append(minHeight)
							.append("/0/")
							.append(sexyFilter)
							.append("/desc/relevance/wallpapers/")
							.append((categoryTab.loadedPage - 1)
									* thumbNumberPerPage);
				}
			} catch (Exception ignore) {
			}
		}
		// For the favorite and history tabs no branch matches, and serverUrl is returned
		// unchanged.
		return urlSb.toString();
	}

	/**
	 * 从本地文件加载收藏的缩略图列表
	 */
	@Override
	protected void populateFavoriteThumbList() {
		// The list is cleared first, so reloading it does not duplicate entries.
		MyApp.mServer.favoriteTab.thumbList.clear();
		String[] thumbInfo;
		SharedPreferences prefs = context.getSharedPreferences("favorites_list",
				Context.MODE_PRIVATE);
		// Values are expected in the form "sa#&#first[#&#second]". The order follows the map's
		// iteration order, not the order of saving.
		Map<String, String> favoritesMap = (Map<String, String>) prefs.getAll();
		for (String s : favoritesMap.values()) {
			thumbInfo = s.split("#&#");
			// Entries whose first field is not "sa" belong to other servers and are skipped.
			if (thumbInfo[0].equals("sa")) {
				// Three fields use the two-argument constructor. Any other length uses only the
				// second field.
				if (thumbInfo.length == 3) {
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbA(
							thumbInfo[1], thumbInfo[2]));
				} else {
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbA(
							thumbInfo[1]));
				}
			}
		}
	}

	/**
	 * 从本地文件加载浏览的缩略图列表
	 */
	@Override
	protected void populateHistoryThumbList() {
		// This follows the same steps as the favorites loader, but it reads the "histories_list"
		// preferences into the history tab.
		MyApp.mServer.historyTab.thumbList.clear();
		String[] thumbInfo;
		SharedPreferences prefs = context.getSharedPreferences(
				"histories_list", Context.MODE_PRIVATE);
		Map<String, String> historiesMap = (Map<String, String>) prefs.getAll();
		for (String s : historiesMap.values()) {
			thumbInfo = s.split("#&#");
			// Only entries tagged "sa" are loaded. The field count picks the constructor, as in
			// the favorites loader.
			if (thumbInfo[0].equals("sa")) {
				if (thumbInfo.length == 3) {
					MyApp.mServer.historyTab.thumbList.add(new MyThumbA(
							thumbInfo[1], thumbInfo[2]));
				} else {
					MyApp.mServer.historyTab.thumbList.add(new MyThumbA(
							thumbInfo[1]));
				}
			}
		}
	}
}
