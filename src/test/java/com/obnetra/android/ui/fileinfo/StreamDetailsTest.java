/*
 * Drives the StreamDetails screen against the stub server with the real tab classes, through
 * RealTabs, and a stub contacts provider. The tests cover the upload limit dialog and its premium
 * link, a missing video, and a full session: upload with a title, privacy switching, sharing by
 * SMS with a picked contact and deletion, each checked on the screen and on the server. The shared
 * GalleryTest fixture supplies the gallery videos, sign-up, the network service and the HTTP
 * helper.
 */
package com.obnetra.android.ui.fileinfo;

import static com.obnetra.android.GalleryTest.addVideo;
import static com.obnetra.android.GalleryTest.await;
import static com.obnetra.android.GalleryTest.goOnline;
import static com.obnetra.android.GalleryTest.http;
import static com.obnetra.android.GalleryTest.signUp;
import static com.obnetra.android.GalleryTest.startNetworkService;
import static com.obnetra.android.GalleryTest.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.ui.RealTabs;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.State;
import com.obnetra.stub.StubServer;
import com.obnetra.stub.android.ContactsProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Local.class })
public class StreamDetailsTest {
	private final GalleryTest gallery = new GalleryTest();

	@Before
	public void setUp() throws Exception {
		gallery.setUp();
		// Registering the provider under the contacts authority makes the inserts in addContact
		// and the contact lookups in StreamDetails reach the stub.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() throws Exception {
		gallery.tearDown();
	}

	@AfterClass
	public static void stopServer() {
		// The stub server is stopped only once the whole class has run, so it is shared by every
		// test here.
		GalleryTest.stopServer();
	}

	// setup drives the screen to resumed, so its views and tabs exist when the test starts using
	// them.
	private static StreamDetails open(File file) {
		Intent intent = new Intent(QikApp.context(), StreamDetails.class).putExtra(StreamDetails.STREAM_FILENAME, file.getPath());
		return Robolectric.buildActivity(StreamDetails.class, intent).setup().get();
	}

	@Test
	public void uploadPastTheLimitShowsTheLimitDialogThatOffersPremium() throws Exception {
		// No capabilities from the server: a limited user with no uploads left.
		File file = addVideo("clip.mp4", video(5), 1300000000000L);
		// false here means the service does not fetch capabilities from the server, which leaves
		// the user limited, with no uploads left.
		startNetworkService(false);
		StreamDetails details = open(file);
		// The privacy button stays disabled until the video has been uploaded.
		assertFalse(details.findViewById(R.id.privacyButton).isEnabled());
		// The presets button and its word show only while the title has the focus.
		View title = details.findViewById(R.id.title);
		assertFalse(title.isFocused());
		assertFalse(shows(details, details.getString(R.string.fileinfo_presets)));
		title.requestFocus();
		assertTrue(details.findViewById(R.id.presets).isShown() && shows(details, details.getString(R.string.fileinfo_presets)));

		// With no uploads left, the upload is refused and the limit dialog is shown in its place.
		details.findViewById(R.id.uploadButton).performClick();
		Dialog limit = ShadowDialog.getLatestDialog();
		assertTrue(limit.isShowing());
		// The refusal leaves the video local, with no upload started.
		assertEquals(UploadState.LOCAL, StreamMetadataDao.getEntryByFilename(file.getPath()).getUploadState());

		limit.findViewById(R.id.go_premium_btn).performClick();
		Intent premium = shadowOf(details).getNextStartedActivity();
		assertEquals("com.obnetra.android.premium.PremiumScreen", premium.getComponent().getClassName());
		assertEquals("gallery.over_limit", premium.getStringExtra("entry_point"));
		// Leaving for the premium screen does not lock the upload button, so the user can try
		// again.
		assertTrue(((Button) details.findViewById(R.id.uploadButton)).isEnabled());
	}

