/*
 * Checks the gallery's listing, the refusal of shares without a set-up network or connection, an
 * e-mail share that the recipient plays through VodActivity, and VodActivity's report of an
 * unknown stream. The public static helpers are shared with other tests: they start the stub
 * server, put videos in a stub media store, start and stop NetworkService, poll with await, and
 * call the stub server's HTTP API directly. httpPort and service are static state: useStubServer
 * sets the port, startNetworkService sets the service and stopNetworkService clears it only after
 * its sender thread ends. tearDown stops the service and drops the database after every test, so
 * no test sees another's rows.
 */
package com.obnetra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.dao.Sharing;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.vod.VodActivity;
import com.obnetra.android.ui.RealTabs;
import com.obnetra.android.ui.fileinfo.StreamDetails;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StaticPreferences;
import com.obnetra.stub.StubServer;
import com.obnetra.stub.android.MediaStoreProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The RealTabs classes are used as shadows for the tab screens that GalleryTab shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Local.class })
public class GalleryTest {
	private static int httpPort;
	// The service from startNetworkService; null when none is running.
	private static ServiceController<NetworkService> service;

	@Before
	public void setUp() throws Exception {
		// MediaStore inserts and queries under the "media" authority go to the stub provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The app's media code sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		httpPort = useStubServer();
	}

	/** Starts the stub server, or takes the one running in this JVM, and points the app at it. */
	public static int useStubServer() throws Exception {
		int port;
		// Opening a server socket on port 0 and closing it again finds a free port for the stub
		// server to take.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The port that start reports is used, which is a running server's port when one is
		// already up.
		httpPort = StubServer.start(port).http.port();
		// From here the app sends its requests to localhost on the stub server's port.
		new StaticPreferences(QikApp.context()).setServerAddress("localhost:" + httpPort);
		return httpPort;
	}

	@After
	public void tearDown() throws Exception {
		stopNetworkService();
		// Dropping the database keeps each test's streams and sharings from reaching the next.
		DB.getInstance().dropDatabase();
	}

	/** Test classes with other shadows run in another sandbox, which starts its own stub server. */
	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** Puts a video file in the media store, as the camera does; the app lists its own recordings. */
	public static File addVideo(String name, byte[] video, long modified) throws Exception {
		// Videos go under "qikvideo" in the app's files directory.
		File dir = new File(QikApp.context().getFilesDir(), "qikvideo");
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(video);
		}
		// The modification time sets the gallery's order, newest first.
		file.setLastModified(modified);
		ContentValues values = new ContentValues();
		// Only the file path is stored in the media entry.
		values.put(MediaStore.Video.Media.DATA, file.getPath());
		QikApp.context().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	public static byte[] video(int seed) {
		// 40000 pseudo-random bytes from the seed; equal seeds give equal bytes, so a downloaded
		// copy can be compared with the original.
		byte[] video = new byte[40000];
		new Random(seed).nextBytes(video);
		return video;
	}

	/** Starts the network service, online or not, and lets the screens bind to it. */
	public static NetworkService startNetworkService(boolean online) {
		// The "online" flag is written to the app's preference file before the service is created.
		QikApp.context().getSharedPreferences(QikApp.context().getString(R.string.file_preferences), 0).edit()
				.putBoolean("online", online).commit();
		service = Robolectric.buildService(NetworkService.class).create();
		// Any bindService for NetworkService gets this instance's binder, so screens bind to the
		// test's service.
		shadowOf(QikApp.appContext).setComponentNameAndServiceForBindService(
				new ComponentName(QikApp.context(), NetworkService.class), service.get().onBind(null));
		return service.get();
	}

	/** Lets the network service connect, once the screens that listen to it are up. */
	public static void goOnline() {
		QikApp.context().getSharedPreferences(QikApp.context().getString(R.string.file_preferences), 0).edit()
				.putBoolean("online", true).commit();
		service.get().switchOnline();
	}

