// Stand-in for the game's own server (not rebuilt): HTTP on a loopback port, reached through the JVM's proxy
// setting, so that the app's URLs keep their host name. It answers GetAccount, SDKOrder and encodeSign from
// what it receives, and prints each request and answer.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	/** The fields of an order, as SDKAdapter sends them and reads them back. */
	static final String[] ORDER_FIELDS = { "money", "charid", "charname", "charlevel", "serverid", "servername",
			"channel", "producename", "accountname", "rate", "paytype", "chargetype", "viplevel", "guildname" };
	/** The fields of a pay order that GameClientActivity sends to be signed and reads back. */
	static final String[] SIGN_FIELDS = { "callbackInfo", "serverId", "roleId", "roleName", "grade", "amount",
			"accountId", "cpOrderId" };
	/** The server's own key, that account tokens and order signs are made with. */
	private static final String KEY = "stand-in-server-key";

	private final HttpServer http;
	private final AtomicLong vouchers = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);

	/** Starts on a free loopback port and points the JVM's HTTP proxy at it. */
	public GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		System.out.println("server <- " + path + " " + query);
		String answer;
		try {
			if (path.endsWith("/GetAccount"))
				answer = getAccount(query.get("token"));
			else if (path.endsWith("/SDKOrder"))
				answer = order(query.get("szData"));
			else if (path.endsWith("/encodeSign"))
				answer = encodeSign(query.get("data"));
			else
				answer = new JSONObject().put("error", "no such call").toString();
		} catch (JSONException e) {
			answer = "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
		}
		System.out.println("server -> " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	String getAccount(String token) throws JSONException {
		if (token == null || token.isEmpty())
			return new JSONObject().put("result", 1).put("msg", "token is empty").toString();
		return new JSONObject().put("result", 0).put("username", "uc_" + md5(token).substring(0, 12))
				.put("signed", md5(token + KEY)).toString();
	}

	String order(String szData) throws JSONException {
		JSONObject data;
		try {
			data = new JSONObject(szData == null ? "" : szData);
		} catch (JSONException e) {
			return new JSONObject().put("status", "error").put("errormsg", "szData is not an order").toString();
		}
		JSONObject answer = new JSONObject();
		for (String field : ORDER_FIELDS) {
			if (data.optString(field).isEmpty())
				return new JSONObject().put("status", "error").put("errormsg", field + " is missing").toString();
			answer.put(field, data.getString(field));
		}
		return answer.put("status", "ok").put("szVoucherID", String.valueOf(vouchers.incrementAndGet())).toString();
	}

	String encodeSign(String json) throws JSONException {
		JSONObject data = new JSONObject(json == null ? "" : json);
		JSONObject answer = new JSONObject();
		for (String field : SIGN_FIELDS)
			answer.put(field, data.getString(field));
		return answer.put("sign", md5(data.getString("sign") + KEY)).toString();
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
