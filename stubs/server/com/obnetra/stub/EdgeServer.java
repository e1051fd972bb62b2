// Stand-in for the app's servers: the edge server (binary signalling and stream upload over TCP).
package com.obnetra.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Edge server. Packets are a 12-byte header (u16 application protocol, u16 opcode, s32 refId,
 * u32 body length) and a body of elements (u8 type, u16 name, value), big-endian. A device opens
 * a session with a device id that signed in or up; then it starts, uploads and closes streams,
 * sets their properties, shares them and asks for its account's settings. Replies carry the
 * request's refId.
 */
public final class EdgeServer {

	public static final int PORT = 11528;

	static final int SIGNALLING = 5, MEDIA = 7;
	static final int SESSION_START = 0x00, SESSION_END = 0x01, STREAM_START = 0x02, STREAM_END = 0x03, STREAM_ATTRIBUTES = 0x04,
			DEVICE_REPORT = 0x05, ACTIVATE = 0x07, PING = 0x08, GENERIC = 0x09, FILE_START = 0x0c, FILE_STOP = 0x0d,
			CLOSE_ASSET = 0x12;
	static final int OK = 0x8000, AUTH_FAILED = 0x8001, NOT_EXIST = 0x8003, INVALID_OPCODE = 0x8005, MALFORMED = 0x8006,
			INCOMPLETE = 0x800c, DELETED = 0x800d;
	/** Element names. */
	static final int DEVICE_ID = 0x00, SW_VERSION = 0x03, UPDATE_URL = 0x05, PARAM = 0x06, SESSION_ID = 0x07, SHORT_ID_KEPT = 0x0d, STREAM_CLIENT = 0x10, UUID = 0x11,
			TIME = 0x12, ATTRIBUTE = 0x14, REPORT = 0x18, CONTENT_TYPE = 0x1a, SHORT_ID = 0x1b, FILE_NAME = 0x1c;
	/** ACTIVATE error codes by the reason State refuses with. */
	private static final Map<String, Integer> REFUSAL_CODES = Map.of("Wrong user name or password", 210, "User name is empty", 214,
			"User name is already taken", 213, "Password is empty", 220, "Phone number is already registered", 230,
			"Invalid e-mail address", 251);

	/** A received packet: its header and elements. */
	static final class Packet {
		final int opcode;
		final int refId;
		final List<Object[]> elements = new ArrayList<Object[]>();

		Packet(int opcode, int refId) {
			this.opcode = opcode;
			this.refId = refId;
		}

		/** The value of the first element with this name, or null. */
		Object get(int name) {
			for (Object[] e : elements) {
				if ((Integer) e[0] == name) {
					return e[1];
				}
			}
			return null;
		}

		String text(int name) {
			Object value = get(name);
			return value instanceof String ? (String) value : null;
		}

		int number(int name, int absent) {
			Object value = get(name);
			return value instanceof Integer ? (Integer) value : absent;
		}

