/*
 * Stand-in for the four wallpaper web sites (servers A-D): one small HTTP server on 127.0.0.1
 * that the app's HttpClient reaches as its HTTP proxy, so every site's host lands here and is
 * told apart by the request's host. It serves, from a catalogue of wallpapers it makes itself,
 * each site's listing, category and search pages cut at that site's page size, its download
 * pages, and real JPEG thumbnails and wallpapers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WallpaperSites {
	public static final String HOST_A = "wallbase.cc";
	public static final String HOST_B = "www.hdwallpapers.in";
	public static final String HOST_C = "wallpapers-c.example";
	public static final String HOST_D = "wallpapers-d.example";
	static final String[] WORDS = { "nature", "cars", "anime", "animals", "beach", "flowers", "space", "city", "love", "games",
			"movies", "sports", "abstract", "3d", "music", "world", "sky", "ocean", "sunset", "girls" };
	static final Color[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE,
			Color.BLACK, Color.GRAY };
	static final Pattern ID = Pattern.compile("\\d{5}");

	/** One wallpaper of the catalogue. */
	public static class Wallpaper {
		public final int id;
		public final List<String> keywords;
		public final Color color;
		final int views;
		final int rating;

		Wallpaper(int i) {
			id = 10001 + i;
			keywords = Arrays.asList(WORDS[i % 20], WORDS[(i * 7 + 3) % 20]);
			color = COLORS[i % COLORS.length];
			views = (i * 37) % 101;
			rating = (i * 53) % 97;
		}

		public String slug() {
			return String.join("-", keywords);
		}

		/** Server A's purity filter hides these unless sketchy ones are asked for. */
		public boolean isSexy() {
			return keywords.contains("girls");
		}

		/** Server A's board filter hides these unless the anime board is asked for. */
		public boolean isAnime() {
			return keywords.contains("anime");
		}

		boolean matches(List<String> words) {
			for (String w : words)
				if (keywords.contains(w))
					return true;
			return false;
		}
	}

	public final List<Wallpaper> catalogue = new ArrayList<Wallpaper>();
	/** Every URL asked for, as http://host/path?query. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	final HttpServer server;

	public WallpaperSites() throws IOException {
		for (int i = 0; i < 100; i++)
			catalogue.add(new Wallpaper(i));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public Wallpaper byId(int id) {
		for (Wallpaper w : catalogue)
			if (w.id == id)
				return w;
		return null;
	}

	/** The catalogue in a site's order for a listing: latest, popular, top rated or random. */
	public List<Wallpaper> ordered(String order) {
		List<Wallpaper> list = new ArrayList<Wallpaper>(catalogue);
		if (order.equals("latest"))
			list.sort(Comparator.comparingInt((Wallpaper w) -> w.id).reversed());
		else if (order.equals("popular"))
			list.sort(Comparator.comparingInt((Wallpaper w) -> w.views).reversed());
		else if (order.equals("rated"))
			list.sort(Comparator.comparingInt((Wallpaper w) -> w.rating).reversed());
		else
			Collections.shuffle(list);
		return list;
	}

	/** The wallpapers that carry any of the words of a query or a category name. */
	public List<Wallpaper> matching(List<Wallpaper> list, String query) {
		List<String> words = new ArrayList<String>();
		for (String w : query.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
			if (!w.isEmpty())
				words.add(w);
		List<Wallpaper> found = new ArrayList<Wallpaper>();
		for (Wallpaper w : list)
			if (w.matches(words))
				found.add(w);
		return found;
	}

	void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String path = URLDecoder.decode(uri.getRawPath(), StandardCharsets.UTF_8);
		String query = uri.getRawQuery() == null ? "" : URLDecoder.decode(uri.getRawQuery(), StandardCharsets.UTF_8);
		requests.add("http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		if (path.endsWith(".jpg") || path.endsWith("wdownload.php")) {
			image(exchange, path + "?" + query);
			return;
		}
		String page = null;
		String[] s = path.substring(1).split("/");
		if (host.equals(HOST_A))
			page = siteA(path, s);
		else if (host.equals(HOST_B))
			page = siteB(path, query, s);
		else if (host.equals(HOST_C))
			page = siteC(query, s);
		else if (host.equals(HOST_D))
			page = siteD(s);
		if (page == null)
			respond(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
		else
			respond(exchange, 200, "text/html", ("<html><body>\n" + page + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
	}

	static List<Wallpaper> cut(List<Wallpaper> list, int offset, int perPage) {
		return list.subList(Math.min(offset, list.size()), Math.min(offset + perPage, list.size()));
	}

	/**
	 * Server A: offsets in the path, purity ("100", "110": the second digit lets sexy ones in)
	 * and board ("23", "213": a 1 lets animes in) filters, colour search.
	 */
	String siteA(String path, String[] s) {
		if (s[0].equals("wallpaper") && s.length == 2) {
			Wallpaper w = byId(Integer.parseInt(s[1]));
			return w == null ? null : "<h1>Wallpaper " + w.id + "</h1>\n<img src=\"http://" + HOST_A + "/wallpapers/wallpaper-" + w.id + ".jpg\" />\n";
		}
		List<Wallpaper> list;
		int offset;
		String board;
		String purity;
		if (s[0].equals("toplist")) {
			list = ordered("popular");
			offset = Integer.parseInt(s[1]);
			board = s[2];
			purity = s[6];
		} else if (s[0].equals("random")) {
			list = ordered("random");
			offset = 0;
			board = s[1];
			purity = s[5];
		} else if (s[0].equals("search") && s[1].equals("color")) {
			Color c = new Color(Integer.parseInt(s[2]), Integer.parseInt(s[3]), Integer.parseInt(s[4]));
			list = new ArrayList<Wallpaper>();
			for (Wallpaper w : ordered("latest"))
				if (Math.abs(w.color.getRed() - c.getRed()) + Math.abs(w.color.getGreen() - c.getGreen()) + Math.abs(w.color.getBlue() - c.getBlue()) < 96)
					list.add(w);
			offset = Integer.parseInt(s[5]);
			board = s[6];
			purity = s[10];
		} else if (s[0].equals("search") && path.contains("/desc/relevance/wallpapers/")) {
			list = matching(ordered("latest"), s[1]);
			offset = Integer.parseInt(s[s.length - 1]);
			board = s[2];
			purity = s[6];
		} else if (s[0].equals("search")) {
			list = ordered("latest");
			offset = Integer.parseInt(s[1]);
			board = s[2];
			purity = s[6];
		} else
			return null;
		List<Wallpaper> shown = new ArrayList<Wallpaper>();
		for (Wallpaper w : list)
			if ((purity.charAt(1) == '1' || !w.isSexy()) && (board.contains("1") || !w.isAnime()))
				shown.add(w);
		StringBuilder sb = new StringBuilder();
		for (Wallpaper w : cut(shown, offset, 32))
			sb.append("<a href=\"http://" + HOST_A + "/wallpaper/" + w.id + "\"><img src=\"http://" + HOST_A + "/thumbs/thumb-" + w.id + ".jpg\" /></a>\n");
		return sb.toString();
	}

	/** The page number of "/page/N" paths; 1 without. */
	static int pageNumber(String[] s, String marker) {
		for (int i = 0; i < s.length - 1; i++)
			if (s[i].equals(marker))
				return Integer.parseInt(s[i + 1]);
		return 1;
	}

	/** Server B: ".html" first pages, "/page/N" after, relative thumbnail sources. */
	String siteB(String path, String query, String[] s) {
		if (s.length == 1 && s[0].endsWith("-wallpapers.html") && !s[0].endsWith("-desktop-wallpapers.html")) {
			Matcher m = ID.matcher(s[0]);
			Wallpaper w = m.find() ? byId(Integer.parseInt(m.group())) : null;
			return w == null ? null : "<a class=\"wallpaper-thumb\" href=\"/download/" + w.slug() + "-" + w.id + "-1280x800.jpg\">Download</a>\n";
		}
		String name = s[0].replace(".html", "");
		List<Wallpaper> list;
		if (name.equals("latest_wallpapers"))
			list = ordered("latest");
		else if (name.equals("top_view_wallpapers"))
			list = ordered("popular");
		else if (name.equals("random_wallpapers"))
			list = ordered("random");
		else if (name.equals("search"))
			list = matching(ordered("latest"), query.replaceFirst("^q=", ""));
		else if (name.endsWith("-desktop-wallpapers"))
			list = matching(ordered("latest"), name.replace("-desktop-wallpapers", ""));
		else
			return null;
		StringBuilder sb = new StringBuilder();
		for (Wallpaper w : cut(list, (pageNumber(s, "page") - 1) * 24, 24))
			sb.append("<a href=\"/" + w.slug() + "-" + w.id + "-wallpapers.html\"><img class=\"thumb_img\" src=\"/thumbs/" + w.slug() + "-" + w.id + "-t1.jpg\" /></a>\n");
		return sb.toString();
	}

	/** Server C: "/page-N" pages, "&page=N" for search, links that name the download file. */
	String siteC(String query, String[] s) {
		int page = s.length > 1 && s[1].startsWith("page-") ? Integer.parseInt(s[1].substring(5)) : 1;
		List<Wallpaper> list;
		if (s[0].equals("latest_wallpapers"))
			list = ordered("latest");
		else if (s[0].equals("popular_wallpapers"))
			list = ordered("popular");
		else if (s[0].equals("top_rated_wallpapers"))
			list = ordered("rated");
		else if (s[0].equals("search")) {
			String[] q = query.split("&page=");
			list = matching(ordered("latest"), q[0].replaceFirst("^q=", ""));
			page = q.length > 1 ? Integer.parseInt(q[1]) : 1;
		} else if (!s[0].isEmpty())
			list = matching(ordered("latest"), s[0]);
		else
			return null;
		StringBuilder sb = new StringBuilder();
		for (Wallpaper w : cut(list, (page - 1) * 24, 24))
			sb.append("<a href=\"/wallpapers/" + w.slug() + "-" + w.id + "-" + w.rating + ".html\"><img class=\"image\" src=\"http://" + HOST_C + "/thumbs/160x120/" + w.slug() + "-" + w.id + ".jpg\" /></a>\n");
		return sb.toString();
	}

	/** Server D: "/N/" pages, tags search, numbered categories. */
	String siteD(String[] s) {
		int pageAt = s[0].matches("latest|top|random") ? 1 : 2;
		int page = s.length > pageAt ? Integer.parseInt(s[pageAt]) : 1;
		List<Wallpaper> list;
		if (s[0].equals("latest"))
			list = ordered("latest");
		else if (s[0].equals("top"))
			list = ordered("popular");
		else if (s[0].equals("random"))
			list = ordered("random");
		else if (s[0].equals("tags") && s.length > 1)
			list = matching(ordered("latest"), s[1]);
		else if (s[0].matches("\\d+") && s.length > 1)
			list = matching(ordered("latest"), s[1]);
		else
			return null;
		StringBuilder sb = new StringBuilder();
		for (Wallpaper w : cut(list, (page - 1) * 12, 12))
			sb.append("<img class=\"img-link\" src=\"http://" + HOST_D + "/thumbs/t2/" + w.slug() + "_" + w.id + ".jpg\" />\n");
		return sb.toString();
	}

	/**
	 * A JPEG of the wallpaper's colour: a wallpaper, a large thumbnail or a small one, as the
	 * path tells.
	 */
	void image(HttpExchange exchange, String path) throws IOException {
		Matcher m = ID.matcher(path);
		Wallpaper w = m.find() ? byId(Integer.parseInt(m.group())) : null;
		if (w == null) {
			respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int width = 160;
		int height = 120;
		if (path.contains("/download/") || path.contains("/wallpapers/") || path.contains("wdownload.php")) {
			width = 1024;
			height = 768;
		} else if (path.contains("400x300") || path.contains("/t1/") || path.contains("-t2.")) {
			width = 400;
			height = 300;
		}
		// Every image is one flat fill of the wallpaper's colour, unlike a real site's picture.
		// Its size comes only from substrings of the path, not from any size the request names: a
		// download link ending "-1280x800.jpg" still gets 1024x768, and any path without a
		// wallpaper, large-thumbnail or "-t2." marker gets 160x120.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(w.color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		respond(exchange, 200, "image/jpeg", out.toByteArray());
	}

	static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
