/*
 * A small working replacement of the app's proverbs server (the real one can't be had here),
 * for the tests and the app's start. It answers the app's requests at
 * http://www.proverbs-service.example/mandroid/... when the JVM's HTTP proxy points here
 * (see proxyHere()). Proverbs come from the classpath resource /proverbs/server/data.json,
 * pictures from /proverbs/server/pictures/. Everything the users do is kept in memory.
 */
package proverbs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProverbsServer {
	private static final int PAGE = 10;

	private final HttpServer server;
	private JSONArray regions;
	/** proverbs by id, each {"id","text"} or {"id","picture"}; and the ids of each region */
	private final Map<Integer, JSONObject> proverbs = new HashMap<>();
	private final Map<Integer, List<Integer>> byRegion = new HashMap<>();
	private final Map<String, List<Integer>> favourites = new HashMap<>();
	private final Map<Integer, List<Map<String, String>>> kept = new HashMap<>();

	private ProverbsServer(int port) throws IOException {
		try {
			load();
		} catch (JSONException e) {
			throw new IOException("bad data.json", e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	private void load() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
		regions = data.getJSONArray("regions");
		for (int i = 0; i < regions.length(); i++) {
			JSONObject region = regions.getJSONObject(i);
			JSONArray list = (JSONArray) region.remove("proverbs");
			List<Integer> ids = new ArrayList<>();
			for (int j = 0; j < list.length(); j++) {
				JSONObject p = list.getJSONObject(j);
				proverbs.put(p.getInt("id"), p);
				ids.add(p.getInt("id"));
			}
			byRegion.put(region.getInt("id"), ids);
		}
	}

	public static ProverbsServer start(int port) throws IOException {
		ProverbsServer s = new ProverbsServer(port);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Sends the JVM's plain HTTP through this server. */
	public ProverbsServer proxyHere() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	/** What was kept for code 14 (ratings), 18 (submissions) or 21 (feedback). */
	public synchronized List<Map<String, String>> kept(int code) {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> m : kept.getOrDefault(code, List.of())) {
			copy.add(new LinkedHashMap<>(m));
		}
		return copy;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));
		ProverbsServer s = start(port);
		System.out.println("Proverbs server on port " + s.port());
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = ProverbsServer.class.getResourceAsStream("/proverbs/server/" + name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = ex.getRequestURI().getHost();
			}
			byte[] png = null;
			JSONObject answer = null;
			if (path.equals("/mandroid/index.php")) {
				answer = index(ex, host);
			} else if (path.startsWith("/mandroid/joke/")) {
				JSONObject p = proverbs.get(number(path.substring(15)));
				if (p != null) {
					JSONObject joke = new JSONObject().put("id", p.getInt("id"));
					if (p.has("picture")) {
						joke.put("type", 2).put("url", pictureUrl(host, p));
					} else {
						joke.put("type", 1).put("content", p.getString("text"));
					}
					answer = new JSONObject().put("joke", joke);
				}
			} else if (path.matches("/mandroid/pictures/[A-Za-z0-9_-]+\\.png")) {
				png = resource(path.substring(10));
			}
			byte[] body;
			if (answer != null) {
				body = new JSONObject().put("response", answer).toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			} else if (png != null) {
				body = png;
				ex.getResponseHeaders().set("Content-Type", "image/png");
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private synchronized JSONObject index(HttpExchange ex, String host) throws Exception {
		Map<String, String> args = new LinkedHashMap<>();
		form(ex.getRequestURI().getRawQuery(), args);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] in = ex.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(in, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), args);
		} else if (in.length > 0) {
			form(new String(in, StandardCharsets.UTF_8), args);
		}
		String uc = args.get("uc");
		List<Integer> favs = uc == null ? null : favourites.computeIfAbsent(uc, k -> new ArrayList<>());
		int code = number(args.get("code"));
		int page = Math.max(1, number(args.get("page")));
		Integer id = number(args.get("id"));
		JSONObject r = new JSONObject();
		switch (code) {
		case 2:
			if (uc == null) {
				String user = UUID.randomUUID().toString().replace("-", "");
				ex.getResponseHeaders().set("user-info", new JSONObject().put("user-code", user).toString());
			}
			return r.put("categories", regions);
		case 3: {
			List<Integer> ids = byRegion.getOrDefault(id, List.of());
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * PAGE; i < Math.min(ids.size(), page * PAGE); i++) {
				list.put(new JSONObject().put("id", ids.get(i)).put("url", jokeUrl(host, ids.get(i))));
			}
			return r.put("total-jokes", ids.size()).put("jokes-list", list);
		}
		case 6: {
			List<Integer> ids = favs == null ? List.of() : favs;
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * PAGE; i < Math.min(ids.size(), page * PAGE); i++) {
				JSONObject p = proverbs.get(ids.get(i));
				list.put(new JSONObject().put("id", ids.get(i)).put("url", jokeUrl(host, ids.get(i)))
						.put("content", p.has("picture") ? pictureUrl(host, p) : p.getString("text")));
			}
			r.put("total-jokes", ids.size()).put("user-fav-jokes-list", list);
			return favs == null ? popup(r, false, "No user code.") : r;
		}
		case 12:
			if (favs == null) {
				return popup(r, false, "No user code.");
			} else if (!proverbs.containsKey(id)) {
				return popup(r, false, "No such proverb.");
			} else if (favs.contains(id)) {
				return popup(r, false, "This proverb is already in your favourites.");
			}
			favs.add(id);
			return popup(r, true, "Added to your favourites.");
		case 13: {
			if (favs == null) {
				return popup(r, false, "No user code.");
			}
			boolean removed = false;
			JSONArray values = null;
			try {
				values = new JSONObject(args.getOrDefault("ids", "{}")).optJSONArray("values");
			} catch (JSONException e) {
				// not JSON: nothing to remove
			}
			for (int i = 0; values != null && i < values.length(); i++) {
				removed |= favs.remove((Integer) number(values.optString(i)));
			}
			return removed ? popup(r, true, "Removed from your favourites.")
					: popup(r, false, "None of these proverbs is in your favourites.");
		}
		case 14:
			if (!proverbs.containsKey(id)) {
				return popup(r, false, "No such proverb.");
			}
			return keep(r, 14, args, "Thank you for your rating.");
		case 18:
			if (args.getOrDefault("joke_text", "").isBlank() && !args.containsKey("file_name")) {
				return popup(r, false, "Please write a proverb or choose a picture.");
			}
			return keep(r, 18, args, "Thank you, your proverb was received.");
		case 21:
			if (args.getOrDefault("feedback_text", "").isBlank()) {
				return popup(r, false, "Please write your feedback.");
			}
			return keep(r, 21, args, "Thank you for your feedback.");
		default:
			return popup(r, false, "Unknown request.");
		}
	}

	private JSONObject keep(JSONObject r, int code, Map<String, String> args, String msg) throws Exception {
		kept.computeIfAbsent(code, k -> new ArrayList<>()).add(args);
		return popup(r, true, msg);
	}

	private static JSONObject popup(JSONObject r, boolean status, String msg) throws Exception {
		return r.put("popup", new JSONObject().put("status", status).put("msg", msg));
	}

	private static String jokeUrl(String host, int id) {
		return "http://" + host + "/mandroid/joke/" + id;
	}

	private static String pictureUrl(String host, JSONObject p) throws Exception {
		return "http://" + host + "/mandroid/pictures/" + p.getString("picture") + ".png";
	}

	/** The number in s, or -1. */
	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Adds the pairs of a URL-encoded form (a=1&b=x+y) to args. */
	private static void form(String s, Map<String, String> args) {
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				args.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** Adds the fields of a multipart/form-data body to args; a file part gives file_name, file_type, file_size. */
	private static void multipart(byte[] body, String boundary, Map<String, String> args) {
		// ISO-8859-1 keeps one char per byte, so lengths are byte counts
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("\r?\n?--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String head = part.substring(0, end);
			String content = part.substring(end + 4);
			String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.matches("(?s).*\\bfilename=\".*")) {
				args.put("file_name", head.replaceAll("(?s).*\\bfilename=\"([^\"]*)\".*", "$1"));
				args.put("file_type", head.matches("(?is).*content-type:.*")
						? head.replaceAll("(?is).*content-type:\\s*([^\r\n]*).*", "$1").trim() : "");
				args.put("file_size", String.valueOf(content.length()));
			} else if (!name.equals(head)) {
				args.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}
}
