package com.obnetra.android;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.GlobalConst;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;

import org.json.JSONObject;

/**
 * Provides "Signing in" screen. Signs the user up (extra "signed up") or in with the credentials that SignIn or
 * SignUp stored in the preferences, keeps the device id the server gives and starts the background services.
 * <p>
 * Finishes with result 1 (signed in), {@link GlobalConst#RESULT_AUTHENTICATION} (signed in for the account
 * authenticator that passed "AuthIntent"), or 0 when the server refuses, cannot be reached or the user cancels.
 */
public class SigningIn extends Activity implements View.OnClickListener {

	/**
	 * Log tag of the class
	 */
	public static final String TAG = "SigningIn";

	/**
	 * Result code of a plain sign in or sign up
	 */
	public static final int RESULT_SIGNED_IN = 1;

	/**
	 * The server gave a device id (obj)
	 */
	private static final int SIGNED_IN = 0x1;

	/**
	 * The server refused or failed; obj is the reason to show
	 */
	private static final int REFUSED = 0x2;

	/**
	 * Handles the answer on the main thread
	 */
	private MainHandler handler = new MainHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signing_in);

		ViewStub headerStub = (ViewStub) findViewById(R.id.header_stub);
		if (QikUtil.isTMobileVersion()) {
			headerStub.setLayoutResource(R.layout.tmobile_header);
		} else {
			headerStub.setLayoutResource(R.layout.qik_header);
		}
		headerStub.inflate();

		final boolean signUp = getIntent().getBooleanExtra("signed up", false);
		((TextView) findViewById(R.id.subtitle)).setText(signUp ? R.string.signing_up : R.string.signing_in);
		findViewById(R.id.cancel).setOnClickListener(this);

		new Thread() {
			public void run() {
				authenticate(signUp);
			}
		}.start();
	}

	/**
	 * Cancel: finishes with result 0; an answer that comes later is dropped.
	 */
	public void onClick(View v) {
		finish();
	}

	/**
	 * Posts the stored user name and password (and e-mail when signing up) to api2 "users" (sign up) or "sessions"
	 * (sign in). The server answers {"device_id": ...} with 201 or 200, or {"error": reason} with 4xx.
	 * 
	 * @param signUp
	 *            whether a new account is created
	 */
	private void authenticate(boolean signUp) {
		SharedPreferences preferences = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		String reason = getString(R.string.signing_in_failed);
		try {
			JSONObject request = new JSONObject();
			request.put("username", preferences.getString("username", ""));
			request.put("password", preferences.getString("password", ""));
			if (signUp) {
				request.put("email", preferences.getString("email", ""));
			}
			HttpClient.Response response = new HttpClient().postJson(request.toString(), Hosts.api2() + (signUp ? "users" : "sessions"));
			JSONObject reply = new JSONObject(response.getData());
			if (response.getStatus() == HttpClient.Status.OK || response.getStatus() == HttpClient.Status.CREATED) {
				handler.obtainMessage(SIGNED_IN, reply.getString("device_id")).sendToTarget();
				return;
			}
			reason = reply.optString("error", reason);
		} catch (Exception e) {
			QLog.w(TAG, "Signing in failed: " + e);
		}
		handler.obtainMessage(REFUSED, reason).sendToTarget();
	}

	/**
	 * Keeps the device id and the last user, starts the background services and finishes with the result the
	 * caller tests.
	 */
	private void onSignedIn(String deviceId) {
		QikPrefferences.setDeviceId(deviceId);
		QikPrefferences.setLastUser(QikPrefferences.getUsername());

		startService(new Intent(this, NetworkService.class));
		startService(new Intent(this, QikEngineService.class));
		// a new user's free uploads are known before the first recording
		NetworkService.sendUpdateCapabilitiesIntent(true);

		Intent authIntent = getIntent().getParcelableExtra("AuthIntent");
		if (authIntent != null) {
			// signed in for the account authenticator: the account is made and its response answered
			String username = QikPrefferences.getUsername();
			AuthUtil.getInstance().ensureQikAccExistence(username);
			AccountAuthenticatorResponse response = authIntent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			if (response != null) {
				Bundle account = new Bundle();
				account.putString(AccountManager.KEY_ACCOUNT_NAME, username);
				account.putString(AccountManager.KEY_ACCOUNT_TYPE, QikUtil.getAccountType());
				response.onResult(account);
			}
			setResult(GlobalConst.RESULT_AUTHENTICATION);
		} else {
			setResult(RESULT_SIGNED_IN);
		}
		finish();
	}

	/**
	 * Handles {@link SigningIn#SIGNED_IN} and {@link SigningIn#REFUSED}, unless the user has cancelled.
	 */
	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case SIGNED_IN:
					onSignedIn((String) msg.obj);
					break;
				case REFUSED:
					// closing the message finishes with result 0
					QikUtil.createErrorMessageBox((String) msg.obj, SigningIn.this, true).show();
					break;
				default:
			}
		}
	}
}
