/*
 * Stand-in for the SaveBeat server (http://test.api.example/SaveBeat, https://api.example/SaveBeat),
 * which can't be had here. A plain HTTP server on this machine: it takes the JSON that ServerHelper
 * posts (parsed leniently, since the stems come with single quotes), keeps each beat and answers
 * {"success":"true","data":{"shareUrl":"http://<host>/beat/N"}}; a GET on that URL gives the beat
 * back. A body without the auth header, stems, or an email or user id gets {"success":"false"}.
 * Run by hand: java stubs/example/api/SaveBeatServer.java [port, default 80]
 */
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveBeatServer {

	/** The bodies of the beats kept, in order: beat N is beats.get(N - 1). */
	public final List<String> beats = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer mServer;

	/**
	 * Starts serving at once on the loopback address.
	 */
	public SaveBeatServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/SaveBeat", this::save);
		mServer.createContext("/beat/", this::show);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void save(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object beat;
		try {
			int[] at = { 0 };
			beat = parse(body, at);
			if (body.substring(at[0]).trim().length() > 0) {
				throw new IllegalArgumentException("text after the JSON");
			}
		} catch (RuntimeException e) {
			beat = null;
		}
		if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("x-auth-the-beat") == null
				|| !(beat instanceof Map) || !((Map<?, ?>) beat).containsKey("stems")
				|| !(((Map<?, ?>) beat).get("email") instanceof String || ((Map<?, ?>) beat).get("userId") instanceof String)) {
			answer(exchange, 400, "{\"success\":\"false\"}");
			return;
		}
		int number;
		synchronized (beats) {
			beats.add(body);
			number = beats.size();
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		}
		answer(exchange, 200, "{\"success\":\"true\",\"data\":{\"shareUrl\":\"http://" + host + "/beat/" + number + "\"}}");
	}

	private void show(HttpExchange exchange) throws IOException {
		String number = exchange.getRequestURI().getPath().substring("/beat/".length());
		if (!number.matches("[1-9][0-9]{0,8}") || Integer.parseInt(number) > beats.size()) {
			answer(exchange, 404, "{\"success\":\"false\"}");
		} else {
			answer(exchange, 200, beats.get(Integer.parseInt(number) - 1));
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Reads one JSON value from text at at[0] and moves at[0] past it. Strings may be quoted with
	 * ' or "; a Map, List, String, Long, Double, Boolean or null comes back. Throws a
	 * RuntimeException on anything else.
	 */
	static Object parse(String text, int[] at) {
		char c = skip(text, at);
		if (c == '{' || c == '[') {
			boolean object = c == '{';
			char close = object ? '}' : ']';
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Object> list = new ArrayList<Object>();
			at[0]++;
			if (skip(text, at) == close) {
				at[0]++;
			} else {
				do {
					if (object) {
						Object key = parse(text, at);
						if (!(key instanceof String) || skip(text, at) != ':') {
							throw new IllegalArgumentException("bad key at " + at[0]);
						}
						at[0]++;
						map.put((String) key, parse(text, at));
					} else {
						list.add(parse(text, at));
					}
					c = skip(text, at);
					at[0]++;
				} while (c == ',');
				if (c != close) {
					throw new IllegalArgumentException("expected " + close + " at " + at[0]);
				}
			}
			return object ? map : list;
		}
		if (c == '"' || c == '\'') {
			StringBuilder value = new StringBuilder();
			at[0]++;
			for (char ch = text.charAt(at[0]++); ch != c; ch = text.charAt(at[0]++)) {
				if (ch == '\\') {
					ch = text.charAt(at[0]++);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16);
						at[0] += 4;
					} else if ("nrtbf".indexOf(ch) >= 0) {
						ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
					}
				}
				value.append(ch);
			}
			return value.toString();
		}
		int start = at[0];
		while (at[0] < text.length() && ",:]} \t\r\n".indexOf(text.charAt(at[0])) < 0) {
			at[0]++;
		}
		String word = text.substring(start, at[0]);
		if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		}
		if (word.equals("null")) {
			return null;
		}
		return word.matches("-?[0-9]+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
	}

	private static char skip(String text, int[] at) {
		while (Character.isWhitespace(text.charAt(at[0]))) {
			at[0]++;
		}
		return text.charAt(at[0]);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new SaveBeatServer(port);
		System.out.println("SaveBeat stand-in serving http://127.0.0.1:" + port + "/SaveBeat");
	}
}
