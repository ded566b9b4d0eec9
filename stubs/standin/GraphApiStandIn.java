// Stand-in for Facebook's Graph API (a sign-in and social server, not rebuilt): an HTTPS server on
// loopback that the Facebook SDK reaches once Settings.setFacebookDomain(domain()) is called. It
// answers the calls the game makes from the users, scores and app requests that it holds; users
// and the requests other users send are added by its caller, as Facebook's web pages would.
// Its key is the PKCS12 store named by javax.net.ssl.trustStore, made by the build.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphApiStandIn {
	public static class User {
		public final String id, name, token;
		Integer score;
		final Map<String, JSONObject> requests = new LinkedHashMap<String, JSONObject>();

		User(String id, String name, String token) {
			this.id = id;
			this.name = name;
			this.token = token;
		}
	}

	private final String appId;
	private final HttpsServer server;
	private final Map<String, User> usersByToken = new LinkedHashMap<String, User>();
	private long nextId = 100001;

	public GraphApiStandIn(String appId) throws Exception {
		this.appId = appId;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	/** The domain to hand to com.facebook.Settings.setFacebookDomain. */
	public String domain() {
		return "test:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized User addUser(String name) {
		String id = String.valueOf(nextId++);
		User user = new User(id, name, "token-" + id);
		usersByToken.put(user.token, user);
		return user;
	}

	/** Plays the requests dialog: from sends to an app request with the message and data. */
	public synchronized String sendRequest(User from, User to, String message, String data) throws JSONException {
		String requestId = String.valueOf(nextId++);
		to.requests.put(requestId, new JSONObject().put("id", requestId + "_" + to.id)
				.put("from", new JSONObject().put("id", from.id).put("name", from.name))
				.put("message", message).put("data", data));
		return requestId;
	}

	public synchronized List<String> requestIds(User user) {
		return new ArrayList<String>(user.requests.keySet());
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			body = answer(exchange).toString();
		} catch (IllegalArgumentException | JSONException e) {
			status = 400;
			body = "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage())
					+ ",\"type\":\"GraphMethodException\",\"code\":100}}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized Object answer(HttpExchange exchange) throws JSONException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String method = params.getOrDefault("method", exchange.getRequestMethod()).toUpperCase();
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "").replaceFirst("^/", "");
		User user = usersByToken.get(params.get("access_token"));
		// A missing or unknown token gets status 400 with GraphMethodException, code 100, from
		// handle; the Graph API reports a bad token as an OAuthException, code 190.
		if (user == null) {
			throw new IllegalArgumentException("Invalid OAuth access token.");
		}
		if (path.equals("me") && method.equals("GET")) {
			return new JSONObject().put("id", user.id).put("name", user.name);
		} else if (path.equals("me/scores") && method.equals("POST")) {
			user.score = Integer.valueOf(params.get("score"));
			return new JSONObject().put("success", true);
		} else if (path.equals(appId + "/scores") && method.equals("GET")) {
			List<User> scored = new ArrayList<User>();
			for (User each : usersByToken.values()) {
				if (each.score != null) {
					scored.add(each);
				}
			}
			scored.sort((a, b) -> b.score - a.score);
			JSONArray data = new JSONArray();
			for (User each : scored) {
				data.put(new JSONObject().put("score", each.score)
						.put("user", new JSONObject().put("id", each.id).put("name", each.name)));
			}
			return new JSONObject().put("data", data);
		} else if (path.equals("me/apprequests") && method.equals("GET")) {
			return new JSONObject().put("data", new JSONArray(user.requests.values()));
		} else if (method.equals("DELETE") && user.requests.remove(path) != null) {
			return new JSONObject().put("success", true);
		}
		throw new IllegalArgumentException("Unsupported " + method + " request: " + path);
	}
}
