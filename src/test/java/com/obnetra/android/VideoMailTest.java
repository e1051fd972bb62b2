/*
 * Robolectric tests of video mail against the StubServer. They cover the inbox receiving videos
 * shared by a peer through push, text replies posted as stream comments, and a composed video
 * going through the outbox to the recipient's timeline only after the account gains video mail.
 * Each test signs in a fresh user, while peers sign up through GalleryTest and act through raw
 * HTTP calls. tearDown destroys the engine service if one was built, then stops the network
 * service and drops the database.
 */
package com.obnetra.android;

import static com.obnetra.android.GalleryTest.http;
import static com.obnetra.android.GalleryTest.signUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.Message;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.HTTPService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.vod.VodActivity;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.State;
import com.obnetra.stub.StubServer;
import com.obnetra.stub.android.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoMailTest {
	/**
	 * Set only by the inbox test; null otherwise, which is why tearDown checks it.
	 */
	private ServiceController<QikEngineService> engine;

	@Before
	public void setUp() throws Exception {
		GalleryTest.useStubServer();
	}

	@After
	public void tearDown() throws Exception {
		if (engine != null) {
			engine.destroy();
		}
		GalleryTest.stopNetworkService();
		DB.getInstance().dropDatabase();
	}

	/** Signs the app in as a new user and returns the name. */
	private String signIn() throws Exception {
		// The nanoTime suffix keeps the user unique on the shared server.
		String me = "me" + System.nanoTime();
		QikPrefferences.setDeviceId(signUp(me));
		QikPrefferences.setUsername(me);
		return me;
	}

	/** Another user's device shares a new video with the user; returns the stream's uuid. */
	private String peerShares(String peerDevice, String to, String title) throws Exception {
		// to and title go into the JSON unescaped, so they must contain no quote characters. The
		// regex keeps only the hex value of the "stream" field. For example, a response containing
		// "stream":"ab12" yields ab12, and a response without that field is returned unchanged.
		return http("POST", "/peer/share", peerDevice, "{\"to\":\"" + to + "\",\"title\":\"" + title + "\"}")
				.replaceAll(".*\"stream\"\\s*:\\s*\"([0-9a-f]+)\".*", "$1");
	}

	/** Long-presses a row and picks an item of the context menu the real list shows. */
	private static void contextMenu(ListView list, int position, int item) {
		// Idling first gives the list laid-out children for getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		// position is a child index among the rows now laid out, not an adapter index past them.
		list.showContextMenuForChild(list.getChildAt(position));
		// The context menu appears as an AlertDialog. item is its index: in the inbox, 0 replies
		// and 1 deletes.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void inboxShowsSharedMailMarksItReadPlaysItAndOffersReplyAndDelete() throws Exception {
		String me = signIn();
		String peer = "peer" + System.nanoTime();
		String peerDevice = signUp(peer);
		StubServer stub = StubServer.get();
		State.Account account = stub.state.account(me);
		engine = Robolectric.buildService(QikEngineService.class).create();
		// The engine is built by hand and registered as the binder answer, so the app's bind to
		// QikEngineService reaches this instance.
		shadowOf(QikApp.appContext).setComponentNameAndServiceForBindService(new ComponentName(QikApp.context(), QikEngineService.class),
				engine.get().onBind(null));
		GalleryTest.await("push connection", () -> stub.push.isOnline(account));
		// The service reads pushed commands once its first timeline fetch is done; a ping shows it.
		stub.push.push(account, Map.of("command", "send_ping", "timeout", 0));
		// The ping shows up in stub.push.pings only once the service handles pushed commands.
		GalleryTest.await("first fetch", () -> stub.push.pings.containsKey(account));

		peerShares(peerDevice, me, "First");
		// The inbox keeps one message a second.
		Thread.sleep(1100);
		peerShares(peerDevice, me, "Second");
		// Both shares reach the database through push and are counted as unread before the inbox
		// opens.
		GalleryTest.await("two unread messages", () -> DB.getInstance().getUnreadMessagesCount() == 2);

		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		ListView list = inbox.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Opening the inbox marks every listed message read.
		assertEquals(0, DB.getInstance().getUnreadMessagesCount());
		// Item 0 is the newest message.
		Message newest = (Message) list.getAdapter().getItem(0);
		assertEquals("Second", newest.title);

		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(inbox).getNextStartedActivity();
		assertEquals(VodActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(newest.streamUuid, play.getStringExtra(VodActivity.STREAM_UUID_KEY));
		assertEquals(VodActivity.SOURCE_MAIL_INBOX, play.getStringExtra(VodActivity.SOURCE_NAME_KEY));
		// The player reports the play with the message's sharing link.
		new HTTPService().biVideoPlayed(newest.streamUuid, play.getStringExtra(VodActivity.SHARING_LINK_KEY));
		// The server's stream now holds the sharing link passed in the play intent, which equals
		// the message's link.
		assertEquals(newest.sharingLink, stub.state.stream(newest.streamUuid).property("sharing_link"));

		contextMenu(list, 0, 0);
		Intent reply = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ReplyWithText.class.getName(), reply.getComponent().getClassName());
		// The reply screen receives the stream uuid, the title and the sender's name as extras.
		assertEquals(newest.streamUuid, reply.getStringExtra("uuid"));
		assertEquals("Second", reply.getStringExtra("title"));
		assertEquals(peer, reply.getStringExtra("from"));

		contextMenu(list, 0, 1);
		// Deleting removes the row from both the adapter and the database.
		assertEquals(1, inbox.getListView().getAdapter().getCount());
		assertEquals(1, DB.getInstance().getInboxMessages(0).length);

		// Mail pushed while the inbox is open shows up through INBOX_UPDATE.
		Thread.sleep(1100);
		peerShares(peerDevice, me, "Third");
		GalleryTest.await("third message listed", () -> inbox.getListView().getAdapter().getCount() == 2);
	}

	@Test
	public void replyReachesTheSenderWhileEmptyOrRefusedRepliesDoNot() throws Exception {
		String me = signIn();
		String peerDevice = signUp("peer" + System.nanoTime());
		String uuid = peerShares(peerDevice, me, "Clip");

		ReplyWithText reply = Robolectric.buildActivity(ReplyWithText.class, new Intent(QikApp.context(), ReplyWithText.class)
				.putExtra("uuid", uuid).putExtra("title", "Clip").putExtra("from", "peer")).setup().get();
		Button send = (Button) reply.findViewById(R.id.send_reply);
		send.performClick();
		// An empty reply only shows a toast.
		assertEquals(reply.getString(R.string.reply_empty_field), ShadowToast.getTextOfLatestToast());

		((EditText) reply.findViewById(R.id.text_reply)).setText("Nice one");
		send.performClick();
		// The activity finishes when the reply has been posted.
		GalleryTest.await("reply posted", reply::isFinishing);
		assertEquals(reply.getString(R.string.reply_posted_successfully), ShadowToast.getTextOfLatestToast());
		// The peer reads the stream's comments and finds the reply text.
		assertTrue(http("GET", "/api2/streams/" + uuid + "/comments", peerDevice, null).contains("Nice one"));

		// The server holds no such video: its 404 is an error, not a posted reply.
		ReplyWithText unknown = Robolectric.buildActivity(ReplyWithText.class, new Intent(QikApp.context(), ReplyWithText.class)
				.putExtra("uuid", "0123456789abcdef0123456789abcdef").putExtra("title", "Gone").putExtra("from", "peer")).setup().get();
		((EditText) unknown.findViewById(R.id.text_reply)).setText("Hello?");
		unknown.findViewById(R.id.send_reply).performClick();
		GalleryTest.await("error shown", () -> unknown.getString(R.string.reply_error).equals(ShadowToast.getTextOfLatestToast()));
		// A failed reply leaves the screen open.
		assertFalse(unknown.isFinishing());
	}

	@Test
	public void composedVideoGoesToTheOutboxAndTheRecipientsTimelineOnlyWithVideoMail() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// A media provider and mounted external storage are set up for the video file added below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String me = signIn();
		String peer = "peer" + System.nanoTime();
		String peerDevice = signUp(peer);
		File file = GalleryTest.addVideo("mail.mp4", GalleryTest.video(5), 1300000000000L);

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Compose.composeMessage(caller, 0, null, peer);
		// composeMessage starts Compose from caller, and that intent is replayed to build Compose
		// with peer as the recipient.
		Compose compose = Robolectric.buildActivity(Compose.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		assertEquals(peer, ((EditText) compose.findViewById(R.id.recipient)).getText().toString());

		// Video mail is a premium feature: without it the premium page opens and nothing is sent.
		compose.getListView().performItemClick(null, 0, 0);
		assertEquals(PremiumScreen.class.getName(), shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
		assertNull(DB.getInstance().getOutboxMessages());

		// The account gets video mail (as a payment would) and the app learns it from the server.
		StubServer.get().state.account(me).videoMail = true;
		NetworkService service = GalleryTest.startNetworkService(true);
		// The capabilities request is sent by intent and then handed to the service by hand with
		// start id 1.
		NetworkService.sendUpdateCapabilitiesIntent(true);
		service.onStartCommand(shadowOf(QikApp.appContext).getNextStartedService(), 0, 1);
		// Waits until QikUtil reports that composing video mail is allowed.
		GalleryTest.await("capabilities", QikUtil::isComposingVideoMailAllowed);

		compose.getListView().performItemClick(null, 0, 0);
		// With the capability, the same click starts Outbox, which lists one message to peer.
		Outbox outbox = Robolectric.buildActivity(Outbox.class, shadowOf(compose).getNextStartedActivity()).setup().get();
		ListView list = outbox.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(peer, ((Message) list.getAdapter().getItem(0)).recipientName);

		// The network service uploads the video and shares it with the recipient.
		int streamId = StreamMetadataDao.getEntryByFilename(file.getPath()).getStreamId();
		GalleryTest.await("in the recipient's timeline", () -> {
			String uuid = DB.getInstance().getStream(streamId).streamUuid;
			try {
				// Done when the peer's timeline fetch contains the uuid; an HTTP failure counts as
				// not yet.
				return uuid != null && http("POST", "/api/jsonrpc/", peerDevice, "{\"method\":\"qik.timeline.fetch\",\"params\":[\"null\",\""
						+ peer + "\",0,20,[],[\"shared\"],\"none\",\"null\",\"after\"]}").contains(uuid);
			} catch (Exception e) {
				return false;
			}
		});

		contextMenu(list, 0, 0);
		// Item 0 of the outbox context menu removes the message from the list, and
		// getOutboxMessages then returns null.
		assertEquals(0, outbox.getListView().getAdapter().getCount());
		assertNull(DB.getInstance().getOutboxMessages());
	}
}
