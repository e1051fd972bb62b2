/*
 * Obtains a remember token for social-network sign-in and caches which social networks are
 * integrated for this device. performAuth POSTs to the api2 remember_tokens endpoint, reads a JSON
 * body carrying remember_token and ttl, stores the token in QikPrefferences and reports the
 * outcome to the optional SocialAuthCallback. performAuthAsync runs the same flow on a new thread
 * after storing the callback. The static requestSocialNetworks fetches the device's networks as
 * URL-encoded pairs, but only while the preferences mark them dirty, and saves them as a map.
 */
package com.obnetra.android.utilities;

import com.obnetra.android.contacts.AccountLoggedOutException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialAuthHelper {

	private static final String TAG = "SocialAuthHelper";
	private final String url;

	/**
	 * Null until performAuthAsync sets it, so a direct performAuth call on a fresh helper reports
	 * nothing; a later performAuthAsync replaces the callback for any run still in progress.
	 */
	SocialAuthCallback authCallback;

	public SocialAuthHelper() {
		url = Hosts.api2() + "remember_tokens";
	}

	public static void requestSocialNetworks() {
		new QikAsyncTask<Void, Void, List<NameValuePair>>() {

			@Override
			protected void onPreExecute() {
				// When the cached list is current, the task is cancelled here;
				// doInBackgroundInternal then skips the request and returns null.
				if (!QikPrefferences.areSocialNetworksDirty()) {
					cancel(false);
				}
			}

			@Override
			protected List<NameValuePair> doInBackgroundInternal(Void... params) {
				List<NameValuePair> result = null;

				if (!isCancelled()) {
					String uri = Hosts.api2() + "devices/" + QikUtil.getDeviceId() + "/networks.edge";

					try {
						Web.Response response = Web.common.get(uri);

						QLog.d(TAG, "Social networks retrieved " + response.getStatusCode());

						String responseStr = response.getData();
						QLog.d(TAG, responseStr);

						LinkedList<NameValuePair> pairs = new LinkedList<NameValuePair>();
						try {
							// The body is read as query-style name=value pairs; the dirty flag is
							// cleared only after a successful parse, so a failed fetch or parse is
							// retried on the next call.
							URLEncodedUtils.parse(pairs, new Scanner(responseStr), Charset.defaultCharset().name());
							result = pairs;
							QikPrefferences.setSocialNetworksDirty(false);
						} catch (IllegalArgumentException e) {
							QLog.w(TAG, "Cannot parse server response: " + responseStr);
						}

					} catch (IOException e) {
						QLog.w(TAG, "Cannot retrieve integrated social networks");
					} catch (AccountLoggedOutException e) {
						QLog.d(TAG, "Cannot retrieve integrated social networks: already logged out");
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(List<NameValuePair> result) {
				if (result != null) {
					// A TreeMap keeps names sorted; if a name appears twice, the later value wins.
					Map<String, String> pairs = new TreeMap<String, String>();
					for (NameValuePair r: result) {
						pairs.put(r.getName(), r.getValue());
					}

					QikPrefferences.setSocialNetworkIntegration(pairs);
				}
			}
		}.checkedExecute();
	}

	/**
	 * The success callback fires only when both the request and the JSON parse succeed; each
	 * failure path has already reported its own error type before returning null.
	 */
	public void performAuth() {
		String cookieData = getCookieData();
		if (cookieData != null) {
			QLog.d(TAG, "cookieData received");
			AuthToken token = extractToken(cookieData);

			if (token != null) {
				QLog.d(TAG, "token received");
				QLog.d(TAG, "token ttl: " + token.getTTL());
				QLog.d(TAG, "token time: " + token.getReceivedAt());
				saveToken(token);
				handleSucessCallback();
			}
		}
	}

	/**
	 * The callback is stored before the thread starts, and every callback is then invoked on that
	 * background thread, not on the caller's.
	 */
	public void performAuthAsync(SocialAuthCallback cb) {
		authCallback = cb;
		Thread th = new Thread() {
			@Override
			public void run() {
				performAuth();
			}
		};
		th.start();
	}

	/**
	 * Status 200 or 201 returns the body, 404 reports NOT_FOUND, any other status SERVER_ERROR, an
	 * IOException HTTP_EXCEPTION and a logged-out account CLIENT; every non-success path returns
	 * null.
	 */
	private String getCookieData() {
		try {
			Web.Response response = Web.common.post(url);
			int code = response.getStatusCode();
			switch (code) {
				case HttpStatus.SC_OK:
				case HttpStatus.SC_CREATED:
					QLog.d(TAG, "Received data");
					return response.getData();
				case HttpStatus.SC_NOT_FOUND:
					QLog.d(TAG, "Asset not found");
					handleErrorCallback(SocialAuthCallback.ErrorType.NOT_FOUND);
					break;
				default:
					QLog.d(TAG, "Server error");
					handleErrorCallback(SocialAuthCallback.ErrorType.SERVER_ERROR);
			}
		} catch (IOException e) {
			QLog.d(TAG, "HTTP IO Exception", e);
			handleErrorCallback(SocialAuthCallback.ErrorType.HTTP_EXCEPTION);
		} catch (AccountLoggedOutException e) {
			QLog.d(TAG, "Sign off!", e);
			handleErrorCallback(SocialAuthCallback.ErrorType.CLIENT);
		}
		return null;
	}

	/**
	 * Needs a JSON object with a string remember_token and an integer ttl; invalid JSON or a
	 * missing key reports CLIENT and yields null.
	 */
	private AuthToken extractToken(String cookieData) {
		AuthToken token = null;
		try {
			JSONObject json = new JSONObject(cookieData);
			token = new AuthToken(json.getString("remember_token"), json.getInt("ttl"));
		} catch (JSONException e) {
			e.printStackTrace();
			handleErrorCallback(SocialAuthCallback.ErrorType.CLIENT);
		}
		return token;
	}

	private void handleErrorCallback(SocialAuthCallback.ErrorType type) {
		if (authCallback != null) {
			authCallback.onAuthError(type);
		}
	}

	private void handleSucessCallback() {
		if (authCallback != null) {
			authCallback.onAuthSucceed();
		}
	}

	private void saveToken(AuthToken token) {
		QikPrefferences.setToken(token.getToken());
		QikPrefferences.setTokenTTL(token.getTTL());
		QikPrefferences.setTokenReceivedAt(token.getReceivedAt());
	}

	/**
	 * The message is placed into the HTML unchanged, so any markup inside it is rendered as
	 * markup.
	 */
	public static String createWebPage(String message) {

		return "<html><body> " +
				"  <p style=" + "\"           " +
				"font-size:20px;           " +
				"text-align:center;           " +
				"position:relative;           " +
				"top:25%;" + "\">       " +
				message + "   " +
				"</p></body></html>";
	}

	public interface SocialAuthCallback {
		public void onAuthError(ErrorType error);

		public void onAuthSucceed();

		public enum ErrorType {
			CLIENT, HTTP_EXCEPTION, SERVER_ERROR, NOT_FOUND
		}
	}
}
