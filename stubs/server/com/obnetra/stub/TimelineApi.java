// Stand-in for the app's servers: the engine's timeline (JSON-RPC) and a peer sharing a video.
package com.obnetra.stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON-RPC engine at /api/jsonrpc/: "qik.timeline.fetch" answers [[entries]] from the calling
 * device's user's timeline, newest first. Its params are "null", user, offset, count, [],
 * ["shared"], "none", a "yyyy-MM-dd HH:mm:ss" UTC time (or "null"/"none"), "before"/"after".
 * <p>
 * And a peer, another user's device, shares a video: POST /peer/share with the peer's
 * X-Qik-Device-Id and {"to": user name, "title": title, "video": the file's bytes in base64,
 * optional}. A new stream of the peer, complete with those bytes (or, without them, a small MP4
 * file the server makes), becomes an entry of the recipient's timeline and is pushed to the
 * recipient's devices as notification_sharing.
 */
final class TimelineApi {

	/** The file of a shared video when the peer sends none: an MP4 file type box, nothing else. */
	private static final byte[] SMALL_MP4 = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o',
			'm', 'm', 'p', '4', '1' };

	private TimelineApi() {
	}

	static void register(HttpApi http, State state) {
		http.route("POST /api/jsonrpc/", r -> {
			Map<String, Object> call = r.json();
			if ("qik.user.public_profile".equals(call.get("method"))) return ContactsApi.publicProfile(call);
			if (!"qik.timeline.fetch".equals(call.get("method"))) {
				throw new State.Refused(400, "Unknown method " + call.get("method"));
			}
			List<?> params = call.get("params") instanceof List ? (List<?>) call.get("params") : List.of();
			if (params.size() < 9) {
				throw new State.Refused(400, "qik.timeline.fetch takes 9 params");
			}
			List<Map<String, Object>> entries = state.timeline(r.account(state));
			String time = String.valueOf(params.get(7));
			boolean before = "before".equals(params.get(8));
			List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
			int skip = ((Number) params.get(2)).intValue();
			int count = ((Number) params.get(3)).intValue();
			for (int i = entries.size() - 1; i >= 0 && page.size() < count; i--) {
				Map<String, Object> entry = entries.get(i);
				int order = String.valueOf(entry.get("created_at")).compareTo(time);
				if ((time.equals("null") || time.equals("none") || (before ? order < 0 : order > 0)) && skip-- <= 0) {
					page.add(entry);
				}
			}
			return new HttpApi.Reply(200, List.of(page));
		});
		http.route("POST /peer/share", r -> {
			State.Account peer = r.account(state);
			Map<String, Object> body = r.json();
			State.Account to = state.account(HttpApi.text(body, "to"));
			if (to == null) {
				throw new State.Refused(404, "No such user");
			}
			String video = HttpApi.text(body, "video");
			byte[] bytes = video == null ? SMALL_MP4 : Base64.getDecoder().decode(video);
			State.Stream stream = state.openStream(peer, null);
			state.setProperty(stream, "title", String.valueOf(body.getOrDefault("title", "")));
			if (video == null) {
				state.setProperty(stream, "content_type", "video/mp4");
			}
			// Uploaded as one part, so the stream is complete as after an edge upload.
			state.addPart(stream, 0, bytes);
			state.complete(stream, List.of(new int[] { 0, 1 }));
			StubServer server = StubServer.get();
			Map<String, Object> entry = server.edge.sharingEntry(stream, peer, to);
			state.addTimelineEntry(to, entry);
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("stream", stream.uuid);
			reply.put("pushed", server.push.push(to, entry));
			return new HttpApi.Reply(200, reply);
		});
	}
}
