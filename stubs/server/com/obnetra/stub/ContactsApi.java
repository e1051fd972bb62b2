// Stand-in for the app's servers: the contact lists that tell which phone-book entries are users, and users' public profiles.
package com.obnetra.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each device keeps one contact list on the server (api2/contact_lists/, X-Qik-Device-Id):
 * <ul>
 * <li>GET: [] or [{"id","version","updated_at"}].
 * <li>POST {"version", "contacts": [{"client_id", and "phone_number", "email" or "username"}]}:
 * replaces the list, 201 {"id","version","updated_at"}; 304 when the version is not above the
 * kept one; 503 when the device sent a list less than {@link #MIN_CREATE_INTERVAL} ms before.
 * <li>GET &lt;id&gt;: [{"client_id", "user": {"id","username","safelink","first_name","last_name",
 * "photo_url","thumbnail_url","m2m_capable"}}] for each entry that names a user: phone numbers
 * match an account's verified phone when their digits are equal or the shorter, of at least 7
 * digits, ends the longer; e-mail addresses and user names match regardless of case. A user's id
 * is the user name, as the push server's presence names users.
 * <li>DELETE &lt;id&gt;: forgets the list.
 * </ul>
 * The engine's JSON-RPC "qik.user.public_profile" [user name] answers [{"username",
 * "thumbnail_url", ...}] ([] for no such user); GET /avatars/&lt;name&gt;.png is that thumbnail, a
 * square in a colour of the name's own. A peer verifies its phone number with POST /peer/phone
 * {"phone_number"} and its X-Qik-Device-Id.
 */
final class ContactsApi {

	/** How long a device waits between two contact lists. */
	static final long MIN_CREATE_INTERVAL = 10000;

	private static ContactsApi instance;

	private final State state;
	private final String base;
	/** By device id. */
	private final Map<String, ContactList> lists = new HashMap<String, ContactList>();

	private static final class ContactList {
		final String id;
		final int version;
		final long createdAt = System.currentTimeMillis();
		final List<Map<String, Object>> contacts;

		ContactList(String id, int version, List<Map<String, Object>> contacts) {
			this.id = id;
			this.version = version;
			this.contacts = contacts;
		}

		Map<String, Object> meta() {
			Map<String, Object> meta = new LinkedHashMap<String, Object>();
			meta.put("id", id);
			meta.put("version", String.valueOf(version));
			meta.put("updated_at", Instant.ofEpochMilli(createdAt).toString());
			return meta;
		}
	}

	private ContactsApi(State state, int port) {
		this.state = state;
		this.base = "http://localhost:" + port;
	}

	static void register(HttpApi http, State state, int port) {
		ContactsApi api = new ContactsApi(state, port);
		instance = api;
		http.route("GET /api2/contact_lists/", api::index);
		http.route("POST /api2/contact_lists/", api::create);
		http.route("GET /api2/contact_lists/*", api::show);
		http.route("DELETE /api2/contact_lists/*", api::delete);
		http.route("GET /avatars/*", api::avatar);
		http.route("POST /peer/phone", r -> {
			State.Account account = r.account(state);
			synchronized (state) {
				account.phone = HttpApi.text(r.json(), "phone_number");
			}
			return new HttpApi.Reply(200, Map.of("phone_number", String.valueOf(account.phone)));
		});
	}

	/** The JSON-RPC call "qik.user.public_profile". */
	static HttpApi.Reply publicProfile(Map<String, Object> call) {
		List<?> params = call.get("params") instanceof List ? (List<?>) call.get("params") : List.of();
		State.Account account = params.isEmpty() ? null : instance.state.account(String.valueOf(params.get(0)));
		return new HttpApi.Reply(200, account == null ? List.of() : List.of(instance.user(account)));
	}

	private synchronized HttpApi.Reply index(HttpApi.Request r) throws State.Refused {
		r.account(state);
		ContactList list = lists.get(r.deviceId);
		return new HttpApi.Reply(200, list == null ? List.of() : List.of(list.meta()));
	}

