// Stand-in for the app's servers: text replies to video mail (api2 stream comments).
package com.obnetra.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reply to a video shared with the user: POST /api2/streams/<uuid>/comments, a form with the
 * field comment[body], from the replying device. The stream's owner, who sent the video, reads the
 * replies with GET /api2/streams/<uuid>/comments.
 */
final class MailApi {

	private final State state;
	/** By stream uuid: the replies, oldest first, each {"author", "body"}. */
	private final Map<String, List<Map<String, Object>>> comments = new HashMap<String, List<Map<String, Object>>>();

	private MailApi(State state) {
		this.state = state;
	}

	static void register(HttpApi http, State state) {
		MailApi api = new MailApi(state);
		http.route("POST /api2/streams/*/comments", api::add);
		http.route("GET /api2/streams/*/comments", api::list);
	}

	private State.Stream held(String uuid) throws State.Refused {
		State.Stream s = state.stream(uuid);
		if (s == null || s.deleted) {
			throw new State.Refused(404, "No such stream");
		}
		return s;
	}

	private synchronized HttpApi.Reply add(HttpApi.Request r) throws State.Refused {
		State.Account author = r.account(state);
		State.Stream s = held(r.args.get(0));
		String body = null;
		for (String pair : r.body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && "comment[body]".equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
				body = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		if (body == null || body.trim().isEmpty()) {
			throw new State.Refused(422, "The comment is empty");
		}
		Map<String, Object> comment = new LinkedHashMap<String, Object>();
		comment.put("author", author.name);
		comment.put("body", body);
		comments.computeIfAbsent(s.uuid, k -> new ArrayList<Map<String, Object>>()).add(comment);
		return new HttpApi.Reply(201, comment);
	}

	private synchronized HttpApi.Reply list(HttpApi.Request r) throws State.Refused {
		State.Stream s = held(r.args.get(0));
		if (s.owner != r.account(state)) {
			throw new State.Refused(403, "Only the sender reads the replies");
		}
		return new HttpApi.Reply(200, comments.getOrDefault(s.uuid, new ArrayList<Map<String, Object>>()));
	}
}
