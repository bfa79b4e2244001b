package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's web API, which cannot be had here: a small HTTP server on this machine
 * that keeps users and their tokens in memory and answers each path that the app calls, in the
 * JSON shape that its callers read ({"success":1,"data":...} or {"success":0,"error":{"message":...}}).
 * The app reaches it through the "chaoke.server" setting of HttpService; the host part of the
 * app's URLs is ignored, only the path counts.
 */
public class StubServer {

	/** One account. */
	public static class User {
		public final int uid;
		public final String email;
		public String password;
		public String token;

		User(int uid, String email, String password) {
			this.uid = uid;
			this.email = email;
			this.password = password;
		}
	}

	/** What a handler gets: the form or query parameters and the caller's account. */
	public static class Request {
		public final String method;
		public final Map<String, String> params;
		public final User user;

		Request(String method, Map<String, String> params, User user) {
			this.method = method;
			this.params = params;
			this.user = user;
		}

		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}
	}

	/** Answers one path; returns the JSON body (a Map or List turned into JSON) or raw bytes. */
	public interface Route {
		Object handle(Request request) throws Exception;
	}

	private final HttpServer server;
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		route("/api/users/sign_in", this::signIn);
		AccountApi.register(this);
		CatalogueApi.register(this);
	}

	/** Starts a server on a free port of this machine and points the app at it. */
	public static StubServer start() throws IOException {
		StubServer stub = new StubServer(0);
		stub.server.start();
		System.setProperty("chaoke.server", stub.url());
		return stub;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	public synchronized User addUser(String email, String password) {
		User user = new User(users.size() + 1, email, password);
		users.put(email, user);
		return user;
	}

	public static Map<String, Object> ok(Object data) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("success", 1);
		body.put("data", data);
		return body;
	}

	public static Map<String, Object> error(String message) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("success", 0);
		body.put("error", map("message", message));
		return body;
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private Object signIn(Request r) {
		User user = users.get(r.get("email"));
		if (user == null || !user.password.equals(r.get("password"))) {
			return error("Wrong e-mail or password");
		}
		user.token = UUID.randomUUID().toString();
		return ok(map("email", user.email, "uid", user.uid, "auth_token", user.token, "showname",
				user.email.substring(0, user.email.indexOf('@'))));
	}

	private User userOf(String token) {
		for (User user : users.values()) {
			if (token != null && token.equals(user.token)) {
				return user;
			}
		}
		return null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
			String path = exchange.getRequestURI().getPath();
			Route route = routes.get(path);
			Object answer;
			if (route == null) {
				status = 404;
				answer = error("No such path: " + path);
			} else {
				answer = route.handle(new Request(exchange.getRequestMethod(), params,
						userOf(params.get("auth_token"))));
			}
			body = answer instanceof byte[] ? (byte[]) answer
					: new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = new Gson().toJson(error(String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
