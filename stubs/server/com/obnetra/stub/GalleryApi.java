// Stand-in for the app's servers: the gallery's HTTP side (streams on the web, VOD, the feed page).
package com.obnetra.stub;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers from the streams the edge server received: whether a stream is on the web, the VOD
 * requests that prepare one for playback (a stream counts as transcoded a short, real time after
 * its first request and then plays from this server), the plays of a stream (with the sharing link
 * of the last one that came through one) and the feed page of the streams shared with a user.
 */
final class GalleryApi {

	/** How long a stream takes to "transcode" after its first VOD request. */
	static final long TRANSCODE_MILLIS = 1500;
	static final String PROFILE = "mp4-mob-high";
	static final String PROFILE_3D = "mp4-mob-high-3d";

	private final State state;
	private final String base;
	/** By stream uuid: when its transcoding is done. */
	private final Map<String, Long> readyAt = new HashMap<String, Long>();
	/** By stream uuid: how often it was played. */
	private final Map<String, Integer> plays = new HashMap<String, Integer>();

	private GalleryApi(State state, int port) {
		this.state = state;
		this.base = "http://localhost:" + port;
	}

	static void register(HttpApi http, State state, int port) {
		GalleryApi api = new GalleryApi(state, port);
		http.route("GET /api2/streams/*", api::stream);
		http.route("POST /api2/streams/*/played", api::played);
		http.route("GET /vod/api-create-agent", r -> api.create(r, false));
		http.route("GET /vod/api-create", r -> api.create(r, true));
		http.route("GET /vod/api-status", api::status);
		http.route("GET /vod/files/*", api::file);
		http.route("GET /embedded/", api::feed);
	}

	/** A stream that is held and not deleted, else 404. */
	private State.Stream held(String uuid) throws State.Refused {
		State.Stream s = state.stream(uuid);
		if (s == null || s.deleted) {
			throw new State.Refused(404, "No such stream");
		}
		return s;
	}

	private HttpApi.Reply stream(HttpApi.Request r) throws State.Refused {
		State.Stream s = held(r.args.get(0));
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("uuid", s.uuid);
		body.put("user", s.owner.name);
		body.put("title", s.property("title"));
		body.put("privacy", s.property("privacy"));
		body.put("complete", s.file != null);
		return new HttpApi.Reply(200, body);
	}

	private synchronized HttpApi.Reply played(HttpApi.Request r) throws State.Refused {
		State.Stream s = held(r.args.get(0));
		plays.merge(s.uuid, 1, Integer::sum);
		if (r.query.containsKey("sharing_link")) {
			s.properties.put("sharing_link", r.query.get("sharing_link"));
		}
		return new HttpApi.Reply(200, Map.of("view_count", plays.get(s.uuid)));
	}

	/**
	 * Milliseconds until the stream is transcoded: the clock starts at its first request once
	 * its upload is complete.
	 */
	private synchronized long remaining(State.Stream s) {
		if (s.file == null) {
			return TRANSCODE_MILLIS;
		}
		long now = System.currentTimeMillis();
		return Math.max(0, readyAt.computeIfAbsent(s.uuid, k -> now + TRANSCODE_MILLIS) - now);
	}

	private String url(State.Stream s) {
		return base + "/vod/files/" + s.uuid;
	}

	private static int progress(long remaining) {
		return (int) (100 * (TRANSCODE_MILLIS - remaining) / TRANSCODE_MILLIS);
	}

	private HttpApi.Reply create(HttpApi.Request r, boolean threeD) throws State.Refused {
		State.Stream s = held(r.query.get("assetId"));
		long remaining = remaining(s);
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("assetId", s.uuid);
		body.put("isLive", false);
		if (threeD) {
			Map<String, Object> file = new LinkedHashMap<String, Object>();
			file.put("status", remaining > 0 ? "running" : "ok");
			file.put("profileName", PROFILE_3D);
			if (remaining == 0) {
				file.put("url", url(s));
			}
			body.put("files", List.of(file));
		} else {
			Map<String, Object> archived = new LinkedHashMap<String, Object>();
			archived.put("profile", PROFILE);
			archived.put("version", 1);
			if (remaining > 0) {
				archived.put("process", Map.of("version", 1, "progress", progress(remaining)));
			} else {
				archived.put("url", url(s));
				archived.put("size", s.file.length());
			}
			body.put("archived", archived);
		}
		return new HttpApi.Reply(200, body);
	}

	private HttpApi.Reply status(HttpApi.Request r) throws State.Refused {
		State.Stream s = held(r.query.get("assetId"));
		String profile = r.query.get("profile");
		if (!PROFILE.equals(profile) && !PROFILE_3D.equals(profile)) {
			throw new State.Refused(404, "No such profile");
		}
		long remaining = remaining(s);
		Map<String, Object> file = new LinkedHashMap<String, Object>();
		file.put("profileName", profile);
		file.put("status", remaining > 0 ? "running" : "ok");
		if (remaining > 0) {
			file.put("estimation", (remaining + 999) / 1000);
			file.put("progress", progress(remaining));
		} else {
			file.put("url", url(s));
		}
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("assetId", s.uuid);
		body.put("isLive", false);
		body.put("files", List.of(file));
		return new HttpApi.Reply(200, body);
	}

	private HttpApi.Reply file(HttpApi.Request r) throws Exception {
		State.Stream s = held(r.args.get(0));
		if (remaining(s) > 0) {
			throw new State.Refused(404, "Not transcoded yet");
		}
		return new HttpApi.Reply(200, Files.readAllBytes(s.file.toPath()), s.property("content_type"));
	}

	/** The page of the streams shared with the calling device's user, newest first. */
	@SuppressWarnings("unchecked")
	private HttpApi.Reply feed(HttpApi.Request r) throws State.Refused {
		State.Account account = r.account(state);
		StringBuilder page = new StringBuilder("<html><body><h1>Shared with " + html(account.name) + "</h1><ul>");
		List<Map<String, Object>> entries = state.sharedWith(account);
		for (int i = entries.size() - 1; i >= 0; i--) {
			Map<String, Object> stream = (Map<String, Object>) entries.get(i).get("stream");
			Map<String, Object> user = (Map<String, Object>) entries.get(i).get("user");
			State.Stream s = state.stream(String.valueOf(stream.get("filename")));
			if (s == null || s.deleted) {
				continue;
			}
			int views;
			synchronized (this) {
				views = plays.getOrDefault(s.uuid, 0);
			}
			page.append("<li><a href=\"streams/").append(s.uuid).append("\">").append(html(s.property("title")))
					.append("</a> from ").append(html(String.valueOf(user.get("full_name")))).append(", ")
					.append(entries.get(i).get("created_at")).append(", ").append(views).append(" views</li>");
		}
		return new HttpApi.Reply(200, page.append("</ul></body></html>").toString(), "text/html; charset=utf-8");
	}

	private static String html(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