	@SuppressWarnings("unchecked")
	private synchronized HttpApi.Reply create(HttpApi.Request r) throws State.Refused {
		r.account(state);
		Map<String, Object> body = r.json();
		ContactList old = lists.get(r.deviceId);
		int version;
		try {
			version = Integer.parseInt(HttpApi.text(body, "version"));
		} catch (NumberFormatException e) {
			throw new State.Refused(422, "Invalid version");
		}
		if (old != null && version <= old.version) {
			return new HttpApi.Reply(304, "");
		}
		if (old != null && System.currentTimeMillis() - old.createdAt < MIN_CREATE_INTERVAL) {
			throw new State.Refused(503, "Too frequent requests");
		}
		List<Map<String, Object>> contacts = body.get("contacts") instanceof List ? (List<Map<String, Object>>) body.get("contacts")
				: List.of();
		ContactList list = new ContactList(old != null ? old.id : state.newId(), version, contacts);
		lists.put(r.deviceId, list);
		return new HttpApi.Reply(201, list.meta());
	}

	private synchronized HttpApi.Reply show(HttpApi.Request r) throws State.Refused {
		r.account(state);
		ContactList list = lists.get(r.deviceId);
		if (list == null || !list.id.equals(r.args.get(0))) {
			throw new State.Refused(404, "No such contact list");
		}
		List<Map<String, Object>> resolved = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> contact : list.contacts) {
			State.Account user = match(contact);
			if (user != null) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("client_id", HttpApi.text(contact, "client_id"));
				entry.put("user", user(user));
				resolved.add(entry);
			}
		}
		return new HttpApi.Reply(200, resolved);
	}

	private synchronized HttpApi.Reply delete(HttpApi.Request r) throws State.Refused {
		r.account(state);
		ContactList list = lists.get(r.deviceId);
		if (list == null || !list.id.equals(r.args.get(0))) {
			throw new State.Refused(404, "No such contact list");
		}
		lists.remove(r.deviceId);
		return new HttpApi.Reply(200, Map.of());
	}

	/** The account one entry of a list names, or null. */
	private State.Account match(Map<String, Object> contact) {
		String phone = HttpApi.text(contact, "phone_number");
		String email = HttpApi.text(contact, "email");
		String username = HttpApi.text(contact, "username");
		for (String name : state.userNames()) {
			State.Account a = state.account(name);
			if ((username != null && a.name.equalsIgnoreCase(username)) || (email != null && a.email.equalsIgnoreCase(email))
					|| (phone != null && samePhone(phone, state.phone(a)))) {
				return a;
			}
		}
		return null;
	}

	static boolean samePhone(String a, String b) {
		if (b == null) {
			return false;
		}
		String x = a.replaceAll("\\D", "");
		String y = b.replaceAll("\\D", "");
		String shorter = x.length() < y.length() ? x : y;
		String longer = shorter == x ? y : x;
		return !x.isEmpty() && (x.equals(y) || (shorter.length() >= 7 && longer.endsWith(shorter)));
	}

	private Map<String, Object> user(State.Account a) {
		String thumbnail = base + "/avatars/" + a.name + ".png";
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("id", a.name);
		user.put("username", a.name);
		user.put("safelink", base + "/m/u/" + a.name);
		user.put("first_name", "");
		user.put("last_name", "");
		user.put("photo_url", thumbnail);
		user.put("thumbnail_url", thumbnail);
		user.put("m2m_capable", true);
		return user;
	}

	private HttpApi.Reply avatar(HttpApi.Request r) throws State.Refused, IOException {
		String name = r.args.get(0).replaceFirst("\\.png$", "");
		State.Account a = state.account(name);
		if (a == null) {
			throw new State.Refused(404, "No such user");
		}
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((a.name.hashCode() & 0xff) / 256f, 0.6f, 0.8f);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new HttpApi.Reply(200, png.toByteArray(), "image/png");
	}
}
