// Stand-in for the app's servers: web sign-in tokens, the premium offers page, and a billing
// stand-in that takes no payment (every purchase ends unpaid).
package com.obnetra.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /api2/remember_tokens (X-Qik-Device-Id) issues a web sign-in token: 201
 * {"remember_token", "ttl" (seconds)}. The offers page GET /embedded/&lt;user&gt;/offers/&lt;name&gt;
 * (what Hosts.premiumUrl() names) is shown only to a request whose "token" cookie is a live token
 * of that user; any other gets a "403 Forbidden" page. Each offer links to the billing stand-in
 * /embedded/&lt;user&gt;/offers/&lt;id&gt;/paypal, which takes no payment: it sends the page on to
 * the offers page with payment_success=false. Capabilities never change here; only a test may set
 * an account's fields to paid.
 */
final class PremiumApi {

	/** How long a web sign-in token lives, in seconds. */
	static final int TOKEN_TTL = 3600;

	private PremiumApi() {
	}

	private static final class Token {
		final State.Account account;
		final long expires;

		Token(State.Account account, long expires) {
			this.account = account;
			this.expires = expires;
		}
	}

	static void register(HttpApi http, State state) {
		Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
		http.route("POST /api2/remember_tokens", r -> {
			String token = state.newId();
			tokens.put(token, new Token(r.account(state), System.currentTimeMillis() + TOKEN_TTL * 1000L));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("remember_token", token);
			reply.put("ttl", TOKEN_TTL);
			return new HttpApi.Reply(201, reply);
		});
		http.route("GET /embedded/*/offers/*", r -> {
			String user = r.args.get(0);
			if (!signedIn(tokens, r, user)) {
				return forbidden();
			}
			return page("Premium offers", "<h1>Premium for " + user + "</h1><p>Video mail, HD recording and unlimited uploads.</p>"
					+ "<p><a href=\"/embedded/" + user + "/offers/1/paypal\">Buy Premium, one month</a></p>");
		});
		http.route("GET /embedded/*/offers/*/paypal", r -> {
			String user = r.args.get(0);
			if (!signedIn(tokens, r, user)) {
				return forbidden();
			}
			String back = "/embedded/" + user + "/offers/premium?payment_success=false";
			return page("Payment", "<meta http-equiv=\"refresh\" content=\"0; url=" + back + "\">"
					+ "<p>The payment was not made.</p><p><a href=\"" + back + "\">Back to the offers</a></p>");
		});
	}

	/** The request's "token" cookie is a live token of the named user. */
	private static boolean signedIn(Map<String, Token> tokens, HttpApi.Request r, String user) {
		if (r.cookie == null) {
			return false;
		}
		for (String cookie : r.cookie.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			Token token = pair.length == 2 && pair[0].equals("token") ? tokens.get(pair[1]) : null;
			if (token != null && token.account.name.equals(user) && token.expires > System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}

	private static HttpApi.Reply forbidden() {
		return new HttpApi.Reply(403, "<html><head><title>403 Forbidden</title></head><body><p>Sign in again.</p></body></html>",
				"text/html; charset=utf-8");
	}

	private static HttpApi.Reply page(String title, String body) {
		return new HttpApi.Reply(200, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>",
				"text/html; charset=utf-8");
	}
}
