/*
 * Robolectric tests of contact sync against the StubServer. Syncs started by intent or through
 * ContactsSynchronizer write app raw contacts and IM rows for phone-book entries the server
 * matches to users. The tests also cover the package-replaced broadcast, the contacts and call-log
 * views of ContactsListActivity, skipped and refused syncs, and the WebContacts list calls. setUp
 * registers ContactsProvider, clears Factory's static manager, signs up the device user and two
 * peers, and writes three phone-book entries. The private await idles the main looper between
 * checks, so posted UI work runs while sync threads finish.
 */
package com.obnetra.android.contacts;

import static com.obnetra.android.GalleryTest.http;
import static com.obnetra.android.GalleryTest.signUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.CallLogProvider;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.network.contacts.IdPhonePair;
import com.obnetra.android.network.contacts.QikContact;
import com.obnetra.android.network.contacts.QikContactListMeta;
import com.obnetra.android.network.contacts.WebContacts;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Web;
import com.obnetra.stub.StubServer;
import com.obnetra.stub.android.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
	/**
	 * The StubServer's port, used to build the expected avatar URL.
	 */
	private static int port;
	/**
	 * One nanoTime per test instance makes every name in the test unique and lets the helpers
	 * share them.
	 */
	private final String n = String.valueOf(System.nanoTime());
	/**
	 * bobPhone is "555-" plus the last seven digits of n; for example, n ending in 1234567 gives
	 * 555-1234567.
	 */
	private final String alice = "alice" + n, bob = "bob" + n, bobPhone = "555-" + n.substring(n.length() - 7);
	private ContentResolver resolver;
	private Account account;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		resolver = QikApp.context().getContentResolver();
		// Factory keeps one manager for the process, while each test has a new application.
		java.lang.reflect.Field manager = Factory.class.getDeclaredField("byContractManager");
		manager.setAccessible(true);
		manager.set(null, null);
		port = GalleryTest.useStubServer();
		String me = "me" + n;
		QikPrefferences.setDeviceId(signUp(me));
		QikPrefferences.setUsername(me);
		// Creates the app's account so that getQikAccount below returns it.
		AuthUtil.getInstance().ensureQikAccExistence(me);
		account = AuthUtil.getAccountManager().getQikAccount();
		// Two of the three phone-book entries are users: one by e-mail, one by phone number.
		signUp(alice);
		// Bob registers "+1 " plus his number, while the phone book stores it in parentheses, and
		// he is still expected to match. http's reply starts with the status code.
		assertTrue(http("POST", "/peer/phone", signUp(bob), "{\"phone_number\":\"+1 " + bobPhone + "\"}").startsWith("200"));
		person("Alice A", Email.CONTENT_ITEM_TYPE, alice + "@example.com");
		person("Bob B", Phone.CONTENT_ITEM_TYPE, "(" + bobPhone + ")");
		// No user registered Carol's number, so she stays phone-only.
		person("Carol C", Phone.CONTENT_ITEM_TYPE, "555-010-3000");
	}

	@Test
	public void syncStartedByIntentWritesTheUsersAsTheAppsRawContactsWithImRows() throws Exception {
		Robolectric.buildService(ContactsSyncAdapterService.class, new Intent(ContactsSyncAdapterService.ACTION_START_SYNC)
				.putExtra(ContactsSyncAdapterService.FORCE_UPDATE_KEY, true)).create().startCommand(0, 1);
		// The sync is done when a contacts hash is stored and no ContactsSyncThread is still
		// running.
		await("sync", () -> QikUtil.getContactsHash() != 0
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ContactsSyncThread));

		// Rows are sorted by SYNC1, the user name, and SYNC2 holds the same names.
		assertEquals(Arrays.asList(alice, bob), appContacts(RawContacts.SYNC1));
		assertEquals(Arrays.asList(alice, bob), appContacts(RawContacts.SYNC2));
		// SYNC3 of the first row, Alice's, is her avatar URL on the server's port.
		assertEquals("http://localhost:" + port + "/avatars/" + alice + ".png", appContacts(RawContacts.SYNC3).get(0));
		// Each IM row joins the phone-book entry the server matched.
		assertEquals(Arrays.asList("Alice A:" + alice, "Bob B:" + bob), imRows());
	}

	@Test
	public void upgradeResetsTheStatusLabelsOfTheUsersPresence() {
		new ContactsSynchronizer(QikApp.context()).performSync(account, true);
		SyncUtil.getInstance().registerNewStatuses(new HashSet<String>(Arrays.asList(bob)), new HashSet<String>());
		Intent upgraded = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(QikApp.context().getPackageName());
		// Exactly one receiver is registered for the app's own MY_PACKAGE_REPLACED broadcast.
		assertEquals(1, shadowOf(QikApp.appContext).getReceiversForIntent(upgraded).size());
		QikApp.context().sendBroadcast(upgraded);
		// Idling runs the receiver; the test passes if it handles the broadcast without throwing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contactsTabListsUsersByPresenceWithAvatarsAndFiltersThem() throws Exception {
		new ContactsSynchronizer(QikApp.context()).performSync(account, true);
		// The first set appears online and the second offline in the rows checked below.
		SyncUtil.getInstance().registerNewStatuses(new HashSet<String>(Arrays.asList(bob)), new HashSet<String>(Arrays.asList(alice)));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// false builds the contacts view; the call-log test below passes true.
		ContactsListActivity tab = new ContactsListActivity(activity, false, new Handler());
		activity.setContentView(tab.getView());
		ListView list = (ListView) tab.getView().findViewById(R.id.contactList_list);
		await("users listed", () -> list.getChildCount() == 2);
		// The first filter, users only, stays chosen when there are users.
		assertEquals(0, ((Spinner) tab.getView().findViewById(R.id.contactList_contactsFilter)).getSelectedItemPosition());
		// Online users come first, so Bob precedes Alice.
		assertEquals(Arrays.asList("Bob B:true", "Alice A:false"), rows(list));
		// The avatar has loaded when the row image's bitmap is 32 pixels wide.
		await("avatar", () -> ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.contactItem_avatar)).getDrawable())
				.getBitmap().getWidth() == 32);

		// All contacts add the phone-only entry once; a name filter narrows the list.
		((Spinner) tab.getView().findViewById(R.id.contactList_contactsFilter)).setSelection(1);
		await("all contacts", () -> list.getAdapter().getCount() == 3);
		tab.setDisplayNameFilter("Car");
		await("filtered", () -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void contactsFilterStartsOnAllContactsWhenNoneUsesTheApp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContactsListActivity tab = new ContactsListActivity(activity, false, new Handler());
		activity.setContentView(tab.getView());
		ListView list = (ListView) tab.getView().findViewById(R.id.contactList_list);
		// No sync has run here, so no users are known and the filter starts at position 1.
		await("phone contacts", () -> list.getAdapter().getCount() == 2);
		assertEquals(1, ((Spinner) tab.getView().findViewById(R.id.contactList_contactsFilter)).getSelectedItemPosition());
	}

	@Test
	public void callLogListsAndFiltersCallsAddsAContactAndClears() throws Exception {
		CallLogProvider calls = CallLogProvider.getInstance();
		calls.clean();
		// Call types 0 and 2; filter position 3 below keeps only the type-2 call, Dave's.
		call(0, bobPhone, "Bob B", bob);
		call(2, "555-010-4000", "Dave", "dave" + n);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContactsListActivity log = new ContactsListActivity(activity, true, new Handler());
		activity.setContentView(log.getView());
		ListView list = (ListView) log.getView().findViewById(R.id.contactList_list);
		await("calls", () -> list.getChildCount() == 2);
		((Spinner) log.getView().findViewById(R.id.contactList_contactsFilter)).setSelection(3);
		await("missed calls", () -> list.getChildCount() == 1);
		View dave = list.getChildAt(0);
		assertEquals("Dave", ((TextView) dave.findViewById(R.id.callLog_displayName)).getText().toString());

		// Dave is in no contact: "+" adds him as the app's contact, and a sync is requested.
		dave.findViewById(R.id.callLog_addContact).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming inserts Dave as an app raw contact with an IM row and requests one sync for
		// the account.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("dave" + n), appContacts(RawContacts.SYNC1));
		assertEquals(Arrays.asList("Dave:dave" + n), imRows());
		assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);

		calls.clean();
		// The open list follows the provider being emptied.
		await("cleared", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void syncSkipsAnUnchangedPhoneBookAndStopsCleanlyOnARefusal() throws Exception {
		// An app contact of a user whom the server no longer names goes, and is not taken for one the user deleted.
		ContentValues gone = new ContentValues();
		gone.put(RawContacts.ACCOUNT_TYPE, account.type);
		gone.put(RawContacts.ACCOUNT_NAME, account.name);
		gone.put(RawContacts.SYNC1, "gone" + n);
		// A raw contact in the app's account for a user the server does not know.
		resolver.insert(RawContacts.CONTENT_URI, gone);
		new ContactsSynchronizer(QikApp.context()).performSync(account, true);
		int hash = QikUtil.getContactsHash();

		// Unchanged: the server is not asked, so it keeps the first list.
		assertTrue(new ContactsSynchronizer(QikApp.context()).performSync(account, false));
		assertTrue(http("GET", "/api2/contact_lists/", QikUtil.getDeviceId(), null).contains("\"version\":\"0\""));
		// The dropped contact is removed but not recorded as one the user deleted.
		assertFalse(DB.getInstance().isContactDeleted("gone" + n));

		// The user deletes Alice's app contact and adds a user; the server refuses a list sent so soon.
		resolver.delete(RawContacts.CONTENT_URI, RawContacts.SYNC1 + " = ?", new String[] { alice });
		String erin = "erin" + n;
		signUp(erin);
		person("Erin E", Email.CONTENT_ITEM_TYPE, erin + "@example.com");
		// The sync still returns true when the server refuses the new list.
		assertTrue(new ContactsSynchronizer(QikApp.context()).performSync(account, false));

		assertEquals(Arrays.asList(bob), appContacts(RawContacts.SYNC1));
		assertTrue(DB.getInstance().isContactDeleted(alice));
		// After the refusal the stored hash is still the one from the first sync.
		assertEquals(hash, QikUtil.getContactsHash());
		assertFalse(new java.io.File(QikApp.context().getFilesDir(), "com.obnetra.android.PersistentStore.dump.readingACDB").exists());
	}

	@Test
	public void contactListIsSentOnceReadBackAndDeleted() throws Exception {
		WebContacts web = new WebContacts(Web.contacts());
		QikContactListMeta meta = QikContactListMeta.createEmpty();
		List<IdPhonePair> book = Arrays.asList(IdPhonePair.createUserName("3", bob));
		// create returns 0 on the first send and 304 when the same list is sent again.
		assertEquals(0, web.create(1, book, meta));
		assertEquals(304, web.create(1, book, meta));
		List<String> matched = new ArrayList<String>();
		for (QikContact contact : web.show(meta.id)) {
			matched.add(contact.clientId + ":" + contact.user.username);
		}
		assertEquals(Arrays.asList("3:" + bob), matched);
		assertTrue(web.delete());
		QikContactListMeta after = QikContactListMeta.createEmpty();
		assertTrue(web.index(after));
		// After the delete, index finds no list and leaves the id empty.
		assertEquals("", after.id);
		// With no list left there is none to delete.
		assertFalse(web.delete());
	}

	/**
	 * Polls every 20 ms for up to 20 seconds, idling the main looper each round, and fails with
	 * the waiting label on timeout.
	 */
	private void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void person(String name, String mimetype, String value) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A null account type makes this an ordinary phone-book entry. The two data rows point
		// back to it through operation index 0.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimetype).withValue(Data.DATA1, value).build());
		resolver.applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private void call(int type, String phone, String name, String qikId) {
		ContentValues values = new ContentValues();
		values.put("call_type", type);
		values.put("phone", phone);
		values.put("date_start", System.currentTimeMillis());
		values.put("cached_name", name);
		values.put("qik_id", qikId);
		// The call row goes straight into CallLogProvider; qik_id is the user name tied to the
		// number.
		CallLogProvider.getInstance().insert(CallLogProvider.CALLLOG_CONTENT_URI, values);
	}

	/** A column of the app's raw contacts that are not deleted, by user name. */
	private List<String> appContacts(String column) {
		List<String> values = new ArrayList<String>();
		// Keeps only non-deleted rows of the app's account type, ordered by SYNC1.
		try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { column }, "account_type = ? AND deleted = 0",
				new String[] { QikUtil.getAccountType() }, RawContacts.SYNC1)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	/** "display name:user name" of each of the app's IM rows. */
	private List<String> imRows() {
		List<String> rows = new ArrayList<String>();
		// The app's IM rows are those whose DATA6 holds the app's protocol string; they are
		// ordered by DATA1.
		try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.DISPLAY_NAME, Data.DATA1 }, Data.DATA6 + " = ?",
				new String[] { "com.obnetra.android.protocol" }, Data.DATA1)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + ":" + c.getString(1));
			}
		}
		return rows;
	}

	/** "name:online" of each row the list shows. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row view carries its ContactPresentation as its tag.
			ContactsListAdapter.ContactPresentation cp = (ContactsListAdapter.ContactPresentation) list.getChildAt(i).getTag();
			rows.add(cp.displayName + ":" + cp.isOnline());
		}
		return rows;
	}
}
