/*
 * Tests NetworkService and its helpers against the stub server, with the database dropped after
 * each test. The service is built with Robolectric, and its events are collected by a listener
 * added to the static event dispatcher. The await helper polls for effects that happen on the
 * service's own threads. The tests cover going online and offline, a refused session start, an
 * account-linking intent held until the service is online, delivery reports that finish or resend
 * a stream, and a whole file upload that ends in a notification. The online preference is written
 * before each switchOnline or switchOffline call, in step with the state asked for.
 */
package com.obnetra.android.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.DBTest;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.NetworkEventDispatcher.NetworkEvents;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
	/**
	 * Two fixed stream UUIDs for the delivery report test; UUID also serves as a device id the
	 * server does not know.
	 */
	private static final String UUID = "0123456789abcdef0123456789abcdef";
	private static final String OTHER_UUID = "fedcba9876543210fedcba9876543210";
	private static int httpPort;

	private DB db;
	private SharedPreferences prefs;
	private ServiceController<NetworkService> controller;
	/**
	 * Copy-on-write, because the service adds events from its own threads while the test thread
	 * iterates over them in heard.
	 */
	private final List<NetworkEvent> events = new CopyOnWriteArrayList<NetworkEvent>();
	private final NetworkEventListener listener = new NetworkEventListener() {
		public void onEvent(NetworkEvent event) {
			events.add(event);
		}

		public void onError(String errorMessage) {
		}

		public boolean isActive() {
			return false;
		}
	};

	@Before
	public void setUp() throws Exception {
		// Clears the database monitor's updates for these codes before each test.
		for (int code : new int[] { 1, 2, 3, 4, 6 }) {
			DB.dbMonitor.popUpdate(code);
		}
		db = DB.getInstance();
		// useStubServer returns the stub's HTTP port.
		httpPort = GalleryTest.useStubServer();
		// The preferences file the service reads, so the test can set online and read back the
		// answers the service stores.
		prefs = QikApp.context().getSharedPreferences(QikApp.context().getString(R.string.file_preferences), 0);
	}

	@After
	public void tearDown() throws Exception {
		// The service is taken before destroy, and the test then waits for its sender thread to
		// stop before dropping the database.
		if (controller != null) {
			NetworkService service = controller.get();
			controller.destroy();
			await("sender ended", () -> !service.isSenderThreadRunning());
		}
		db.dropDatabase();
	}

	/**
	 * Polls every 50 ms and fails with the label after 30 seconds.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Creates an account on the stub server, as the sign-up screen does, and signs this device in. */
	private static String signUp() throws Exception {
		String name = "u" + System.nanoTime();
		QikPrefferences.setDeviceId(GalleryTest.signUp(name));
		return name;
	}

	/**
	 * Creates the service and only then adds the listener to the static dispatcher; the controller
	 * is kept for tearDown.
	 */
	private NetworkService start() {
		controller = Robolectric.buildService(NetworkService.class);
		NetworkService service = controller.create().get();
		NetworkService.getEventDispatcher().addListener(listener);
		return service;
	}

	/**
	 * True if any event collected so far has the given type.
	 */
	private boolean heard(NetworkEvents type) {
		for (NetworkEvent event : events) {
			if (event.type() == type) {
				return true;
			}
		}
		return false;
	}

	/** An uploading stream whose packets have all been sent. */
	private int sentStream(String uuid) {
		// Creates an uploading stream with refIds 0, 1 and 2 of 100 bytes each, then marks it
		// available under the UUID and requested, so a delivery report can find it by that UUID.
		int id = db.onUploadStart(1, "/sdcard/" + uuid + ".mp4", 2);
		for (int ref = 0; ref < 3; ref++) {
			AVPacket p = new AVPacket();
			p.streamId = id;
			p.refId = ref;
			p.size = 100;
			db.addAVPacket(p, true);
		}
		db.setStreamAvailable(id, uuid);
		db.setStreamRequested(id, true);
		return id;
	}

	@Test
	public void sessionStartGoesOnlineAndRefusalOrSwitchingOffGoesOffline() throws Exception {
		String name = signUp();
		NetworkService service = start();
		// Being online and having a running sender thread are awaited separately, since each is
		// set by the service's own threads.
		await("online", service::isConnected);
		await("sender", service::isSenderThreadRunning);
		// The first requests of the session are answered into the preferences.
		await("user info", () -> prefs.getString("user_profile_url", "").endsWith("/m/u/" + name));
		// Any default other than -1 works here: the wait ends only once the answer has stored -1
		// under this key.
		await("networks", () -> prefs.getInt("twitter", 9) == -1);

		// The online preference is cleared first, then the switch is called.
		prefs.edit().putBoolean("online", false).commit();
		service.switchOffline();
		await("offline", () -> !service.isConnected() && !service.isSenderThreadRunning());

		// The server does not know this device id: it refuses the session start.
		QikPrefferences.setDeviceId(UUID);
		prefs.edit().putBoolean("online", true).commit();
		service.switchOnline();
		await("refusal", () -> heard(NetworkEvents.AUTH_FAILED));
		// After the refusal no device id remains, so null is read back.
		assertEquals(null, QikUtil.getDeviceId());
		assertFalse(service.isConnected());
	}

	@Test
	public void twitterAccountIntentArrivingOfflineRunsOnceOnline() throws Exception {
		signUp();
		// The stub accepts this login and password, so linking succeeds once the request reaches
		// it.
		StubServer.get().state.addTwitterAccount("me", "pw");
		prefs.edit().putBoolean("online", false).commit();
		NetworkService service = start();
		// The intent arrives while offline, and the service stays unconnected, so the request has
		// to wait.
		service.onStartCommand(new Intent().putExtra("network", "twitter").putExtra("login", "me").putExtra("password", "pw"), 0, 1);
		assertFalse(service.isConnected());

		prefs.edit().putBoolean("online", true).commit();
		service.switchOnline();
		// Switching online lets the held request run, and each login event it sends must report
		// success.
		await("account linked", () -> heard(NetworkEvents.TWITTER_LOGIN));
		for (NetworkEvent event : events) {
			if (event instanceof NetworkEvent.TwitterLogin) {
				assertTrue(((NetworkEvent.TwitterLogin) event).success);
			}
		}
		// Once the account is linked, the stored value for the network becomes 0.
		await("networks", () -> prefs.getInt("twitter", -1) == 0);
	}

	@Test
	public void deliveryReportsFinishOrResendAStream() throws Exception {
		// The reports get their own dispatcher carrying the test's listener, so this part runs
		// without a service.
		NetworkEventDispatcher dispatcher = new NetworkEventDispatcher(null);
		dispatcher.addListener(listener);
		DeliveryReports reports = new DeliveryReports(new SignallingClient(), null, db, dispatcher);
		int finished = sentStream(UUID);
		int partial = sentStream(OTHER_UUID);

		// No request was recorded for these streams (as after a reconnect); the reports still count.
		reports.onDeliveryReport(UUID, 0, new byte[0]);
		assertEquals(0, db.getAVPacketsCount(finished));
		assertTrue(heard(NetworkEvents.UPLOAD_FINISHED));
		// Only the partial stream is left to upload.
		assertEquals(1, db.getStreamsToUpload().length);

		// The server holds refId 0 only: 1 and 2 are sent again.
		reports.onDeliveryReport(OTHER_UUID, 1, ParsedRLE.fromIntArray(new int[] { 0 }).toBytes());
		// unsentRefIds lists the packets marked to be sent again.
		assertArrayEquals(new int[] { 1, 2 }, DBTest.unsentRefIds(db, partial));

		// A report on a stream this device does not have changes nothing.
		reports.onDeliveryReport("00000000000000000000000000000001", 0, new byte[0]);
		// The partial stream is still first in the upload list, so the unknown UUID changed
		// nothing.
		assertEquals(partial, db.getStreamsToUpload()[0].streamId);

		// A server that does not know the asset gets all of it again.
		prefs.edit().putBoolean("online", false).commit();
		// With online off, start() stays unconnected, and only onNetworkErrorAssetDoesNotExist
		// acts on the stream.
		start().onNetworkErrorAssetDoesNotExist(partial);
		// Every refId, 0 to 2, is marked unsent again.
		assertArrayEquals(new int[] { 0, 1, 2 }, DBTest.unsentRefIds(db, partial));
	}

	@Test
	public void queuedFileArrivesWholeAtTheServerAndEndsUploaded() throws Exception {
		signUp();
		// Seeded random bytes give fixed content that can be checked byte for byte at the server.
		byte[] video = new byte[70000];
		new Random(7).nextBytes(video);
		File file = new File(QikApp.context().getFilesDir(), "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(video);
		}
		// External storage is set as mounted before the service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetworkService service = start();

		// The upload gate reads the capabilities the service fetches on request.
		final boolean[] capabilities = new boolean[1];
		// Sets a flag when the capabilities broadcast arrives.
		QikApp.context().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				capabilities[0] = true;
			}
		}, NetworkService.CAPS_RECEIVED_FILTER, Context.RECEIVER_NOT_EXPORTED);
		// The call only starts the service by intent, so the test takes that intent from the
		// shadow context and passes it to onStartCommand itself.
		NetworkService.sendUpdateCapabilitiesIntent(true);
		service.onStartCommand(shadowOf(QikApp.appContext).getNextStartedService(), 0, 1);
		await("capabilities", () -> {
			// The main looper is idled on each poll so the broadcast gets delivered.
			shadowOf(Looper.getMainLooper()).idle();
			return capabilities[0];
		});

		StreamMetadataImpl meta = StreamMetadataDao.getEntryByFilename(file.getPath());
		// The stream must be accepted for upload, with the capabilities fetched above already
		// stored.
		assertTrue(StreamMetadataDao.tryUploadStream(meta));
		await("uploaded", () -> StreamMetadataDao.getEntryByFilename(file.getPath()).getUploadState() == UploadState.UPLOADED);
		String uuid = db.getStream(meta.getStreamId()).streamUuid;
		// The stub's file for the stream's UUID must hold exactly the bytes written.
		assertArrayEquals(video, Files.readAllBytes(StubServer.get().state.stream(uuid).file.toPath()));

		// No screen listens, so a notification tells of the finished upload and opens the feed.
		NotificationManager manager = (NotificationManager) QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		await("notification", () -> shadowOf(manager).getNotification(R.string.qtn_upload_finished_ticker) != null);
		Notification notification = shadowOf(manager).getNotification(R.string.qtn_upload_finished_ticker);
		// The notification's content intent carries showTab set to Feed.
		assertEquals("Feed", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("showTab"));
	}
}
