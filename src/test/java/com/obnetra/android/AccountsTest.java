/*
 * Drives the sign-up, sign-off and sign-in screens under Robolectric against the stub server that
 * GalleryTest.useStubServer starts. Each test builds the next activity from the intent the
 * previous screen started, so the screens chain as they would on a device. The signingIn helper
 * stands in for the system: it runs the SigningIn screen that another screen started for a result,
 * then delivers the result code back. Server replies arrive on other threads, so await polls while
 * idling the main looper, with a 20 second limit. The refusal field carries a refused sign-in's
 * message from signingIn to the test that checks it.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obnetra.android.contacts.account.AccountAuthenticatorService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.GlobalConst;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.config.DeviceProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Sign up, sign off and sign in through the account screens against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private static int httpPort;

	/** The message of the last refused SigningIn. */
	private String refusal;

	@Before
	public void setUp() throws Exception {
		// Points the app's server address setting at the stub server before every test, using the
		// port the stub server reports.
		httpPort = GalleryTest.useStubServer();
	}

	@Test
	public void signUpLandsOnHomeWithADeviceId() throws Exception {
		// setup() takes the activity through create, start and resume.
		ActivityController<HomeM2M> home = Robolectric.buildActivity(HomeM2M.class).setup();
		assertSignedIn(home.get(), false);
		home.get().findViewById(R.id.home_sign_up).performClick();
		// The home click only records a start; signUp builds SignUp from that recorded intent.
		String name = signUp(shadowOf(home.get()).getNextStartedActivity());
		// The home screen is paused and resumed so it shows the signed-in state that the next
		// assert checks.
		home.pause().resume();

		assertSignedIn(home.get(), true);
		// The device id handed out at sign-up is 32 lowercase hex characters.
		assertTrue(QikPrefferences.getDeviceId().matches("[0-9a-f]{32}"));
		assertEquals(name, QikPrefferences.getLastUser());
		// Signing up also starts NetworkService through the application context.
		assertEquals(NetworkService.class.getName(),
				shadowOf(QikApp.appContext).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void signOffClearsTheAccountAndSignInWorksAgain() throws Exception {
		// DeviceProfile listens to the preferences from the app's start; here that start is this test's.
		Field inited = DeviceProfile.class.getDeclaredField("inited");
		inited.setAccessible(true);
		// The static flag is cleared before init is called by reflection, so this test's start
		// counts as the app's start.
		inited.setBoolean(null, false);
		Method init = DeviceProfile.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(null);
		HomeM2M home = Robolectric.buildActivity(HomeM2M.class).setup().get();
		String name = signUp(new Intent(home, SignUp.class));
		String firstDevice = QikPrefferences.getDeviceId();
		NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with id 2 on the "calls" channel is posted so the sign-off can be shown
		// to clear all notifications.
		notifications.notify(2, new Notification.Builder(home, "calls").setSmallIcon(R.drawable.icon).build());

		shadowOf(home).clickMenuItem(HomeM2M.SIGN_OFF);
		// Confirms the sign-off question; click also idles the main looper so the button's work
		// runs.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Activity signOff = Robolectric.buildActivity(SignOff.class, next(home, SignOff.class)).setup().get();
		// SignOff finishes on its own once its server work is done.
		await(signOff::isFinishing);
		assertNull(QikPrefferences.getDeviceId());
		assertNull(QikPrefferences.getUsername());
		assertEquals(0, shadowOf(notifications).size());
		Intent back = next(signOff, HomeM2M.class);
		// SignOff returns to the home screen with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		HomeM2M signedOut = Robolectric.buildActivity(HomeM2M.class, back).setup().get();
		assertSignedIn(signedOut, false);

		signedOut.findViewById(R.id.home_sign_in).performClick();
		SignIn signIn = Robolectric.buildActivity(SignIn.class, next(signedOut, SignIn.class)).setup().get();
		((TextView) signIn.findViewById(R.id.username)).setText(name);
		((TextView) signIn.findViewById(R.id.password)).setText("secret");
		signIn.findViewById(R.id.sign_in_button).performClick();
		// A successful sign-in from the plain sign-in screen ends with RESULT_SIGNED_IN.
		assertEquals(SigningIn.RESULT_SIGNED_IN, signingIn(signIn));
		assertTrue(signIn.isFinishing());
		assertEquals(SigningIn.RESULT_SIGNED_IN, shadowOf(signIn).getResultCode());
		// Signing in again yields a different device id from the one the sign-up produced.
		assertNotEquals(firstDevice, QikPrefferences.getDeviceId());
	}

	@Test
	public void refusedOrCancelledSignInsFail() throws Exception {
		SignIn empty = Robolectric.buildActivity(SignIn.class).setup().get();
		// With empty fields the check is local: a dialog names the bad field and no SigningIn is
		// started.
		empty.findViewById(R.id.sign_in_button).performClick();
		assertEquals("The User name field is not valid.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(empty).getNextStartedActivityForResult());

		// a wrong password from the harness extras: refused with the server's reason, and tried once only
		String name = signUp(new Intent(QikApp.appContext, SignUp.class));
		// Drops the stored user data so the sign-in below starts signed out, while the account
		// stays on the stub server.
		QikUtil.dropUserData();
		Intent harness = new Intent(QikApp.appContext, SignIn.class).putExtra("username", name).putExtra("password", "wrong");
		// The harness extras make SignIn start SigningIn by itself at setup, with no click.
		ActivityController<SignIn> signIn = Robolectric.buildActivity(SignIn.class, harness).setup();
		// A refusal ends SigningIn with RESULT_CANCELED; signingIn has already closed the message
		// and stored its text.
		assertEquals(Activity.RESULT_CANCELED, signingIn(signIn.get()));
		assertEquals("Wrong user name or password", refusal);
		assertFalse(signIn.get().isFinishing());
		assertNull(QikPrefferences.getDeviceId());
		signIn.pause().resume();
		// The pause gives a second sign-in attempt time to be started, so the peek below would see
		// it.
		Thread.sleep(300);
		assertNull(shadowOf(signIn.get()).peekNextStartedActivityForResult());

		// SigningIn built without an intent can still be cancelled, finishing with
		// RESULT_CANCELED.
		SigningIn cancelled = Robolectric.buildActivity(SigningIn.class).setup().get();
		cancelled.findViewById(R.id.cancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void addingTheAccountFromTheSystemOpensSignInAndMakesOneAccount() throws Exception {
		// Without this permission the AccountManager calls below would be refused under
		// Robolectric.
		shadowOf(QikApp.appContext).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		String name = signUp(new Intent(QikApp.appContext, SignUp.class));
		QikUtil.dropUserData();
		// Binding the authenticator service with the authenticator action gives the same binder
		// the system's AccountManager would talk to.
		IBinder binder = Robolectric.buildService(AccountAuthenticatorService.class).create().get()
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
		Bundle[] answers = new Bundle[2];
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle result) {
				// The first result goes to answers[0] and any later one to answers[1]: first the
				// intent to open sign-in, then the added account.
				answers[answers[0] == null ? 0 : 1] = result;
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}
		};
		// Asks the authenticator to add an account, with no token type, no features and empty
		// options, as the system does.
		IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, QikUtil.getAccountType(), null, null, new Bundle());
		Intent intent = answers[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(SignIn.class.getName(), intent.getComponent().getClassName());

		SignIn signIn = Robolectric.buildActivity(SignIn.class, intent).setup().get();
		((TextView) signIn.findViewById(R.id.username)).setText(name);
		((TextView) signIn.findViewById(R.id.password)).setText("secret");
		signIn.findViewById(R.id.sign_in_button).performClick();
		// A sign-in started for the system's add-account request ends with RESULT_AUTHENTICATION,
		// not RESULT_SIGNED_IN.
		assertEquals(GlobalConst.RESULT_AUTHENTICATION, signingIn(signIn));
		assertTrue(signIn.isFinishing());
		Account[] accounts = AccountManager.get(signIn).getAccountsByType(QikUtil.getAccountType());
		// Exactly one account of the app's type exists after this flow, named after the user.
		assertEquals(1, accounts.length);
		assertEquals(name, accounts[0].name);
		// The second answer to the system's response names the added account and its type.
		assertEquals(name, answers[1].getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(QikUtil.getAccountType(), answers[1].getString(AccountManager.KEY_ACCOUNT_TYPE));
	}

	/** Fills in and sends SignUp, started by the intent; returns the new user name. */
	private String signUp(Intent intent) throws Exception {
		SignUp signUp = Robolectric.buildActivity(SignUp.class, intent).setup().get();
		// nanoTime makes each name new, so repeated sign-ups on the shared stub server do not
		// collide.
		String name = "u" + System.nanoTime();
		((TextView) signUp.findViewById(R.id.email)).setText(name + "@example.com");
		((TextView) signUp.findViewById(R.id.username)).setText(name);
		((TextView) signUp.findViewById(R.id.password)).setText("secret");
		signUp.findViewById(R.id.sign_up_button).performClick();
		assertEquals(SigningIn.RESULT_SIGNED_IN, signingIn(signUp));
		assertTrue(signUp.isFinishing());
		return name;
	}

	/**
	 * Runs the SigningIn that the activity started for a result until it finishes, closing a refusal's message,
	 * and hands its result back.
	 */
	private int signingIn(Activity from) throws Exception {
		// every start is also listed for a result, so the screen that started this one may still be last
		await(() -> shadowOf(from).peekNextStartedActivityForResult() != null && SigningIn.class.getName()
				.equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		// Taking the start removes it from the list, so a later wait sees only newer starts.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// The latest dialog before the screen runs is kept, so a refusal's new message dialog can
		// be told apart from older ones.
		Dialog before = ShadowDialog.getLatestDialog();
		SigningIn screen = Robolectric.buildActivity(SigningIn.class, intent).setup().get();
		// SigningIn either finishes on success or shows a message when refused.
		await(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() != before);
		if (!screen.isFinishing()) {
			AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
			refusal = shadowOf(message).getMessage().toString();
			// Closing the message with its positive button finishes the screen, so its result code
			// is set.
			click(message, AlertDialog.BUTTON_POSITIVE);
		}
		int result = shadowOf(screen).getResultCode();
		// Delivers the result to the starting screen with no data, as the system would after the
		// finish.
		shadowOf(from).receiveResult(intent, result, null);
		return result;
	}

	private static Intent next(Activity from, Class<? extends Activity> expected) {
		// Takes the next recorded start and fails unless it is for the expected activity class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the caller looks at the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertSignedIn(HomeM2M home, boolean signedIn) {
		// The signed-in areas and the signed-out view swap visibility, so both are checked each
		// time.
		assertEquals(signedIn ? View.VISIBLE : View.GONE, home.findViewById(R.id.home_areas).getVisibility());
		assertEquals(signedIn ? View.GONE : View.VISIBLE, home.findViewById(R.id.home_signed_out).getVisibility());
	}

	/** Runs the main looper until the condition holds; the server's answers come on other threads. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// After 20 seconds without the condition the assert fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
