/*
 * STAND-IN for the vendor's codec-whitelist servers, which can't be had here (see README): a small
 * HTTP server on 127.0.0.1 that looks the asking device up in stubs/whitelist-devices.json and
 * answers WhiteList's and TVWhiteList's requests in the formats they read. Any other request
 * (the pingbacks) is recorded and answered 200.
 */
package whitelistserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WhitelistServer implements AutoCloseable {
	private static final Pattern TV_KEY = Pattern.compile("^tv-\\{(?:model-\\[(.*)\\]\\|)?cpuinfo-\\[(.*)\\]\\}$");
	public final List<String> pingbacks = new CopyOnWriteArrayList<>();
	private final JSONObject table;
	private final HttpServer server;

	/** Serves on 127.0.0.1 at the port (0: any free one). */
	public WhitelistServer(int port) throws IOException, JSONException {
		table = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/whitelist-devices.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String body;
		try {
			body = query.containsKey("key") ? tvAnswer(query) : query.containsKey("model") ? codecAnswer(query) : null;
		} catch (JSONException e) {
			body = null;
		}
		if (body == null) {
			pingbacks.add(exchange.getRequestURI().toString());
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	/** WhiteList's request: the device by model, else by the ua of the extra params in hw_info. */
	private String codecAnswer(Map<String, String> query) throws JSONException {
		JSONObject codecs = table.getJSONObject("codec");
		JSONObject device = codecs.optJSONObject(query.get("model"));
		String hwInfo = query.getOrDefault("hw_info", "");
		if (device == null && hwInfo.startsWith("{")) device = codecs.optJSONObject(new JSONObject(hwInfo).optString("ua"));
		if (device == null) return new JSONObject().put("code", "A00002").toString();
		JSONObject result = new JSONObject(device.toString());
		if (!"1".equals(query.get("hevc"))) result.remove("h265");
		return new JSONObject().put("code", "A00000").put("result", result).toString();
	}

	/** TVWhiteList's request: the value for the key's model, else the default for its cpu info. */
	private String tvAnswer(Map<String, String> query) throws JSONException {
		Matcher key = TV_KEY.matcher(query.get("key"));
		Matcher defaultKey = TV_KEY.matcher(query.getOrDefault("default_key", ""));
		if (!key.matches()) return new JSONObject().put("code", "A00001").toString();
		Object value = key.group(1) == null ? null : table.getJSONObject("tv_model").opt(key.group(1));
		if (value != null) return new JSONObject().put("code", "A00000").put("value", value.toString()).toString();
		value = defaultKey.matches() ? table.getJSONObject("tv_cpuinfo").opt(defaultKey.group(2)) : null;
		if (value != null) return new JSONObject().put("code", "A00000").put("default_value", value.toString()).toString();
		return new JSONObject().put("code", "A00002").toString();
	}
}
