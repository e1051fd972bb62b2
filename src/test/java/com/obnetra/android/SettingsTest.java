/*
 * Robolectric tests of the settings screens against the StubServer. They cover the main list with
 * its developer-only entries, sharing summaries and autoshare, Twitter linking through the network
 * service, default privacy, phone verification, sign-off, and SMS shortcuts made from a picked
 * contact. Tests set up and check state by reading and writing the app's preferences file
 * directly. setUp points the app at the StubServer, and tearDown stops the network service and
 * drops the database. The helpers act as a user would: click taps a preference's row, and opened
 * and lastStartedService read what the shadows recorded.
 */
package com.obnetra.android;

import static com.obnetra.android.GalleryTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.database.DB;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.StubServer;
import com.obnetra.stub.android.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The app's own preferences file, named by R.string.file_preferences and opened with mode 0.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		GalleryTest.useStubServer();
		prefs = QikApp.context().getSharedPreferences(QikApp.context().getString(R.string.file_preferences), 0);
	}

	@After
	public void tearDown() throws Exception {
		GalleryTest.stopNetworkService();
		DB.getInstance().dropDatabase();
	}

	/** Signs this device up on the stub server, as the sign-up screen does. */
	private void signUp() throws Exception {
		// The nanoTime suffix keeps each user name unique on the shared server.
		QikPrefferences.setDeviceId(GalleryTest.signUp("u" + System.nanoTime()));
	}

	/** Taps the preference's row, as the user does. */
	private static void click(PreferenceActivity screen, Preference preference) {
		// Pending main-thread work runs first so the adapter lists the current preferences.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Identity comparison, because the adapter's items are the Preference objects
			// themselves.
			if (adapter.getItem(i) == preference) {
				// The view is passed as null; the position is what picks the row.
				list.performItemClick(null, i, i);
				// Idling again makes dialogs and started activities exist when the method returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no row holds the preference, for example when the screen leaves it
		// out.
		fail("not listed: " + preference);
	}

	/**
	 * Returns the class name of the next activity the screen started, or null if there is none.
	 * Each call takes that intent off the shadow's queue.
	 */
	private static String opened(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The last intent started for a service, as the service gets it. */
	private static Intent lastStartedService() {
		Intent last = null;
		// Drains the queue of started services and keeps only the last one. Returns null if
		// nothing was started.
		for (Intent i; (i = shadowOf(QikApp.appContext).getNextStartedService()) != null;) {
			last = i;
		}
		return last;
	}

	/**
	 * The latest dialog of any kind, cast to AlertDialog.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsOpensEachScreenAndTheDeveloperOnesOnlyInDeveloperBuilds() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Without dev_mode the m2m_settings entry is not in the list.
		assertNull(settings.findPreference("m2m_settings"));
		click(settings, settings.findPreference("about"));
		assertEquals(settings.getString(R.string.qtn_qik_about), shadowOf(dialog()).getTitle());

		// commit rather than apply, so the flag is on disk before the next Settings activity reads
		// it.
		prefs.edit().putBoolean("dev_mode", true).commit();
		Settings dev = Robolectric.buildActivity(Settings.class).setup().get();
		// Pairs of preference key and the simple class name of the activity that key opens, read
		// two at a time by the loop.
		String[] entries = { "sharing_settings", "SharingSettings", "privacy_settings", "PrivacySettings", "connection_settings",
				"ConnectionSettings", "verification", "VerificationDialog", "m2m_settings", "M2MSettings", "trace_settings",
				"TraceSettings" };
		for (int i = 0; i < entries.length; i += 2) {
			click(dev, dev.findPreference(entries[i]));
			Intent next = shadowOf(dev).getNextStartedActivity();
			assertEquals("com.obnetra.android." + entries[i + 1], next.getComponent().getClassName());
			// Each screen finds its preferences and views with the types it casts to.
			Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		}
		// Main opens the trace settings by their action.
		assertEquals(TraceSettings.class.getName(), QikApp.context().getPackageManager()
				.resolveActivity(new Intent("android.intent.action.TRACE_SETTINGS"), 0).activityInfo.name);
	}

	@Test
	public void sharingSummariesFollowTheNetworksAndOnlyAChangedAutoshareIsPending() throws Exception {
		// The three states map to the summaries checked below. -1 gives qtn_go_to_edit_profile, 0
		// gives qtn_edit_sharing_options, and 1 gives qtn_autoshare_enabled plus the network name.
		prefs.edit().putInt("facebook", -1).putInt("twitter", 0).putInt("youtube", 1).commit();
		SharingSettings sharing = Robolectric.buildActivity(SharingSettings.class).setup().get();
		Preference facebook = sharing.findPreference("facebook_settings");
		Preference twitter = sharing.findPreference("twitter_settings");
		assertEquals(sharing.getString(R.string.qtn_go_to_edit_profile), facebook.getSummary());
		assertEquals(sharing.getString(R.string.qtn_edit_sharing_options), twitter.getSummary());
		assertEquals(sharing.getString(R.string.qtn_autoshare_enabled) + " YouTube", sharing.findPreference("youtube_settings").getSummary());

		// Facebook is not set up: it is linked on the web profile, not here.
		click(sharing, facebook);
		assertEquals(sharing.getString(R.string.qtn_open_profile_and_edit_networks), shadowOf(dialog()).getMessage());
		// For Facebook only the dialog appears; no activity is started.
		assertNull(opened(sharing));
		click(sharing, twitter);
		assertEquals(TwitterSettings.class.getName(), opened(sharing));
		// With twitter at -1, the same row opens TwitterLogin instead of TwitterSettings.
		prefs.edit().putInt("twitter", -1).commit();
		click(sharing, twitter);
		assertEquals(TwitterLogin.class.getName(), opened(sharing));

		// Opening and leaving a screen sends nothing; turning autoshare on leaves a pending change.
		Robolectric.buildActivity(YoutubeSettings.class).setup().pause().stop().destroy();
		// A screen opened and closed unchanged leaves no youtubeAutoshare key, and youtube stays
		// 1. The default 9 would show that the key was missing.
		assertFalse(prefs.contains("youtubeAutoshare"));
		assertEquals(1, prefs.getInt("youtube", 9));
		ActivityController<FacebookSettings> fb = Robolectric.buildActivity(FacebookSettings.class).setup();
		((CheckBoxPreference) fb.get().findPreference("facebook_autoshare")).setChecked(true);
		fb.pause();
		// After pause the pending facebookAutoshare flag is true, and facebook has moved from its
		// earlier -1 to 1.
		assertTrue(prefs.getBoolean("facebookAutoshare", false));
		assertEquals(1, prefs.getInt("facebook", 9));
	}

	@Test
	public void twitterIsLinkedOnlyWithGoodCredentialsAndItsAutoshareReachesTheServerAndBack() throws Exception {
		signUp();
		String login = "tw" + System.nanoTime();
		StubServer.get().state.addTwitterAccount(login, "secret");
		NetworkService service = GalleryTest.startNetworkService(true);
		// The service's first fetch writes the network states. -1 means Twitter is not linked, and
		// 9 means the key is still absent.
		await("networks", () -> prefs.getInt("twitter", 9) == -1);

		TwitterLogin form = Robolectric.buildActivity(TwitterLogin.class).setup().get();
		((EditText) form.findViewById(R.id.twitter_username)).setText(login);
		((EditText) form.findViewById(R.id.twitter_password)).setText("wrong");
		form.findViewById(R.id.twitter_login_ok_button).performClick();
		// The form only asks for the service to start; the test hands that start intent to the
		// service itself with start id 1.
		service.onStartCommand(lastStartedService(), 0, 1);
		// dialog() may be null until the service's answer is shown, so null is checked first.
		await("refusal", () -> dialog() != null && form.getString(R.string.twitterLoginFailure).equals(shadowOf(dialog()).getMessage()));
		// A refused login leaves twitter at -1.
		assertEquals(-1, prefs.getInt("twitter", 9));

		((EditText) form.findViewById(R.id.twitter_password)).setText("secret");
		form.findViewById(R.id.twitter_login_ok_button).performClick();
		service.onStartCommand(lastStartedService(), 0, 1);
		await("linked", () -> form.getString(R.string.twitterLoginSuccess).equals(shadowOf(dialog()).getMessage()));
		// The neutral button on the success dialog opens TwitterSettings.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TwitterSettings.class.getName(), opened(form));
		assertEquals(login, prefs.getString("twitterUsername", null));
		// The state reaches 0, whose summary is qtn_edit_sharing_options, once the service has
		// stored the link.
		await("set up", () -> prefs.getInt("twitter", 9) == 0);
		SharingSettings sharing = Robolectric.buildActivity(SharingSettings.class).setup().get();
		assertEquals(sharing.getString(R.string.qtn_edit_sharing_options), sharing.findPreference("twitter_settings").getSummary());
		// A new login form is prefilled from the stored twitterUsername.
		assertEquals(login, ((TextView) Robolectric.buildActivity(TwitterLogin.class).setup().get().findViewById(R.id.twitter_username))
				.getText().toString());

		// Autoshare on: the message options are off, and the change goes to the server.
		ActivityController<TwitterSettings> settings = Robolectric.buildActivity(TwitterSettings.class).setup();
		((CheckBoxPreference) settings.get().findPreference("twitter_autoshare")).setChecked(true);
		assertFalse(settings.get().findPreference("twitter_standard_text").isEnabled());
		settings.pause();
		// The pending twitterAutoshare key disappears once the service has sent it.
		await("sent", () -> !prefs.contains("twitterAutoshare"));
		GalleryTest.stopNetworkService();
		// Removing the local value before restarting means the 1 awaited below can only come from
		// the server.
		prefs.edit().remove("twitter").commit();
		GalleryTest.startNetworkService(true);
		await("autoshare from the server", () -> prefs.getInt("twitter", 9) == 1);
	}

	@Test
	public void privacyIsPrivateByDefaultAndTheChoiceSetsTheRecordingPrivacy() throws Exception {
		PrivacySettings privacy = Robolectric.buildActivity(PrivacySettings.class).setup().get();
		ListPreference list = (ListPreference) privacy.findPreference("default_privacy");
		// The default value "0" is the private one.
		assertEquals("0", list.getValue());
		list.setValue("1");
		// Setting the list value updates both QikPrefferences flags, isPublic and
		// getDefaultPrivacyPublic.
		assertTrue(QikPrefferences.isPublic() && QikPrefferences.getDefaultPrivacyPublic());
		list.setValue("0");
		assertFalse(QikPrefferences.isPublic() || QikPrefferences.getDefaultPrivacyPublic());
	}

	@Test
	public void phoneNumberTooShortIsRefusedAndAGoodOneIsSentForVerification() throws Exception {
		VerificationDialog verification = Robolectric.buildActivity(VerificationDialog.class).setup().get();
		EditText number = (EditText) verification.findViewById(R.id.phone_number);
		TextView prefix = (TextView) verification.findViewById(R.id.phone_prefix);
		number.setText("1234567");
		// Seven digits leave OK disabled; the ten digits below enable it.
		assertFalse(verification.findViewById(R.id.ok).isEnabled());
		number.setText("5551234567");
		assertTrue(verification.findViewById(R.id.ok).isEnabled());
		verification.findViewById(R.id.ok).performClick();
		Intent sent = lastStartedService();
		// The sent number is the visible prefix followed by the typed digits.
		assertEquals(prefix.getText() + "5551234567", sent.getStringExtra("phone"));
		// Sending sets phone_approved to 3; 0 is only the default for a missing key.
		assertEquals(3, prefs.getInt("phone_approved", 0));
		assertTrue(verification.isFinishing());

		// A number the phone knows is sent whole, without the hidden calling code.
		shadowOf((TelephonyManager) QikApp.context().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15551234567");
		VerificationDialog known = Robolectric.buildActivity(VerificationDialog.class).setup().get();
		known.findViewById(R.id.ok).performClick();
		assertEquals("+15551234567", lastStartedService().getStringExtra("phone"));
	}

	@Test
	public void signOffFromSettingsSignsOff() throws Exception {
		signUp();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, settings.findPreference("sign_off"));
		// Confirming starts SignOff and finishes Settings, as checked below.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent signOff = shadowOf(settings).getNextStartedActivity();
		assertEquals(SignOff.class.getName(), signOff.getComponent().getClassName());
		assertTrue(settings.isFinishing());
		SignOff screen = Robolectric.buildActivity(SignOff.class, signOff).setup().get();
		// Sign-off is complete when QikUtil reports no sign-in and SignOff has started its next
		// activity.
		await("signed off", () -> !QikUtil.isSignedIn() && opened(screen) != null);
	}

	@Test
	public void shortcutAddedThroughTheContactPickIsListedAndDeleted() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = QikApp.context().getContentResolver();
		// Writes a raw contact, then its name and phone data rows, into the ContactsProvider
		// registered above.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		for (String[] row : new String[][] { { StructuredName.CONTENT_ITEM_TYPE, "Ann Lee" }, { Phone.CONTENT_ITEM_TYPE, "5551234567" } }) {
			ContentValues data = new ContentValues();
			data.put(Data.RAW_CONTACT_ID, raw);
			data.put(Data.MIMETYPE, row[0]);
			data.put(Data.DATA1, row[1]);
			resolver.insert(Data.CONTENT_URI, data);
		}
		Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw), null, null, null, null);
		c.moveToFirst();
		// The raw contact's CONTACT_ID builds the Contacts URI that a contact picker would return.
		Intent picked = new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(RawContacts.CONTACT_ID))));
		c.close();

		// A contact with a phone number only becomes an SMS shortcut at once.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		click(settings, settings.findPreference("add_shortcut"));
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the contact as the result of the ACTION_PICK request.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
		PreferenceGroup shortcuts = (PreferenceGroup) settings.findPreference("shortcuts");
		// After one add the group holds two preferences, and the new shortcut is the second one.
		assertEquals(2, shortcuts.getPreferenceCount());
		Preference shortcut = shortcuts.getPreference(1);
		assertEquals("Ann Lee", shortcut.getTitle());
		assertEquals(settings.getString(R.string.qtn_qik_share_by_sms_label), shortcut.getSummary());

		// The same contact again is refused; a new screen lists the stored one.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals(settings.getString(R.string.qtn_shortcut_already_exists), shadowOf(dialog()).getMessage());
		Settings again = Robolectric.buildActivity(Settings.class).setup().get();
		shortcuts = (PreferenceGroup) again.findPreference("shortcuts");
		assertEquals(2, shortcuts.getPreferenceCount());

		click(again, shortcuts.getPreference(1));
		// Confirming removes the row from the open group and the shortcut from the database, where
		// getShortcuts then returns null.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shortcuts.getPreferenceCount());
		assertNull(DB.getInstance().getShortcuts());
	}
}
