// Stand-in for the app's servers: starts the call service and lets a peer take part in calls.
package com.obnetra.stub;

import java.io.IOException;

/**
 * Starts the {@link CallServer} (in place of one an earlier stub server of this JVM started) and
 * offers a peer, another user's device named by its X-Qik-Device-Id, these commands; each
 * answers the peer's latest call, {"conv","state","caller","callee"} with state ringing, active,
 * refused, cancelled or ended (or {"state":"none"}):
 * POST /peer/calls/register registers the peer at the call service; POST /peer/calls/call
 * {"to"} calls a user (404 for no such user); POST /peer/calls/accept answers the call ringing for
 * the peer; POST /peer/calls/refuse {"reason"} refuses it (default 3, busy); POST
 * /peer/calls/hangup cancels or ends the peer's call; GET /peer/calls only reads.
 */
final class CallApi {

	private static volatile CallServer running;

	private CallApi() {
	}

	static void stop() {
		synchronized (CallApi.class) {
			if (running != null) {
				running.stop();
				running = null;
			}
		}
	}

	/** Whether the user is registered at the running call service; reads it without the lock of stop and register. */
	static boolean isRegistered(State.Account account) {
		CallServer calls = running;
		return calls != null && calls.party(account) != null;
	}

	static void register(HttpApi http, State state) throws IOException {
		synchronized (CallApi.class) {
			if (running != null) {
				running.stop();
			}
			running = new CallServer(state);
			running.start();
		}
		CallServer calls = running;
		http.route("GET /peer/calls", r -> reply(calls, r.account(state)));
		http.route("POST /peer/calls/register", r -> {
			State.Account peer = r.account(state);
			calls.register(peer, null);
			return reply(calls, peer);
		});
		http.route("POST /peer/calls/call", r -> {
			State.Account peer = r.account(state);
			if (calls.call(registered(calls, peer), state.newId(), HttpApi.text(r.json(), "to")) == null) {
				throw new State.Refused(404, "No such user");
			}
			return reply(calls, peer);
		});
		http.route("POST /peer/calls/accept", r -> {
			State.Account peer = r.account(state);
			CallServer.Call ringing = ringing(calls, peer);
			calls.accept(registered(calls, peer), ringing.id, ringing.token);
			return reply(calls, peer);
		});
		http.route("POST /peer/calls/refuse", r -> {
			State.Account peer = r.account(state);
			Object reason = r.body.isEmpty() ? null : r.json().get("reason");
			calls.end(registered(calls, peer), ringing(calls, peer).id,
					reason instanceof Number ? ((Number) reason).intValue() : CallServer.REASON_BUSY);
			return reply(calls, peer);
		});
		http.route("POST /peer/calls/hangup", r -> {
			State.Account peer = r.account(state);
			Object conv = calls.latest(peer).get("conv");
			if (conv != null) {
				calls.end(registered(calls, peer), conv.toString(), CallServer.REASON_BUSY);
			}
			return reply(calls, peer);
		});
	}

	private static CallServer.Party registered(CallServer calls, State.Account peer) throws State.Refused {
		CallServer.Party party = calls.party(peer);
		if (party == null) {
			throw new State.Refused(409, "Not registered at the call service");
		}
		return party;
	}

	private static CallServer.Call ringing(CallServer calls, State.Account peer) throws State.Refused {
		CallServer.Call ringing = calls.ringing(peer);
		if (ringing == null) {
			throw new State.Refused(409, "No call is ringing");
		}
		return ringing;
	}

	private static HttpApi.Reply reply(CallServer calls, State.Account peer) {
		return new HttpApi.Reply(200, calls.latest(peer));
	}
}
