// Stand-in for the app's servers: the video-call engine's call service (TCP 11628).
package com.obnetra.stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The call service. Users register at it, app engines over TCP and peers over HTTP ({@link
 * CallApi}), and call each other through it. One JSON object per line; an engine opens with
 * {"cmd":"register","device_id"} (an unknown device is dropped) and is answered
 * {"cmd":"registered","user"}. Then {"cmd":"call","conv","to"} is answered {"cmd":"created",
 * "conv","result"} (1: no such user), {"cmd":"accept","conv","token"} answers a call and
 * {"cmd":"end","conv"} cancels, refuses or hangs up. Both sides get {"cmd":"update","conv",
 * "conv_state","party_state","reason","party"} as the call goes on.
 * <p>
 * A callee that is neither registered nor connected to the push server is offline: the call is
 * refused with reason 0. A callee in a call (or the caller itself) is busy: refused with reason
 * 3. Otherwise the call rings, and the callee's devices get the push "notification".
 * <p>
 * A registered user counts as online for the push server's presence: its subscribers hear of each
 * registration and of each user that is no longer registered.
 */
public final class CallServer {

	public static final int PORT = 11628;

	static final int CONV_ACTIVE = 3, CONV_CANCELLED = 4, CONV_ENDED = 5, CONV_REFUSED = 6;
	static final int PARTY_ACCEPTED = 0x20, PARTY_LEFT = 0x40, PARTY_REFUSED = 0x80;
	static final int REASON_OFFLINE = 0, REASON_BUSY = 3;

	/** A registered user: an engine's connection, or a peer driven over HTTP. */
	final class Party {
		final State.Account account;
		/** Null for a peer, which reads its calls' state instead. */
		private final Socket socket;

		Party(State.Account account, Socket socket) {
			this.account = account;
			this.socket = socket;
		}

