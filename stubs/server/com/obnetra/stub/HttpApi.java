// Stand-in for the app's servers: the HTTP side (api2 account exchange and capabilities, crash reports).
package com.obnetra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP server. Routes are "METHOD /path" patterns where "*" stands for one path segment;
 * adding one is one call to {@link #route}. Paths are matched with repeated slashes collapsed,
 * since the app builds some URLs as api2() + "/name".
 */
public final class HttpApi {

	/** One request: its matched "*" segments, query, body and the X-Qik-Device-Id header. */
	public static final class Request {
		public final String method;
		public final String path;
		public final List<String> args = new ArrayList<String>();
		public final Map<String, String> query = new LinkedHashMap<String, String>();
		public final String body;
		public final String deviceId;
		/** The Cookie header, or null. */
		public String cookie;

		Request(String method, String path, String query, String body, String deviceId) {
			this.method = method;
			this.path = path;
			this.body = body;
			this.deviceId = deviceId;
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						this.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
					}
				}
			}
		}

		/** The body as a JSON object; a malformed body is refused with 400. */
		public Map<String, Object> json() throws State.Refused {
			try {
				return Json.object(body);
			} catch (IllegalArgumentException e) {
				throw new State.Refused(400, "Malformed JSON body");
			}
		}

		/** The account of the calling device: 401 without a device id, 403 for an unknown one. */
		public State.Account account(State state) throws State.Refused {
			if (deviceId == null || deviceId.isEmpty()) {
				throw new State.Refused(401, "Device id required");
			}
			State.Account account = state.device(deviceId);
			if (account == null) {
				throw new State.Refused(403, "Unknown device");
			}
			return account;
		}
	}

	/** A reply: status and a body that is written as JSON (or as is, when it is a String). */
	public static final class Reply {
		final int status;
		final Object body;
		final String contentType;

		public Reply(int status, Object body) {
			this(status, body, "application/json");
		}

		public Reply(int status, Object body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}
	}

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();

	/** The crash reports (XML notices) the app posted, oldest first. */
	public final List<String> notices = Collections.synchronizedList(new ArrayList<String>());
	private final State state;
	private HttpServer server;
	private ExecutorService executor;

	HttpApi(State state) {
		this.state = state;
		route("POST /api2/users", this::signUp);
		route("POST /api2/sessions", this::signIn);
		route("GET /api2/capabilities", r -> new Reply(200, state.capabilities(r.account(state))));
		route("POST /notifier_api/v2/notices", r -> {
			notices.add(r.body);
			return new Reply(200, "");
		});
		route("GET /notifier_api/v2/notices", r -> new Reply(200, new ArrayList<String>(notices)));
		TimelineApi.register(this, state);
		MailApi.register(this, state);
		PremiumApi.register(this, state);
	}

	/** Adds or replaces a route, e.g. route("GET /api2/streams/*", handler). */
	public synchronized void route(String methodAndPath, Handler handler) {
		routes.put(methodAndPath, handler);
	}

	void start(int port) throws IOException {
		GalleryApi.register(this, state, port);
		ContactsApi.register(this, state, port);
		CallApi.register(this, state);
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::dispatch);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/** The port it listens on. */
	public int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private Reply signUp(Request r) throws State.Refused {
		Map<String, Object> body = r.json();
		String deviceId = state.signUp(text(body, "username"), text(body, "password"), text(body, "email"));
		return new Reply(201, deviceReply(deviceId));
	}

	private Reply signIn(Request r) throws State.Refused {
		Map<String, Object> body = r.json();
		return new Reply(200, deviceReply(state.signIn(text(body, "username"), text(body, "password"))));
	}

	private static Map<String, Object> deviceReply(String deviceId) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("device_id", deviceId);
		return reply;
	}

	static String text(Map<String, Object> json, String key) {
		Object value = json.get(key);
		return value == null ? null : value.toString();
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
		Reply reply;
		try (InputStream in = exchange.getRequestBody()) {
			Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
					new String(in.readAllBytes(), StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("X-Qik-Device-Id"));
			request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
			Handler handler = match(request);
			reply = handler == null ? error(404, "Not found") : handler.handle(request);
		} catch (State.Refused refused) {
			reply = error(refused.status, refused.getMessage());
		} catch (Exception e) {
			reply = error(500, String.valueOf(e));
		}
		byte[] bytes = reply.body instanceof byte[] ? (byte[]) reply.body
				: (reply.body instanceof String ? (String) reply.body : Json.write(reply.body)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized Handler match(Request request) {
		String[] segments = request.path.split("/", -1);
		for (Map.Entry<String, Handler> route : routes.entrySet()) {
			String[] pattern = route.getKey().split(" ", 2);
			String[] parts = pattern[1].split("/", -1);
			if (!pattern[0].equals(request.method) || parts.length != segments.length) {
				continue;
			}
			List<String> args = new ArrayList<String>();
			boolean same = true;
			for (int i = 0; i < parts.length && same; i++) {
				if (parts[i].equals("*")) {
					args.add(decode(segments[i]));
				} else {
					same = parts[i].equals(segments[i]);
				}
			}
			if (same) {
				request.args.addAll(args);
				return route.getValue();
			}
		}
		return null;
	}

	private static Reply error(int status, String reason) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("error", reason);
		return new Reply(status, body);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
