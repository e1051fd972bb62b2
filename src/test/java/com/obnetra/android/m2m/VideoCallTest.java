/*
 * Robolectric tests that drive the call screens against the stub server, with a peer scripted over
 * HTTP. setUp signs up a fresh account, stored as the device id, username and password, and a
 * peer, using nanoTime-suffixed names, and empties the call log. The peer posts commands to
 * /peer/calls/<command>, and a GET returns the JSON of its latest call. Each opened activity is
 * recorded newest first so that closeAll can destroy it, and tearDown waits until
 * QikEngine.CONN_STATE is offline again. await idles the main looper until a condition holds or 20
 * s pass, and next drains started-activity intents until one of the wanted class appears.
 */
package com.obnetra.android.m2m;

import static com.obnetra.android.GalleryTest.signUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.CallLogProvider;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.m2m.activity.IncomingCallScreen;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.Main;
import com.obnetra.android.m2m.activity.OutCallScreen;
import com.obnetra.android.m2m.activity.UserNotAvailableActivity;
import com.obnetra.android.m2m.activity.VideoChatSummary;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.ui.RealTabs;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.qikky.QikEngine;
import com.obnetra.stub.StubServer;
import com.obnetra.stub.android.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Video calls through the screens, the session, the engine stand-in and the stub call service,
 * with a peer driven over the stub server's HTTP commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Local.class })