		/** The key/value pairs of the map elements with this name. */
		Map<String, String> map(int name) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (Object[] e : elements) {
				if ((Integer) e[0] == name && e[1] instanceof String[]) {
					map.put(((String[]) e[1])[0], ((String[]) e[1])[1]);
				}
			}
			return map;
		}
	}

	/** A reply being built: its opcode and body. */
	static final class Reply {
		final int opcode;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(body);

		Reply(int opcode) {
			this.opcode = opcode;
		}

		Reply integer(int name, int value) throws IOException {
			head(0x03, name).writeInt(value);
			return this;
		}

		Reply shortValue(int name, int value) throws IOException {
			head(0x02, name).writeShort(value);
			return this;
		}

		Reply uuid(int name, String hex) throws IOException {
			head(0x05, name).writeLong(Long.parseUnsignedLong(hex.substring(0, 16), 16));
			out.writeLong(Long.parseUnsignedLong(hex.substring(16), 16));
			return this;
		}

		Reply string(int name, String value) throws IOException {
			byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
			if (value.length() > 65535) {
				head(0x90, name).writeInt(utf8.length);
				out.write(utf8);
			} else {
				head(0x10, name).writeUTF(value);
			}
			return this;
		}

		Reply blob(int name, byte[] value) throws IOException {
			if (value.length > 65535) {
				head(0x91, name).writeInt(value.length);
			} else {
				head(0x11, name).writeShort(value.length);
			}
			out.write(value);
			return this;
		}

		/** One map element: a String key and a String value, both named 0. */
		Reply map(int name, String key, Object value) throws IOException {
			head(0x20, name);
			return string(0, key).string(0, String.valueOf(value));
		}

		private DataOutputStream head(int type, int name) throws IOException {
			out.writeByte(type);
			out.writeShort(name);
			return out;
		}
	}

	/** One device's connection. */
	final class Connection {
		final Socket socket;
		String deviceId;
		State.Account account;
		/** The stream that media packets of each stream client id go to. */
		final Map<Integer, State.Stream> streams = new HashMap<Integer, State.Stream>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		void send(int refId, Reply reply) throws IOException {
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(whole);
			out.writeShort(SIGNALLING);
			out.writeShort(reply.opcode);
			out.writeInt(refId);
			out.writeInt(reply.body.size());
			reply.body.writeTo(out);
			synchronized (this) {
				OutputStream stream = socket.getOutputStream();
				whole.writeTo(stream);
				stream.flush();
			}
		}
	}

	private final State state;
	private final PushServer push;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private ServerSocket server;
	/** Where the HTTP side is reached, for the links this server hands out. */
	private String web;

	EdgeServer(State state, PushServer push) {
		this.state = state;
		this.push = push;
	}

	void start(int httpPort) throws IOException {
		web = "http://localhost:" + httpPort;
		server = new ServerSocket(PORT);
		StubServer.daemon("edge-accept", () -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					StubServer.daemon("edge-session", () -> serve(new Connection(socket)));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	void stop() {
		try {
			if (server != null) {
				server.close();
			}
			for (Connection c : connections) {
				c.socket.close();
			}
		} catch (IOException ignored) {
		}
	}

	private void serve(Connection c) {
		connections.add(c);
		try (DataInputStream in = new DataInputStream(c.socket.getInputStream())) {
			while (true) {
				int protocol = in.readUnsignedShort();
				Packet p = new Packet(in.readUnsignedShort(), in.readInt());
				int length = in.readInt();
				if (length < 0 || length > 16 << 20) {
					break;
				}
				byte[] body = new byte[length];
				in.readFully(body);
				try {
					DataInputStream elements = new DataInputStream(new ByteArrayInputStream(body));
					while (elements.available() > 0) {
						p.elements.add(element(elements));
					}
				} catch (IOException | RuntimeException e) {
					if (protocol == SIGNALLING) {
						c.send(p.refId, new Reply(MALFORMED));
					}
					continue;
				}
				if (protocol == MEDIA && c.account != null) {
					State.Stream s = c.streams.get(p.number(STREAM_CLIENT, 0));
					if (s != null && p.get(0) instanceof byte[]) {
						state.addPart(s, p.refId, (byte[]) p.get(0));
					}
				} else if (protocol == SIGNALLING) {
					Reply reply = c.account == null && p.opcode != SESSION_START ? new Reply(AUTH_FAILED) : handle(c, p);
					if (reply != null) {
						c.send(p.refId, reply);
					}
				}
			}
		} catch (IOException e) {
			// the device went away
		} finally {
			connections.remove(c);
			try {
				c.socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Reads one element as {name, value}: Integer, String (uuids as 32 hex digits), byte[] or a String[2] map entry. */
	private static Object[] element(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		int name = in.readUnsignedShort();
		Object value;
		switch (type) {
		case 0x02: value = in.readUnsignedShort(); break;
		case 0x03: value = in.readInt(); break;
		case 0x05: value = String.format("%016x%016x", in.readLong(), in.readLong()); break;
		case 0x10: value = in.readUTF(); break;
		case 0x90: value = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8); break;
		case 0x11: value = in.readNBytes(in.readUnsignedShort()); break;
		case 0x91: value = in.readNBytes(in.readInt()); break;
		case 0x20: value = new String[] { (String) element(in)[1], (String) element(in)[1] }; break;
		default: throw new IOException("Unknown element type " + type);
		}
		return new Object[] { name, value };
	}

	private Reply handle(Connection c, Packet p) throws IOException {
		switch (p.opcode) {
		case SESSION_START:
			State.Account account = state.device(p.text(DEVICE_ID));
			if (account == null) {
				return new Reply(AUTH_FAILED);
			}
			c.deviceId = p.text(DEVICE_ID);
			c.account = account;
			Set<Integer> kept = new HashSet<Integer>();
			for (Object[] e : p.elements) {
				if ((Integer) e[0] == SHORT_ID_KEPT) {
					kept.add((Integer) e[1]);
				}
			}
			state.keepShortIds(c.deviceId, kept);
			Reply started = new Reply(OK).uuid(SESSION_ID, state.newId()).string(DEVICE_ID, c.deviceId)
					.integer(TIME, (int) (System.currentTimeMillis() / 1000));
			String newest = state.newestVersion;
			if (newest != null && p.text(SW_VERSION) != null && isOlder(p.text(SW_VERSION), newest)) {
				started.string(SW_VERSION, newest).string(UPDATE_URL, "market://details?id=com.obnetra.android");
			}
			return started;
		case PING:
			return new Reply(OK);
		case STREAM_START:
		case FILE_START:
			State.Stream s = p.get(UUID) != null ? state.openStream(c.account, p.text(UUID))
					: p.get(SHORT_ID) != null ? state.shortIdStream(c.deviceId, p.number(SHORT_ID, 0), c.account, true) : null;
			if (s == null || s.deleted) {
				return new Reply(s == null ? NOT_EXIST : DELETED);
			}
			for (Map.Entry<String, String> e : p.map(ATTRIBUTE).entrySet()) {
				state.setProperty(s, e.getKey(), e.getValue());
			}
			if (p.opcode == FILE_START) {
				state.setProperty(s, "file_name", p.text(FILE_NAME));
				state.setProperty(s, "content_type", p.text(CONTENT_TYPE));
			}
			c.streams.put(p.number(STREAM_CLIENT, 0), s);
			return new Reply(OK).uuid(UUID, s.uuid);
		case STREAM_END:
		case FILE_STOP:
			// The stream stays the target of its client id: slices may be sent again after the end.
			State.Stream ended = c.streams.get(p.number(STREAM_CLIENT, 0));
			for (Map.Entry<String, String> e : p.map(ATTRIBUTE).entrySet()) {
				if (ended != null) {
					state.setProperty(ended, e.getKey(), e.getValue());
				}
			}
			return new Reply(OK);
		case CLOSE_ASSET:
			return closeAsset(c, p);
		case STREAM_ATTRIBUTES:
			State.Stream named = p.text(UUID) == null ? null : state.openStream(c.account, p.text(UUID));
			if (named == null) {
				return new Reply(NOT_EXIST);
			}
			for (Map.Entry<String, String> e : p.map(ATTRIBUTE).entrySet()) {
				state.setProperty(named, e.getKey(), e.getValue());
			}
			return new Reply(OK);
		case GENERIC:
			return generic(c, p.map(PARAM).get("method"));
		case ACTIVATE:
			return activate(c, p, p.map(PARAM));
		case SESSION_END:
		case DEVICE_REPORT:
			return null;
		default:
			return new Reply(INVALID_OPCODE);
		}
	}

	/**
	 * Completes the stream when every refId the client lists has arrived (OK); else reports the
	 * refIds that have (0x800C), so the client sends the rest.
	 */
	private Reply closeAsset(Connection c, Packet p) throws IOException {
		boolean byUuid = p.get(UUID) != null;
		State.Stream s = byUuid ? state.stream(p.text(UUID))
				: state.shortIdStream(c.deviceId, p.number(SHORT_ID, -1), c.account, false);
		if (s == null || s.owner != c.account) {
			return new Reply(NOT_EXIST);
		}
		if (s.deleted) {
			return new Reply(DELETED);
		}
		List<int[]> listed = new ArrayList<int[]>();
		DataInputStream rle = new DataInputStream(new ByteArrayInputStream(p.get(REPORT) instanceof byte[] ? (byte[]) p.get(REPORT) : new byte[0]));
		while (rle.available() >= 8) {
			listed.add(new int[] { rle.readInt(), rle.readInt() });
		}
		Reply reply = new Reply(state.complete(s, listed) ? OK : INCOMPLETE);
		if (byUuid) {
			reply.uuid(UUID, s.uuid);
		} else {
			reply.shortValue(SHORT_ID, p.number(SHORT_ID, 0));
		}
		ByteArrayOutputStream have = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(have);
		for (int[] run : state.received(s)) {
			out.writeInt(run[0]);
			out.writeInt(run[1]);
		}
		return reply.blob(REPORT, have.toByteArray());
	}

	private Reply generic(Connection c, String method) throws IOException {
		State.Account a = c.account;
		if ("get_user_info".equals(method)) {
			return new Reply(OK).map(PARAM, "user_profile_url", web + "/m/u/" + a.name)
					.map(PARAM, "user_phone_verification_url", URLEncoder.encode(web + "/m/verify_phone?user=" + a.name, StandardCharsets.UTF_8))
					.map(PARAM, "user_has_verified_phone", state.phone(a) != null);
		} else if ("get_all_networks".equals(method)) {
			Reply reply = new Reply(OK).map(PARAM, "response", "ok");
			for (Map.Entry<String, Integer> e : state.networks(a).entrySet()) {
				reply.map(PARAM, e.getKey(), e.getValue());
			}
			return reply;
		} else if ("get_default_user_location_setting".equals(method)) {
			return new Reply(OK).map(PARAM, "location_setting", state.locationSetting(a));
		}
		return new Reply(OK).map(PARAM, "response", "error").map(PARAM, "message", "Unknown method " + method);
	}

	private Reply activate(Connection c, Packet p, Map<String, String> m) throws IOException {
		String method = String.valueOf(m.get("method"));
		String network = m.get("network");
		State.Account a = c.account;
		Integer linked = network == null ? null : state.networks(a).get(network);
		State.Stream s = p.get(UUID) == null ? null : state.stream(p.text(UUID));
		if (s != null && (s.owner != a || s.deleted)) {
			s = null;
		}
		switch (method) {
		case "auto":
			if (linked == null || linked < 0) {
				return result(false, network, 115);
			}
			state.setNetwork(a, network, "true".equals(m.get("enable")) ? 1 : 0);
			return result(true, network, 112);
		case "network":
			String name = isEmpty(network) ? "" : network.substring(0, 1).toUpperCase() + network.substring(1);
			if (linked == null || !"twitter".equals(network) || !state.isTwitterAccount(m.get("login"), m.get("password"))) {
				return result(false, name + " account not linked: wrong login or password", 0);
			}
			state.setNetwork(a, network, Math.max(linked, 0));
			return result(true, name + " account linked", 0);
		case "register_new_user":
		case "register_existing_user":
			try {
				c.account = state.register(c.deviceId, method.equals("register_new_user"), m.get("login"), m.get("password"),
						m.get("user_email"), m.get("phone_number"));
				return result(true, "User " + c.account.name + " registered", 0);
			} catch (State.Refused refused) {
				return result(false, refused.getMessage(), REFUSAL_CODES.getOrDefault(refused.getMessage(), 210));
			}
		case "share":
			if (s == null || linked == null) {
				return result(false, String.valueOf(network), s == null ? 122 : 114);
			}
			if (linked < 0) {
				return result(false, network, 115);
			}
			state.addShare(new State.Share(s.uuid, a, network, m.get("optMessage")));
			return result(true, network, 111);
		case "send_share_link_by_email":
		case "send_share_link_by_sms":
			if (s == null || isEmpty(m.get("recipients"))) {
				return result(false, "", 122);
			}
			state.addShare(new State.Share(s.uuid, a, method.endsWith("email") ? "email" : "sms", m.get("recipients")));
			for (String recipient : m.get("recipients").split("[,;\\s]+")) {
				State.Account to = state.findRecipient(recipient);
				if (to != null) {
					Map<String, Object> entry = sharingEntry(s, a, to);
					state.addTimelineEntry(to, entry);
					push.push(to, entry);
				}
			}
			return result(true, "", 121);
		case "delete":
		case "set_privacy":
			if (s != null) {
				state.setProperty(s, method.equals("delete") ? "deleted" : "privacy", m.get("privacy"));
			}
			return new Reply(s == null ? NOT_EXIST : OK);
		case "set_default_user_location_setting":
			state.setLocationSetting(a, m.get("location_setting"));
			return new Reply(OK);
		default:
			return result(false, "Unknown method " + method, 0);
		}
	}

	/** Whether version a is older than b, by their dot-separated numbers in order (a part that isn't one counts 0). */
	static boolean isOlder(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d < 0;
			}
		}
		return false;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Reply result(boolean success, String message, int code) throws IOException {
		return new Reply(OK).map(PARAM, "result", success ? "success" : "failure").map(PARAM, "message", message)
				.map(PARAM, "errorcode", code);
	}

	/** The timeline entry, also pushed as notification_sharing, that tells a user of a shared stream. */
	Map<String, Object> sharingEntry(State.Stream s, State.Account from, State.Account to) {
		Map<String, Object> stream = new LinkedHashMap<String, Object>();
		stream.put("filename", s.uuid);
		stream.put("title", s.property("title"));
		stream.put("country", "null");
		stream.put("city", "null");
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("full_name", from.name);
		user.put("username", from.name);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, Object> entry = PushServer.command("notification_sharing", "stream", stream, "user", user,
				"created_at", utc.format(new Date()), "sharing_key", state.newId(), "view_count", 0,
				"subject_users", List.of(Map.of("username", to.name)));
		return entry;
	}
}