		synchronized void send(Map<String, Object> message) {
			if (socket == null) {
				return;
			}
			try {
				OutputStream out = socket.getOutputStream();
				out.write((Json.write(message) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close(socket);
			}
		}
	}

	/** One call: ringing, then active, refused, cancelled or ended. */
	final class Call {
		final String id;
		final String token;
		final Party caller;
		final State.Account callee;
		Party answerer;
		String state = "ringing";

		Call(String id, String token, Party caller, State.Account callee) {
			this.id = id;
			this.token = token;
			this.caller = caller;
			this.callee = callee;
		}

		boolean isOn() {
			return state.equals("ringing") || state.equals("active");
		}
	}

	private final State state;
	private final Map<State.Account, Party> parties = new HashMap<State.Account, Party>();
	private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
	private ServerSocket server;

	CallServer(State state) {
		this.state = state;
	}

	void start() throws IOException {
		// The call service of a stub server stopped a moment ago may still hold the port.
		for (int tries = 1; server == null; tries++) {
			try {
				server = new ServerSocket(PORT);
			} catch (java.net.BindException e) {
				if (tries == 20) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException stop) {
					throw e;
				}
			}
		}
		StubServer.daemon("call-accept", () -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					StubServer.daemon("call-session", () -> serve(socket));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	void stop() {
		close(server);
		synchronized (this) {
			for (Party p : parties.values()) {
				close(p.socket);
			}
		}
	}

	private void serve(Socket socket) {
		Party party = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				Map<String, Object> m = Json.object(line);
				String cmd = HttpApi.text(m, "cmd");
				String conv = HttpApi.text(m, "conv");
				if (party == null) {
					State.Account account = "register".equals(cmd) ? state.device(HttpApi.text(m, "device_id")) : null;
					if (account == null) {
						break;
					}
					party = register(account, socket);
				} else if ("call".equals(cmd)) {
					call(party, conv, HttpApi.text(m, "to"));
				} else if ("accept".equals(cmd)) {
					accept(party, conv, HttpApi.text(m, "token"));
				} else if ("end".equals(cmd)) {
					end(party, conv, REASON_BUSY);
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			// the engine went away or sent malformed JSON
		} finally {
			close(socket);
			if (party != null) {
				unregister(party);
			}
		}
	}

	/** Registers the user, in place of an earlier registration of the same user, and announces it. */
	Party register(State.Account account, Socket socket) {
		Party party = new Party(account, socket);
		synchronized (this) {
			Party old = parties.put(account, party);
			if (old != null) {
				close(old.socket);
			}
			party.send(message("registered", null, "user", account.name));
		}
		presenceChanged();
		return party;
	}

	/** The user is gone: a call of this registration ends as if hung up; a user no longer registered is announced. */
	void unregister(Party party) {
		boolean removed;
		synchronized (this) {
			removed = parties.remove(party.account, party);
			for (Call c : new ArrayList<Call>(calls.values())) {
				if (c.isOn() && (c.caller == party || c.answerer == party)) {
					end(party, c.id, REASON_BUSY);
				}
			}
		}
		if (removed) {
			presenceChanged();
		}
	}

	/**
	 * Tells the push server's presence subscribers; outside this server's lock, as StubServer.stop
	 * takes that lock while it holds StubServer's.
	 */
	private static void presenceChanged() {
		StubServer server = StubServer.get();
		if (server != null) {
			server.push.presenceChanged();
		}
	}

	synchronized Party party(State.Account account) {
		return parties.get(account);
	}

	/**
	 * @return the new call, or null when there is no such user
	 */
	synchronized Call call(Party caller, String conv, String to) {
		State.Account callee = state.account(to);
		caller.send(message("created", conv, "result", callee == null ? 1 : 0));
		if (callee == null) {
			return null;
		}
		Call c = new Call(conv, state.newId(), caller, callee);
		calls.put(conv, c);
		if (callee == caller.account || busy(callee, c)) {
			refuse(c, REASON_BUSY);
		} else if (!parties.containsKey(callee) && !StubServer.get().push.isOnline(callee)) {
			refuse(c, REASON_OFFLINE);
		} else {
			Map<String, Object> notification = PushServer.command("notification", "caller", caller.account.name,
					"caller_full_name", caller.account.name, "caller_phone", state.phone(caller.account), "token", c.token,
					"conv_client_id", conv, "port", PORT);
			notification.values().remove(null);
			StubServer.get().push.push(callee, notification);
		}
		return c;
	}

	private boolean busy(State.Account account, Call besides) {
		for (Call c : calls.values()) {
			if (c != besides && c.isOn() && (c.caller.account == account || c.callee == account)) {
				return true;
			}
		}
		return false;
	}

	private void refuse(Call c, int reason) {
		c.state = "refused";
		c.caller.send(update(c, CONV_REFUSED, PARTY_REFUSED, reason, c.callee.name));
	}

	/** The callee answers a ringing call; one that is no longer ringing is over for it. */
	synchronized void accept(Party party, String conv, String token) {
		Call c = calls.get(conv);
		if (c == null || !c.state.equals("ringing") || c.callee != party.account || !c.token.equals(token)) {
			party.send(message("update", conv, "conv_state", CONV_CANCELLED, "party_state", PARTY_LEFT, "reason", 0, "party", ""));
			return;
		}
		c.state = "active";
		c.answerer = party;
		c.caller.send(update(c, CONV_ACTIVE, PARTY_ACCEPTED, 0, c.callee.name));
		party.send(update(c, CONV_ACTIVE, PARTY_ACCEPTED, 0, c.caller.account.name));
	}

	/**
	 * Ends the call for this party: the caller cancels a ringing call, the callee refuses it for
	 * the reason, and either hangs up an active one.
	 */
	synchronized void end(Party party, String conv, int reason) {
		Call c = calls.get(conv);
		if (c == null || !c.isOn()) {
			return;
		}
		if (c.state.equals("ringing")) {
			if (party == c.caller) {
				c.state = "cancelled";
				Party callee = parties.get(c.callee);
				if (callee != null) {
					callee.send(update(c, CONV_CANCELLED, PARTY_LEFT, 0, c.caller.account.name));
				}
			} else if (party.account == c.callee) {
				refuse(c, reason);
			}
		} else if (party == c.caller || party == c.answerer) {
			c.state = "ended";
			Party other = party == c.caller ? c.answerer : c.caller;
			other.send(update(c, CONV_ENDED, PARTY_LEFT, 0, party.account.name));
		}
	}

	/** The latest call of the user, as {"conv","state","caller","callee"}; {"state":"none"} if none. */
	synchronized Map<String, Object> latest(State.Account account) {
		Call latest = null;
		for (Call c : calls.values()) {
			if (c.caller.account == account || c.callee == account) {
				latest = c;
			}
		}
		Map<String, Object> view = new LinkedHashMap<String, Object>();
		if (latest == null) {
			view.put("state", "none");
		} else {
			view.put("conv", latest.id);
			view.put("state", latest.state);
			view.put("caller", latest.caller.account.name);
			view.put("callee", latest.callee.name);
		}
		return view;
	}

	/** The call ringing for the user, or null. */
	synchronized Call ringing(State.Account account) {
		for (Call c : calls.values()) {
			if (c.callee == account && c.state.equals("ringing")) {
				return c;
			}
		}
		return null;
	}

	private static Map<String, Object> update(Call c, int convState, int partyState, int reason, String party) {
		return message("update", c.id, "conv_state", convState, "party_state", partyState, "reason", reason, "party", party);
	}

	private static Map<String, Object> message(String cmd, String conv, Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("cmd", cmd);
		if (conv != null) {
			m.put("conv", conv);
		}
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ignored) {
		}
	}
}
