/*
 * Builds listing URLs for one wallpaper site and turns its HTML pages into thumbnails. The
 * constructor sets the base URL, a page size of 24 and a category name table. `getUrl` picks a
 * path from the current tab, page number and category index. `parseServer` fetches that URL, keeps
 * each `img` whose class is "image", and derives a 1280x1024 download link from the enclosing
 * link's file name. Results are appended to the thumb list of whichever tab is current on the
 * shared `MyApp.mServer`, and favorites and history are rebuilt from saved preference strings
 * tagged "sc".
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

public class MyServerC extends MyServer
{
	/**
	 * Sets up the base URL, the page size used to detect the last page, and the category names;
	 * each name's index is the `categoryId` value that `getUrl` maps to a path, so the two lists
	 * must stay in the same order.
	 */
	public MyServerC(final Context context)
	{
		this.context		= context;
		this.serverUrl		= this.context.getString(R.string.server_c);
		// A page with fewer images than this is taken as the last page in `parseServer`.
		this.thumbNumberPerPage	= 24;
		
		this.categories			= new String[17];
		this.categories[0] 		= "3D";
		this.categories[1] 		= "Animals";
		this.categories[2] 		= "Anime / Animated";
		this.categories[3] 		= "Cars";
		this.categories[4] 		= "Computer";
		this.categories[5] 		= "Female Celebrities";
		this.categories[6] 		= "Games";
		this.categories[7] 		= "Holidays";
		this.categories[8] 		= "Hot Babes / Girls";
		this.categories[9] 		= "Male Celebrities";
		this.categories[10] 	= "Motorcycles";
		this.categories[11] 	= "Movies";
		this.categories[12] 	= "Music";
		this.categories[13] 	= "Nature";
		this.categories[14] 	= "Other";
		this.categories[15] 	= "Sports";
		this.categories[16] 	= "World";
	}
	
	/**
	 * Returns true once the current page is parsed and its thumbs are appended, and false on any
	 * caught exception, such as a network error, a link without a dot, or a file name with fewer
	 * than two dash parts; thumbs added before the failure stay in the list.
	 */
	public boolean parseServer()
	{	
		GetMethod httpGet		= null;
		BufferedReader br 		= null;
		
		try
		{			
			final Parser parser 	= new Parser();
			
			// Get HTML body (from server)
			final String url	= MyApp.mServer.getUrl();
			// Fetching only happens under this package name; otherwise an `InternalError` is
			// thrown, which is an `Error` and so passes both catch blocks, with `finally` still
			// releasing resources.
			if(this.context.getPackageName().equals("com.lanlanix.gano.bbhd3"))
			{
				httpGet = new GetMethod(url);
				MyApp.HTTP_CLIENT.executeMethod(httpGet);
				// The body is decoded as UTF-8 through a 32768-character buffer.
				br	= new BufferedReader(new InputStreamReader(httpGet.getResponseBodyAsStream(), "UTF-8"), 32768);
			}
			else
			{
				throw new InternalError();
			}
			
			try
			{
				final StringBuffer sb 	= new StringBuffer();	
				String line;
				
				// `readLine` strips line breaks, so the joined HTML has no newlines; this is
				// harmless for tag matching but glues together text split across lines.
				while((line=br.readLine()) != null)
				{
					sb.append(line);
				}
				
				parser.setInputHTML(sb.toString());
				// Keeps only `img` tags whose class attribute is exactly "image"; other images on
				// the page, such as logos, are skipped.
				final NodeList imageList = parser.parse(new NodeFilter() 
				{
					private static final long serialVersionUID = 6815217312316403812L;

					public boolean accept(final Node node) 
					{
						if(node instanceof ImageTag)
						{
							final ImageTag imageTag = (ImageTag)node;
							final String classValue = imageTag.getAttribute("class");
							if(classValue != null && classValue.equals("image"))
							{
								return(true);
							}
						}

						return(false);
					}
				});
				
				final int imageListSize = imageList.size();
				
				// Check if last page
				if(imageListSize < MyApp.mServer.thumbNumberPerPage)
				{
					if(MyApp.mServer.currentTab == Tabs.LATEST)
					{
						MyApp.mServer.latestTab.isLastPage = true;
					}
					else if(MyApp.mServer.currentTab == Tabs.POPULAR)
					{
						MyApp.mServer.popularTab.isLastPage = true;
					}
					else if(MyApp.mServer.currentTab == Tabs.RANDOM)
					{
						MyApp.mServer.randomTab.isLastPage = true;
					}
					else if(MyApp.mServer.currentTab == Tabs.CATEGORY)
					{
						MyApp.mServer.categoryTab.isLastPage = true;
					}
					else if(MyApp.mServer.currentTab == Tabs.SEARCH)
					{
						MyApp.mServer.searchTab.isLastPage = true;
					}
				}
				
				for(int i=0;i<imageListSize;i++)
				{
					// `elementAt` is cast to `ImageTag` because the filter admits nothing else.
					final ImageTag imageTag 	= (ImageTag)imageList.elementAt(i);
					final String imageSrc		= imageTag.getImageURL();
					// Assumes each image sits directly inside a link; any other parent makes the
					// cast throw, and the method returns false.
					final String pageLink		= ((LinkTag)imageTag.getParent()).getAttribute("href");
					
					final StringBuffer wallpaperUrl = new StringBuffer(this.context.getString(R.string.server_c));
				    wallpaperUrl.append("/download/");
				    // The file name is taken between the last slash and the last dot. For example,
				    // "/w/blue-sky-42-7.html" gives "blue-sky-42-7", split into [blue, sky, 42,
				    // 7].
				    final String fileName		= pageLink.substring(pageLink.lastIndexOf("/") + 1, pageLink.lastIndexOf("."));
				    final String[] nameParts	= fileName.split("-");
				    // Copies every part except the last two back with dashes; for [blue, sky, 42,
				    // 7] this gives "blue-sky-".
				    for(int j=0;j<nameParts.length-2;j++)
				    {
				    	wallpaperUrl.append(nameParts[j]).append("-");
				    }
				    
				    // Inserts the resolution before the last two parts, giving
				    // "<server>/download/blue-sky-1280x1024-42-7.jpg". A name with fewer than two
				    // parts gives a negative index and a caught exception.
				    wallpaperUrl.append("1280x1024-").append(nameParts[nameParts.length-2]).append("-").append(nameParts[nameParts.length-1]).append(".jpg");
				    
				    // Favorite and history tabs have no branch here, so pages parsed while one of
				    // them is current add nothing.
				    if(MyApp.mServer.currentTab == Tabs.LATEST)
				    {
				    	MyApp.mServer.latestTab.thumbList.add(new MyThumbC(imageSrc, wallpaperUrl.toString()));
				    }
				    else if(MyApp.mServer.currentTab == Tabs.POPULAR)
				    {
				    	MyApp.mServer.popularTab.thumbList.add(new MyThumbC(imageSrc, wallpaperUrl.toString()));
				    }
				    else if(MyApp.mServer.currentTab == Tabs.RANDOM)
				    {
				    	MyApp.mServer.randomTab.thumbList.add(new MyThumbC(imageSrc, wallpaperUrl.toString()));
				    }
				    else if(MyApp.mServer.currentTab == Tabs.CATEGORY)
				    {
				    	MyApp.mServer.categoryTab.thumbList.add(new MyThumbC(imageSrc, wallpaperUrl.toString()));
				    }
				    else if(MyApp.mServer.currentTab == Tabs.SEARCH)
				    {
				    	MyApp.mServer.searchTab.thumbList.add(new MyThumbC(imageSrc, wallpaperUrl.toString()));
				    }
				}
			}
			catch(final Exception e)
			{
				return(false);
			}
		}
		catch(final Exception e)
		{
			return(false);
		}
		finally
		{
			Helper.releaseResource(br, httpGet);
		}
		
		return(true);		
	}
	
	/**
	 * Returns the input unchanged, because `parseServer` already stores the final download URL in
	 * each thumb.
	 */
	public String fetchWallpaperUrl(final String pageUrl)
	{
		return(pageUrl);
	}
	
	/**
	 * Page 1 uses the bare path and later pages append "/page-N". For example, page 3 of latest
	 * gives "<server>/latest_wallpapers/page-3". Returns null for a tab with no branch, or for a
	 * category index outside 0 to 16.
	 */
	public String getUrl()
	{
		String url					= null;
		
		if(this.currentTab == Tabs.LATEST)
		{
			final int loadedPage = this.latestTab.loadedPage;
			if(loadedPage == 1)
			{
				url	= new StringBuilder(this.serverUrl).append("/latest_wallpapers").toString();
			}
			else
			{
				url	= new StringBuilder(this.serverUrl).append("/latest_wallpapers/page-").append(loadedPage).toString();
			}
		}
		else if(this.currentTab == Tabs.POPULAR)
		{
			final int loadedPage = this.popularTab.loadedPage;
			if(loadedPage == 1)
			{
				url	= new StringBuilder(this.serverUrl).append("/popular_wallpapers").toString();
			}
			else
			{
				url	= new StringBuilder(this.serverUrl).append("/popular_wallpapers/page-").append(loadedPage).toString();
			}
		}
		else if(this.currentTab == Tabs.RANDOM)
		{
			final int loadedPage = this.randomTab.loadedPage;
			if(loadedPage == 1)
			{
				url	= new StringBuilder(this.serverUrl).append("/top_rated_wallpapers").toString();
			}
			else
			{
				url	= new StringBuilder(this.serverUrl).append("/top_rated_wallpapers/page-").append(loadedPage).toString();
			}
		}
		else if(this.currentTab == Tabs.SEARCH)
		{
			final int loadedPage		= this.searchTab.loadedPage;
			final String searchKeywords	= this.searchTab.searchKeywords;
			if(loadedPage == 1)
			{
				// The single-argument `URLEncoder.encode` form-encodes the keywords, so "red car"
				// on page 3 becomes "/search/?q=red+car&page=3". A null keyword makes the call
				// throw.
				url	= new StringBuilder(this.serverUrl).append("/search/?q=").append(URLEncoder.encode(searchKeywords)).toString();
			}
			else
			{
				url	= new StringBuilder(this.serverUrl).append("/search/?q=").append(URLEncoder.encode(searchKeywords)).append("&page=").append(loadedPage).toString();
			}
		}
		else if(this.currentTab == Tabs.CATEGORY)
		{
			final int loadedPage		= this.categoryTab.loadedPage;
			// Each index matches the same position in `categories`, and the paths are lowercase,
			// dash-joined forms of those names.
			if(this.categoryId	== 0)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/3d").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/3d/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 1)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/animals").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/animals/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 2)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/anime-animated").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/anime-animated/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 3)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/cars").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/cars/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 4)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/computer").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/computer/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 5)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/female-celebrities").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/female-celebrities/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 6)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/games").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/games/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 7)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/holidays").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/holidays/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 8)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/hot-babes-girls").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/hot-babes-girls/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 9)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/male-celebrities").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/male-celebrities/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 10)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/motorcycles").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/motorcycles/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 11)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/movies").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/movies/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 12)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/music").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/music/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 13)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/nature").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/nature/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 14)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/other").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/other/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 15)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/sports").toString();
				}	
				else
				{		
					url	= new StringBuilder(this.serverUrl).append("/sports/page-").append(loadedPage).toString();
				}
			}
			else if(this.categoryId	== 16)
			{
				if(loadedPage == 1)
				{
					url	= new StringBuilder(this.serverUrl).append("/world").toString();
				}
				else
				{
					url	= new StringBuilder(this.serverUrl).append("/world/page-").append(loadedPage).toString();
				}
			}
		}
		
		return(url);
	}
	
	/**
	 * Rebuilds the favorites tab from scratch; clearing first keeps repeated calls from
	 * duplicating entries. Thumbs are added in the preference map's iteration order.
	 */
	protected void populateFavoriteThumbList()
	{
		MyApp.mServer.favoriteTab.thumbList.clear();
		
		final SharedPreferences prefs 		= this.context.getSharedPreferences("favorites_list", Context.MODE_PRIVATE);
		// The unchecked cast assumes every stored value is a String; any other value type would
		// throw inside the loop.
		final Map<String, String> favoritesMap = (Map<String, String>)prefs.getAll();
		for(final String s: favoritesMap.values())
		{
			// Each value is split on "#&#". The first field tags the source server, and only "sc"
			// entries belong to this server.
			final String[] info = s.split("#&#");
			if(info[0].equals("sc"))
			{
				// Three fields supply both constructor arguments; any other count uses the
				// one-argument constructor, and a lone "sc" with nothing after it would make
				// `info[1]` throw.
				if(info.length == 3)
				{
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbC(info[1], info[2]));
				}
				else
				{
					MyApp.mServer.favoriteTab.thumbList.add(new MyThumbC(info[1]));
				}
			}
		}
	}
	
	/**
	 * Works the same way as the favorites rebuild, but reads the history preferences file and
	 * fills the history tab.
	 */
	protected void populateHistoryThumbList()
	{
		MyApp.mServer.historyTab.thumbList.clear();
		
		final SharedPreferences prefs 		= this.context.getSharedPreferences("histories_list", Context.MODE_PRIVATE);
		final Map<String, String> historiesMap = (Map<String, String>)prefs.getAll();
		for(final String s: historiesMap.values())
		{
			final String[] info = s.split("#&#");
			if(info[0].equals("sc"))
			{
				if(info.length == 3)
				{
					MyApp.mServer.historyTab.thumbList.add(new MyThumbC(info[1], info[2]));
				}
				else
				{
					MyApp.mServer.historyTab.thumbList.add(new MyThumbC(info[1]));
				}
			}
		}
	}
}