public class VideoCallTest {
	// Port returned by GalleryTest.useStubServer. peer uses it to build the /peer/calls URLs.
	private static int httpPort;
	// Controllers of the activities this test opened. open inserts each at index 0, so iterating
	// closes the newest first.
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
	private String me;
	private String peer;
	private String peerDevice;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		httpPort = GalleryTest.useStubServer();
		// The nanoTime suffix keeps account names unique across tests that share the stub server.
		me = "me" + System.nanoTime();
		// signUp returns the device id of the new account.
		QikPrefferences.setDeviceId(signUp(me));
		QikPrefferences.setUsername(me);
		QikPrefferences.setPassword("pw");
		peer = "peer" + System.nanoTime();
		peerDevice = signUp(peer);
		// An empty log lets assertCallLog require exactly one entry for the call made in this
		// test.
		CallLogProvider.getInstance().clean();
	}

	@After
	public void tearDown() {
		closeAll();
		// The next test starts only after the engine has gone back to offline.
		await("engine released", () -> QikEngine.CONN_STATE == QikEngine.STATE_OFFLINE);
	}

	/** Closes the screens opened, newest first. */
	private void closeAll() {
		for (ActivityController<? extends Activity> c : opened) {
			// Runs pause, stop and destroy, the reverse of the lifecycle steps in open.
			c.pause().stop().destroy();
		}
		opened.clear();
	}

	@Test
	public void callAcceptedByThePeerGoesOnUntilHangUpThenShowsItsDurationAndIsLogged() throws Exception {
		// The peer has to register before it can be called. call then waits until the call rings
		// at the peer.
		peer("register", null);
		call(peer);
		peer("accept", null);
		Intent inCall = next(Main.class);
		// On the calling side, Main starts with ProducerMode true. The receiving side in a later
		// test gets false.
		assertTrue(inCall.getBooleanExtra("ProducerMode", false));
		Main main = open(Main.class, inCall);
		await("call active", () -> peer(null, null).contains("\"active\""));

		main.findViewById(R.id.btn_end_call).performClick();
		Intent summary = next(VideoChatSummary.class);
		// The duration is in mm:ss form and must be under ten seconds. The assertion message shows
		// the actual value.
		assertTrue(summary.getStringExtra("sessionTime"), summary.getStringExtra("sessionTime").matches("00:0\\d"));
		assertTrue(main.isFinishing());
		await("call ended at the peer", () -> peer(null, null).contains("\"ended\""));
		// Logged with type 0 here, where this side placed the call.
		assertCallLog(0, peer);
		// Once closed, the call screens leave no network listener with the engine.
		closeAll();
		Field listeners = QikEngine.class.getDeclaredField("netListeners");
		listeners.setAccessible(true);
		// The netListeners map of the engine is read by reflection and must be empty.
		assertTrue(((Map<?, ?>) listeners.get(QikEngine.getInstance())).isEmpty());
	}

	@Test
	public void refusedUnknownAndOfflineCalleesEachEndTheCallWithTheirReason() throws Exception {
		peer("register", null);
		call(peer);
		// Refusing with reason 3 leads to the busy text and the "rejected" entry point.
		peer("refuse", "{\"reason\":3}");
		Intent refused = next(UserNotAvailableActivity.class);
		String busy = QikApp.context().getString(R.string.user_na_busy);
		assertEquals(busy, refused.getStringExtra("out_text"));
		assertEquals("vm.from_vc.rejected", refused.getStringExtra("entry_point"));
		Activity notAvailable = open(UserNotAvailableActivity.class, refused);
		String text = ((TextView) notAvailable.findViewById(R.id.textout)).getText().toString();
		// The screen adds the upgrade line after the busy text, separated by a newline.
		assertEquals(busy + "\n" + QikApp.context().getString(R.string.user_na_upgrade), text);
		assertCallLog(0, peer);
		closeAll();

		// An unknown name brings up an alert. Dismissing it ends the screen with
		// CONVERSATION_CREATION_FAILED.
		OutCallScreen unknown = call("nobody" + System.nanoTime());
		await("invalid user name", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(QikApp.context().getString(R.string.invalid_user_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling runs the click handling posted to the main looper before the result code is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OutCallScreen.CONVERSATION_CREATION_FAILED, shadowOf(unknown).getResultCode());
		closeAll();

		String offline = "offline" + System.nanoTime();
		// This account signs up but never registers, so the call fails with no out_text.
		signUp(offline);
		call(offline);
		Intent notReached = next(UserNotAvailableActivity.class);
		assertEquals(null, notReached.getStringExtra("out_text"));
	}

	@Test
	public void peersCallRingsAcceptOpensTheCallAndAnUnansweredOneIsMissed() throws Exception {
		peer("register", null);
		// Creating QikEngineService brings the push channel online. The finally block destroys it
		// even when an assertion fails.
		ServiceController<QikEngineService> push = Robolectric.buildService(QikEngineService.class).create();
		try {
			await("push online", () -> StubServer.get().push.isOnline(StubServer.get().state.account(me)));
			peer("call", "{\"to\":\"" + me + "\"}");
			IncomingCallScreen ringing = open(IncomingCallScreen.class, next(IncomingCallScreen.class));
			assertEquals(peer, ((TextView) ringing.findViewById(R.id.recipient)).getText().toString());
			ringing.findViewById(R.id.btn_accept_call).performClick();
			Intent inCall = next(Main.class);
			// On the answering side, Main starts with ProducerMode false.
			assertTrue(!inCall.getBooleanExtra("ProducerMode", false));
			open(Main.class, inCall);
			await("call active", () -> peer(null, null).contains("\"active\""));
			peer("hangup", null);
			next(VideoChatSummary.class);
			// An answered incoming call is logged with type 1.
			assertCallLog(1, peer);

			CallLogProvider.getInstance().clean();
			peer("call", "{\"to\":\"" + me + "\"}");
			open(IncomingCallScreen.class, next(IncomingCallScreen.class));
			await("engine online", () -> QikEngine.CONN_STATE == QikEngine.STATE_REGISTERED);
			// 30 s of main-looper time pass without an answer. The peer then sees "refused", the
			// log gets type 2, and a missed-call notification carries the peer's name.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			await("caller told", () -> peer(null, null).contains("\"refused\""));
			assertCallLog(2, peer);
			NotificationManager manager = (NotificationManager) QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification missed = shadowOf(manager).getNotification(VideoCallSession.MISSED_CALL_NOTIFICATION);
			assertEquals(peer, missed.extras.getString(Notification.EXTRA_TEXT));

			// The notification opens the call log, which clears it.
			M2MContacts contacts = open(M2MContacts.class, shadowOf(missed.contentIntent).getSavedIntent());
			assertEquals("calllog", contacts.getTabHost().getCurrentTabTag());
			assertEquals(null, shadowOf(manager).getNotification(VideoCallSession.MISSED_CALL_NOTIFICATION));
		} finally {
			push.destroy();
		}
	}

	@Test
	public void dialpadRefusesCallingOneselfAndAnEmptyName() throws Exception {
		M2MContacts contacts = open(M2MContacts.class, new Intent(QikApp.context(), M2MContacts.class));
		await("engine online", () -> QikEngine.CONN_STATE == QikEngine.STATE_REGISTERED);
		ConnectivityManager network = (ConnectivityManager) QikApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Gives the connectivity service an active, connected Wi-Fi network before dialing.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		contacts.getTabHost().setCurrentTabByTag("dialpad");
		EditText number = (EditText) contacts.findViewById(R.id.dialpad_callText);

		// Dialing one's own name shows the call_yourself alert instead of starting a call.
		number.setText(me);
		contacts.findViewById(R.id.dialpad_callButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(QikApp.context().getString(R.string.call_yourself), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		number.setText("");
		contacts.findViewById(R.id.dialpad_callButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(QikApp.context().getString(R.string.contacts_no_comunications_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Enter in the field calls once, as the key goes down.
		number.setText(peer);
		// Clears earlier starts so that the checks below see only what the Enter key causes.
		shadowOf(QikApp.appContext).clearNextStartedActivities();
		number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OutCallScreen.class.getName(), shadowOf(QikApp.appContext).getNextStartedActivity().getComponent().getClassName());
		// A second start would mean the key's up event also dialed.
		assertNull(shadowOf(QikApp.appContext).getNextStartedActivity());
	}

	/** Opens the ringing screen that calls the user; a call to the peer is awaited until it rings. */
	private OutCallScreen call(String callee) {
		Intent intent = new Intent(QikApp.context(), OutCallScreen.class).putExtra("display_name", callee).putExtra("qik_id", callee);
		OutCallScreen screen = open(OutCallScreen.class, intent);
		// Only the peer has a call that can be read back, so other callees are not waited on.
		if (peer.equals(callee)) {
			await("ringing at the peer", () -> peer(null, null).contains("\"ringing\""));
		}
		return screen;
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Runs the activity through create, start, resume and visible, then records its controller
		// for closeAll.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().resume().visible();
		opened.add(0, controller);
		return controller.get();
	}

	/** The next activity of the type that was started; others started before it are passed over. */
	private static Intent next(Class<? extends Activity> type) {
		Intent[] found = new Intent[1];
		await("start of " + type.getSimpleName(), () -> {
			Intent i;
			// Each intent taken from the queue is consumed, and those of other classes are
			// dropped. If none matches, await idles the looper and tries again.
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private void assertCallLog(int type, String qikId) {
		// Waits until at least one row exists, then requires exactly one row with the expected
		// call_type and qik_id.
		await("call logged", () -> {
			try (Cursor c = CallLogProvider.getInstance().query(CallLogProvider.CALLLOG_CONTENT_URI, null, null, null, null)) {
				return c.getCount() > 0;
			}
		});
		try (Cursor c = CallLogProvider.getInstance().query(CallLogProvider.CALLLOG_CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(type, c.getInt(c.getColumnIndexOrThrow("call_type")));
			assertEquals(qikId, c.getString(c.getColumnIndexOrThrow("qik_id")));
		}
	}

	/** Runs the main looper until the condition holds. */
	private static void await(String what, BooleanSupplier condition) {
		// The deadline is 20000 ms. Each round first idles the main looper so that posted work
		// runs before the check.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Once the deadline passes, this assertion fails with the name of the awaited
			// condition.
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			try {
				// The 20 ms sleep gives background threads time to progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A peer command (null: the peer's latest call), answered with that call. */
	private String peer(String command, String body) {
		try {
			// With no command, the request goes to /peer/calls itself and reads the peer's latest
			// call.
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/peer/calls" + (command == null ? "" : "/" + command)).openConnection();
			// The device id header tells the stub server which account is the peer.
			c.setRequestProperty("X-Qik-Device-Id", peerDevice);
			if (command != null) {
				// Enabling output makes HttpURLConnection send a POST. The body is empty when none
				// is given.
				c.setDoOutput(true);
				c.getOutputStream().write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
			}
			// Reading the response completes the request. Its body is returned as a UTF-8 string,
			// and any failure becomes an AssertionError.
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
