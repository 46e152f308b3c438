/*
 * Stand-in for Twitter's servers, which can't be had here: a plain HTTP server on this machine
 * (127.0.0.1:8089) answering what TwitterManager sends through signpost and twitter4j. OAuth 1.0a:
 * request_token, the authorize page (it grants at once and redirects to the callback with a
 * verifier; no sign-in form), access_token; REST 1.1: statuses/update.json,
 * statuses/update_with_media.json (multipart, as twitter4j sends StatusUpdate.setMedia) and
 * account/verify_credentials.json. Tokens and verifiers are checked, signatures are not. It keeps
 * what was posted. twitter4j.properties (or twitter4j.* system properties) points twitter4j here.
 */
package com.twitter.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterServer {

	public static final int PORT = 8089;
	public static final String BASE = "http://127.0.0.1:" + PORT;

	/** A status the server took: who posted it, its text, and the media bytes (null without). */
	public static class Post {
		public final String screenName;
		public final String text;
		public final byte[] media;

		Post(String screenName, String text, byte[] media) {
			this.screenName = screenName;
			this.text = text;
			this.media = media;
		}
	}

	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	/** request token -> {secret, callback, verifier once authorized} */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	/** access token -> {secret, user id} */
	private final Map<String, String[]> accessTokens = new HashMap<>();
	private final List<Post> posts = new ArrayList<>();
	private long lastUserId;
	private long lastStatusId;

	/** Binds 127.0.0.1:PORT and starts answering. */
	public TwitterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** @return the statuses posted so far, oldest first */
	public synchronized List<Post> posts() {
		return new ArrayList<>(posts);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> oauth = new HashMap<>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher m = PARAM.matcher(header);
			while (m.find())
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/oauth/request_token")) {
				if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
					send(ex, 401, "text/plain", "consumer key and callback required");
					return;
				}
				String token = UUID.randomUUID().toString();
				String secret = UUID.randomUUID().toString();
				requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), null });
				send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
						+ "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authorize")) {
				String token = query(ex).get("oauth_token");
				String[] request = requestTokens.get(token);
				if (request == null) {
					send(ex, 404, "text/html", "<html><body>Unknown request token</body></html>");
					return;
				}
				request[2] = UUID.randomUUID().toString();
				String callback = request[1];
				ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
						+ "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(request[2]));
				send(ex, 302, "text/html", "");
			} else if (path.equals("/oauth/access_token")) {
				String[] request = requestTokens.get(oauth.get("oauth_token"));
				if (request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier"))) {
					send(ex, 401, "text/plain", "Invalid request token or verifier");
					return;
				}
				requestTokens.remove(oauth.get("oauth_token"));
				// Unlike Twitter, where an access token belongs to the account that authorized it,
				// every exchange here creates a new numbered user, so the second sign-in becomes
				// user2.
				long id = ++lastUserId;
				String token = id + "-" + UUID.randomUUID();
				String secret = UUID.randomUUID().toString();
				accessTokens.put(token, new String[] { secret, Long.toString(id) });
				send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
						+ "&user_id=" + id + "&screen_name=" + screenName(id));
			} else {
				String[] access = accessTokens.get(oauth.get("oauth_token"));
				if (access == null) {
					send(ex, 401, "application/json",
							"{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
					return;
				}
				long userId = Long.parseLong(access[1]);
				if (path.equals("/1.1/account/verify_credentials.json")) {
					send(ex, 200, "application/json", user(userId).toString());
				} else if (path.equals("/1.1/statuses/update.json")) {
					String text = form(new String(body, StandardCharsets.UTF_8)).get("status");
					sendStatus(ex, userId, text, null);
				} else if (path.equals("/1.1/statuses/update_with_media.json")) {
					Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
					byte[] text = parts.get("status");
					sendStatus(ex, userId, text == null ? null : new String(text, StandardCharsets.UTF_8),
							parts.get("media[]"));
				} else {
					send(ex, 404, "application/json",
							"{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
				}
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString());
		}
	}

	/** Keeps the status and answers it as twitter4j reads it; no text (or no media asked for): 400. */
	private void sendStatus(HttpExchange ex, long userId, String text, byte[] media) throws IOException,
			JSONException {
		if (text == null || (media == null && ex.getRequestURI().getPath().contains("with_media"))) {
			send(ex, 400, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter.\"}]}");
			return;
		}
		send(ex, 200, "application/json", status(userId, text, media).toString());
	}

	private JSONObject status(long userId, String text, byte[] media) throws JSONException {
		posts.add(new Post(screenName(userId), text, media));
		// Status ids count up from 1 for each server, unlike the large ids Twitter hands out.
		long id = ++lastStatusId;
		JSONObject status = new JSONObject().put("id", id).put("id_str", Long.toString(id)).put("text", text)
				.put("created_at", date()).put("user", user(userId));
		if (media != null) {
			// This media URL points back at this server, which serves no /media/ path: without a
			// token it answers 401, with one 404.
			String url = BASE + "/media/" + id + ".png";
			status.put("entities", new JSONObject().put("media", new JSONArray().put(new JSONObject()
					.put("id", id).put("id_str", Long.toString(id)).put("type", "photo")
					.put("media_url", url).put("media_url_https", url).put("url", url).put("expanded_url", url)
					.put("display_url", url).put("sizes", new JSONObject())
					.put("indices", new JSONArray().put(0).put(0)))));
		}
		return status;
	}

	private static JSONObject user(long id) throws JSONException {
		// The profile image URL is likewise not served by this server, unlike Twitter's.
		String image = BASE + "/profile_images/" + id + "/normal.png";
		return new JSONObject().put("id", id).put("id_str", Long.toString(id)).put("name", screenName(id))
				.put("screen_name", screenName(id)).put("created_at", date())
				.put("profile_image_url", image).put("profile_image_url_https", image);
	}

	private static String screenName(long id) {
		return "user" + id;
	}

	private static String date() {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static Map<String, String> query(HttpExchange ex) {
		String query = ex.getRequestURI().getRawQuery();
		return form(query == null ? "" : query);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	/** Splits a multipart/form-data body into its named parts (bytes kept as sent). */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split)
				continue;
			String content = part.substring(split + 4, part.lastIndexOf("\r\n"));
			parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