	// Returns true only if a view containing the word is actually visible; a view that matches the
	// text but is hidden does not count.
	private static boolean shows(Activity screen, String word) {
		ArrayList<View> views = new ArrayList<View>();
		// Text matching with FIND_VIEWS_WITH_TEXT is a case-insensitive substring match over the
		// whole view tree of the window.
		screen.getWindow().getDecorView().findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT);
		return views.stream().anyMatch(View::isShown);
	}

	/** A phone book entry with a name and a mobile number. */
	private static Uri addContact(String name, String phone) {
		ContentResolver resolver = QikApp.context().getContentResolver();
		// The raw contact is empty; the name and the phone number are attached to it as data rows.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		// The same values are reused, so the phone row keeps the raw contact id of the name row.
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, phone);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver.insert(Data.CONTENT_URI, values);
		// The picker result needs a Contacts URI, so the aggregate contact id is read back from
		// the raw contact.
		try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + " = " + raw, null, null)) {
			c.moveToFirst();
			return ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0));
		}
	}

	@Test
	public void aVideoThatIsNotThereClosesTheScreen() {
		// Index 3 names no video in the gallery.
		Intent intent = new Intent(QikApp.context(), StreamDetails.class).putExtra(StreamDetails.STREAM_INDEX, 3);
		// Only create is run, so the finish must come from onCreate itself.
		assertTrue(Robolectric.buildActivity(StreamDetails.class, intent).create().get().isFinishing());
	}

	@Test
	public void uploadSendsTheFileAndTitleThenPrivacyTogglesAndDeleteReachTheServer() throws Exception {
		// The value that signUp returns becomes the device id, so the uploads are made as this new
		// user.
		QikPrefferences.setDeviceId(signUp("details" + System.nanoTime()));
		byte[] video = video(6);
		File file = addVideo("clip.mp4", video, 1300000000000L);
		startNetworkService(false);
		// The screen is opened before the service goes online, and its capability request is then
		// answered by the server.
		StreamDetails details = open(file);
		goOnline();
		// The screen fetches the capabilities: a new user may upload.
		await("capabilities", () -> QikUtil.getUploadsLeft() > 0);

		((TextView) details.findViewById(R.id.title)).setText("At the beach");
		// The title is set before the click, so it goes up with the upload.
		details.findViewById(R.id.uploadButton).performClick();
		await("uploaded", () -> StreamMetadataDao.getEntryByFilename(file.getPath()).getUploadState() == UploadState.UPLOADED);
		String uuid = DB.getInstance().getStream(StreamMetadataDao.getEntryByFilename(file.getPath()).getStreamId()).streamUuid;
		State.Stream onServer = StubServer.get().state.stream(uuid);
		assertArrayEquals(video, Files.readAllBytes(onServer.file.toPath()));
		// The title reaches the server separately from the file, so the test waits for it.
		await("title", () -> "At the beach".equals(onServer.property("title")));

		// Uploaded as private, as the privacy setting says, on the screen and the server; once
		// uploaded, the privacy button makes it public.
		await("privacy enabled", () -> details.findViewById(R.id.privacyButton).isEnabled());
		// The first tab's content holds the privacy label.
		TabHost tabs = (TabHost) details.findViewById(R.id.fileinfo_tabs);
		TextView privacy = (TextView) tabs.getTabContentView().getChildAt(0).findViewById(R.id.privacy);
		assertEquals("Private", privacy.getText().toString());
		// "self" and "all" are how the server names private and public.
		await("private on the server", () -> "self".equals(onServer.property("privacy")));
		details.findViewById(R.id.privacyButton).performClick();
		assertEquals("Public", privacy.getText().toString());
		await("public on the server", () -> "all".equals(onServer.property("privacy")));

		// Shared by SMS with a contact picked from the phone book: the server tells the user who has
		// that number.
		String friend = signUp("friend" + System.nanoTime());
		// The friend registers this phone number, so the server can match the picked contact to
		// the friend's account.
		http("POST", "/peer/phone", friend, "{\"phone_number\":\"+15550123\"}");
		// The share targets list is in the current tab, and its first item starts a share by SMS.
		ListView targets = (ListView) tabs.getCurrentView().findViewById(android.R.id.list);
		targets.performItemClick(null, 0, 0);
		// The click's work is posted to the main looper; idling it runs that work and starts the
		// contact picker.
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The result carries the Contacts URI of the new contact, as a real picker would.
		shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(addContact("Friend", "+15550123")));
		await("shared by SMS", () -> {
			try {
				// A request that fails counts as not yet, so await keeps polling instead of
				// failing the test.
				return http("GET", "/embedded/", friend, null).contains("streams/" + uuid);
			} catch (Exception e) {
				return false;
			}
		});

		// Delete asks for confirmation first, and the positive button confirms it.
		details.findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the deletion the confirmation posted, so the finish and the removed file can
		// be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(details.isFinishing());
		assertFalse(file.exists());
		// A status line beginning with 404 shows the stream is gone from the server.
		await("deleted on the server", () -> {
			try {
				return http("GET", "/api2/streams/" + uuid, null, null).startsWith("404");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