	public static void stopNetworkService() throws Exception {
		if (service != null) {
			// The service is kept in a local because the field is cleared before the wait.
			NetworkService stopped = service.get();
			service.destroy();
			service = null;
			// Waits for the sender thread to end so it cannot run on into the next test.
			await("sender ended", () -> !stopped.isSenderThreadRunning());
		}
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// After 30 seconds the assert fails with a message naming what was awaited.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Creates an account on the stub server, as the sign-up screen does, and returns its device id. */
	public static String signUp(String name) throws Exception {
		// Posts the same JSON body the sign-up screen sends to the users API.
		String reply = http("POST", "/api2/users", null, "{\"username\":\"" + name + "\",\"password\":\"pw\",\"email\":\"" + name
				+ "@example.com\"}");
		// Pulls the hex device_id out of the reply; if there is none, the whole reply comes back
		// unchanged.
		return reply.replaceAll(".*\"device_id\"\\s*:\\s*\"([0-9a-f]+)\".*", "$1");
	}

	public static String http(String method, String path, String deviceId, String body) throws Exception {
		// Returns the status code, a space and the body, reading the error stream for codes of 400
		// and up.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
		c.setRequestMethod(method);
		if (deviceId != null) {
			// Requests made on behalf of a device carry its id in the X-Qik-Device-Id header.
			c.setRequestProperty("X-Qik-Device-Id", deviceId);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode() + " " + new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
				StandardCharsets.UTF_8);
	}

	@Test
	public void galleryListsTheMediaStoresVideosAndATapOpensTheDetails() throws Exception {
		// Newest first.
		File older = addVideo("older.mp4", video(1), 1300000000000L);
		// The two files differ by 100000 ms, so newer.mp4 must be at position 0.
		addVideo("newer.mp4", video(2), 1300000100000L);
		startNetworkService(false);

		GalleryTab tab = Robolectric.buildActivity(GalleryTab.class).setup().get();
		// GalleryTab hosts the gallery as its current activity.
		QikGallery gallery = (QikGallery) tab.getCurrentActivity();
		ListView list = gallery.getListView();
		assertEquals(2, list.getAdapter().getCount());
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
		assertEquals("newer.mp4", title.getText().toString());

		// Position 1 is the older file, whose path must reach StreamDetails.
		list.performItemClick(null, 1, 1);
		Intent details = shadowOf((Activity) tab).getNextStartedActivity();
		assertEquals(StreamDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(older.getPath(), details.getStringExtra(StreamDetails.STREAM_FILENAME));
	}

	@Test
	public void shareIsRefusedWithoutAConnectionOrANetworkSetUp() throws Exception {
		addVideo("clip.mp4", video(3), 1300000000000L);
		startNetworkService(false);
		GalleryTab tab = Robolectric.buildActivity(GalleryTab.class).setup().get();
		ListView list = ((QikGallery) tab.getCurrentActivity()).getListView();

		// Long press, "Share", "Facebook": Facebook is not set up.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Choosing a network that is not set up shows the not-set-up message.
		assertEquals(tab.getString(R.string.srv_not_have_set_up), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		// Without a connection nothing is shared, not even by e-mail.
		shadowOf((ConnectivityManager) tab.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals(tab.getString(R.string.no_network_error_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Neither refusal starts an activity or leaves a pending sharing.
		assertEquals(null, shadowOf((Activity) tab).getNextStartedActivity());
		assertEquals(null, DB.getInstance().getPendingSharings());
	}

	@Test
	public void videoSharedByEmailPlaysFromTheRecipientsFeedThroughVod() throws Exception {
		// The sender uploads a video and shares it by e-mail with another user.
		QikPrefferences.setDeviceId(signUp("sender" + System.nanoTime()));
		String recipient = "recipient" + System.nanoTime();
		String recipientDevice = signUp(recipient);
		byte[] video = video(4);
		File file = addVideo("shared.mp4", video, 1300000000000L);
		startNetworkService(true);
		// The gallery's entry for the file; its upload state is read again below.
		StreamMetadataImpl meta = StreamMetadataDao.getEntryByFilename(file.getPath());
		NetworkService.sendUpdateCapabilitiesIntent(true);
		// The capabilities intent is recorded as a started service, so it is handed to
		// onStartCommand by hand.
		service.get().onStartCommand(shadowOf(QikApp.appContext).getNextStartedService(), 0, 1);
		// The capabilities reply is what gives the user uploads left, which the share needs.
		await("capabilities", () -> QikUtil.getUploadsLeft() > 0);
		Sharing.shareViaEmail(meta, recipient + "@example.com", recipient);
		await("uploaded", () -> StreamMetadataDao.getEntryByFilename(file.getPath()).getUploadState() == UploadState.UPLOADED);
		// The server's uuid for the uploaded stream, used to find it in the recipient's feed.
		String uuid = DB.getInstance().getStream(meta.getStreamId()).streamUuid;
		await("shared", () -> {
			try {
				// The recipient's feed page on the stub server lists the shared stream once
				// sharing is done.
				return http("GET", "/embedded/", recipientDevice, null).contains("streams/" + uuid);
			} catch (Exception e) {
				return false;
			}
		});
		// The service is stopped before switching to the recipient's device id.
		stopNetworkService();

		// The recipient opens the gallery on its feed, as the upload notification does, and a
		// video there opens VodActivity.
		QikPrefferences.setDeviceId(recipientDevice);
		// The showTab extra opens the gallery on its Feed tab.
		GalleryTab tab = Robolectric.buildActivity(GalleryTab.class, new Intent().putExtra("showTab", "Feed")).setup().get();
		WebView page = (WebView) tab.getCurrentActivity().findViewById(R.id.webview);
		assertEquals(Hosts.feedUrl(), shadowOf(page).getLastLoadedUrl());
		// The feed is loaded with the recipient's device id in the request header.
		assertEquals(recipientDevice, shadowOf(page).getLastAdditionalHttpHeaders().get("X-Qik-Device-Id"));
		// A stream link in the feed is taken over by the app, not loaded in the WebView; it starts
		// VodActivity.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Hosts.feedUrl() + "streams/" + uuid));
		Intent vod = shadowOf((Activity) tab).getNextStartedActivity();
		assertEquals(VodActivity.SOURCE_GALLERY_FEED, vod.getStringExtra(VodActivity.SOURCE_NAME_KEY));

		// VodActivity waits for the transcoding, then plays the video from the server.
		VodActivity player = Robolectric.buildActivity(VodActivity.class, vod).setup().get();
		TextView status = (TextView) player.findViewById(R.id.status);
		// Status text starting with "Preparing" shows that VodActivity is waiting for the
		// transcoding.
		await("transcoding", () -> status.getText().toString().startsWith("Preparing"));
		// VodActivity finishes once it hands playback to a viewer.
		await("playback", player::isFinishing);
		Intent play = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		URL url = new URL(play.getDataString());
		// The played URL serves exactly the uploaded bytes.
		assertArrayEquals(video, url.openStream().readAllBytes());
		await("played", () -> {
			try {
				// Playing counts as a view on the recipient's feed page.
				return http("GET", "/embedded/", recipientDevice, null).contains("1 views");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void vodReportsAStreamTheServerDoesNotHave() throws Exception {
		QikPrefferences.setDeviceId(signUp("viewer" + System.nanoTime()));
		// A well-formed stream uuid that the stub server has no stream for.
		Intent intent = new Intent(QikApp.context(), VodActivity.class).putExtra(VodActivity.STREAM_UUID_KEY, "0123456789abcdef0123456789abcdef");
		VodActivity player = Robolectric.buildActivity(VodActivity.class, intent).setup().get();
		TextView status = (TextView) player.findViewById(R.id.status);
		// The status shows the 404 message and the alert view is shown.
		await("error", () -> player.getString(R.string.vod_err_404).equals(status.getText().toString()));
		assertEquals(View.VISIBLE, player.findViewById(R.id.alert).getVisibility());
	}
}
