// Stand-in for the app's servers: the push server (JSON objects back to back over TCP).
package com.obnetra.stub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Push server. A device opens with "connect" and a device id that signed in or up, else it is
 * dropped. It is answered with send_ping at once and after each ping. Commands from devices are
 * dispatched by name through {@link #on}, so a later part adds one with one call; others push a
 * JSON object to a user's connected devices through {@link #push}.
 */
public final class PushServer {

	public static final int PORT = 11610;
	/** The send_ping delay in seconds until a device asks for another with set_ping_params. */
	static final int DEFAULT_PING_SECONDS = 60;

	/** One connected device. */
	public final class Session {
		public final String deviceId;
		public final State.Account account;
		private final Socket socket;
		int pingSeconds = DEFAULT_PING_SECONDS;
		boolean presenceSubscribed;

		Session(String deviceId, State.Account account, Socket socket) {
			this.deviceId = deviceId;
			this.account = account;
			this.socket = socket;
		}

		/** Writes the object in one write, as the clients expect. */
		public void send(Map<String, Object> object) {
			byte[] bytes = Json.write(object).getBytes(StandardCharsets.UTF_8);
			synchronized (this) {
				try {
					OutputStream out = socket.getOutputStream();
					out.write(bytes);
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private final State state;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<String, BiConsumer<Session, Map<String, Object>>> commands = new ConcurrentHashMap<String, BiConsumer<Session, Map<String, Object>>>();
	private ServerSocket server;

	/** How many pings each user's devices have sent. */
	public final Map<State.Account, Integer> pings = new ConcurrentHashMap<State.Account, Integer>();

	PushServer(State state) {
		this.state = state;
		on("ping", (s, c) -> {
			pings.merge(s.account, 1, Integer::sum);
			s.send(command("send_ping", "timeout", s.pingSeconds));
		});
		on("set_ping_params", (s, c) -> {
			if (c.get("min_interval") instanceof Number) {
				s.pingSeconds = ((Number) c.get("min_interval")).intValue();
			}
		});
		on("presence_subscribe", (s, c) -> {
			s.presenceSubscribed = true;
			s.send(presence());
		});
		on("presence_unsubscribe", (s, c) -> s.presenceSubscribed = false);
	}

	/** Handles the named command from devices; replaces an earlier handler. */
	public void on(String command, BiConsumer<Session, Map<String, Object>> handler) {
		commands.put(command, handler);
	}

	/**
	 * Sends the object to every connected device of the user.
	 *
	 * @return how many devices it was sent to
	 */
	public int push(State.Account account, Map<String, Object> object) {
		int sent = 0;
		for (Session s : sessions) {
			if (s.account == account) {
				s.send(object);
				sent++;
			}
		}
		return sent;
	}

	public boolean isOnline(State.Account account) {
		for (Session s : sessions) {
			if (s.account == account) {
				return true;
			}
		}
		return false;
	}

	static Map<String, Object> command(String name, Object... keysAndValues) {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		object.put("command", name);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	/**
	 * {"command":"presence","online":[user names],"offline":[user names]} from who is connected or
	 * registered at the call service.
	 */
	private Map<String, Object> presence() {
		List<String> online = new ArrayList<String>();
		List<String> offline = new ArrayList<String>();
		for (String name : state.userNames()) {
			State.Account account = state.account(name);
			(isOnline(account) || CallApi.isRegistered(account) ? online : offline).add(name);
		}
		return command("presence", "online", online, "offline", offline);
	}

	/** Sends the presence to the devices that subscribed to it. */
	void presenceChanged() {
		Map<String, Object> update = null;
		for (Session s : sessions) {
			if (s.presenceSubscribed) {
				s.send(update == null ? update = presence() : update);
			}
		}
	}

	void start() throws IOException {
		server = new ServerSocket(PORT);
		StubServer.daemon("push-accept", () -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					StubServer.daemon("push-session", () -> serve(socket));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/**
	 * Tells every device to come back after the given seconds ("interval", and "timeout" as well)
	 * and closes the sockets.
	 */
	void stop(int reconnectSeconds) {
		for (Session s : sessions) {
			s.send(command("disconnect", "interval", reconnectSeconds, "timeout", reconnectSeconds));
			s.close();
		}
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException ignored) {
		}
	}

	private void serve(Socket socket) {
		Session session = null;
		try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
			Map<String, Object> c;
			while ((c = next(in)) != null) {
				String name = HttpApi.text(c, "command");
				if (session == null) {
					String deviceId = HttpApi.text(c, "device_id");
					State.Account account = state.device(deviceId);
					if (!"connect".equals(name) || account == null) {
						break;
					}
					session = new Session(deviceId, account, socket);
					sessions.add(session);
					session.send(command("send_ping", "timeout", session.pingSeconds));
					presenceChanged();
				} else if (commands.containsKey(name)) {
					commands.get(name).accept(session, c);
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			// the device went away or sent malformed JSON
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			if (session != null && sessions.remove(session)) {
				presenceChanged();
			}
		}
	}

	/** Reads the next JSON object of the unframed stream, or null at its end. */
	private static Map<String, Object> next(Reader in) throws IOException {
		StringBuilder text = new StringBuilder();
		int depth = 0;
		boolean inString = false;
		boolean escaped = false;
		int c;
		while ((c = in.read()) >= 0) {
			if (depth == 0 && c != '{') {
				continue;
			}
			text.append((char) c);
			if (inString) {
				if (escaped) {
					escaped = false;
				} else if (c == '\\') {
					escaped = true;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return Json.object(text.toString());
			}
		}
		return null;
	}
}
