// Stand-in for Android's contacts provider (authority "com.android.contacts") under Robolectric, which has none.
package com.obnetra.stub.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The phone book as the app uses it: contacts that join raw contacts (each raw contact of an
 * account, or of none), the data rows of the raw contacts (names, phone numbers, e-mail addresses,
 * IM handles, photos) and the presence of IM rows. A new raw contact is a contact of its own until
 * an aggregation exception keeps it together with another one. A contact's display name is its
 * structured name, else its first phone number, e-mail address or IM handle. Deleting a raw
 * contact of an account only marks it deleted, unless a sync adapter deletes it; marked raw
 * contacts leave their contacts and data. Tests and runs register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 * <p>
 * URIs: contacts, contacts/#, contacts/#/data, contacts/#/photo, contacts/lookup/*,
 * contacts/filter/*, phone_lookup/*, raw_contacts (account_name and account_type query
 * parameters filter), raw_contacts/#, raw_contacts/#/entity, data, data/#, status_updates,
 * aggregation_exceptions.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_DATA = 3, CONTACT_PHOTO = 4, LOOKUP = 5, FILTER = 6,
			PHONE_LOOKUP = 7, RAW_CONTACTS = 8, RAW_CONTACT = 9, ENTITY = 10, DATA = 11, DATUM = 12, STATUS = 13,
			AGGREGATION = 14;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/data", CONTACT_DATA);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP);
		MATCHER.addURI(a, "contacts/filter/*", FILTER);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "raw_contacts/#/entity", ENTITY);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATUM);
		MATCHER.addURI(a, "status_updates", STATUS);
		MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION);
	}

	/** The columns of status_updates that it keeps, the presence of a data row. */
	private static final String[] PRESENCE_COLUMNS = { "presence_data_id", "mode", "protocol", "custom_protocol", "im_handle",
			"status_res_package" };

	private static final String DATA_COLUMNS = "d.data1, d.data2, d.data3, d.data4, d.data5, d.data6, d.data7, d.data8, "
			+ "d.data9, d.data10, d.data11, d.data12, d.data13, d.data14, d.data15";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, "
				+ "account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER DEFAULT 0, "
				+ "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, "
				+ "is_primary INTEGER DEFAULT 0, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, "
				+ "data11, data12, data13, data14, data15)");
		db.execSQL("CREATE TABLE presence (presence_data_id INTEGER PRIMARY KEY, mode INTEGER, protocol INTEGER, "
				+ "custom_protocol TEXT, im_handle TEXT, status_res_package TEXT)");
		String firstOf = "(SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id "
				+ "AND r.deleted = 0 AND d.mimetype = '%s' ORDER BY d._id LIMIT 1)";
		db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, 'lookup-' || c._id AS lookup, c.starred AS starred, COALESCE("
				+ String.format(firstOf, "vnd.android.cursor.item/name") + ", " + String.format(firstOf, Phone.CONTENT_ITEM_TYPE)
				+ ", " + String.format(firstOf, "vnd.android.cursor.item/email_v2") + ", "
				+ String.format(firstOf, "vnd.android.cursor.item/im") + ") AS display_name, "
				+ "EXISTS " + String.format(firstOf, Phone.CONTENT_ITEM_TYPE) + " AS has_phone_number, "
				+ "(SELECT MAX(p.mode) FROM presence p JOIN data d ON p.presence_data_id = d._id JOIN raw_contacts r "
				+ "ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND r.deleted = 0) AS contact_presence "
				+ "FROM contacts c WHERE EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id = c._id AND r.deleted = 0)");
		db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype, "
				+ "d.is_primary AS is_primary, " + DATA_COLUMNS.replaceAll("d\\.(data\\d+)", "d.$1 AS $1")
				+ ", r.contact_id AS contact_id, r.account_name AS account_name, r.account_type AS account_type, "
				+ "r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, c.lookup AS lookup, c.display_name AS display_name, "
				+ "c.starred AS starred, c.contact_presence AS contact_presence, p.mode AS mode "
				+ "FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON c._id = r.contact_id "
				+ "LEFT JOIN presence p ON p.presence_data_id = d._id WHERE r.deleted = 0");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		String table = "view_contacts";
		String where = selection;
		List<String> args = args(selectionArgs);
		switch (match) {
		case CONTACT:
			where = and(where, "_id = ?");
			args.add(String.valueOf(ContentUris.parseId(uri)));
			break;
		case CONTACT_DATA:
		case CONTACT_PHOTO:
			table = "view_data";
			where = and(where, "contact_id = ?");
			args.add(uri.getPathSegments().get(1));
			if (match == CONTACT_PHOTO) {
				where = and(where, "mimetype = ?");
				args.add("vnd.android.cursor.item/photo");
			}
			break;
		case LOOKUP:
			where = and(where, "lookup = ?");
			args.add(uri.getPathSegments().get(2));
			break;
		case FILTER:
			where = and(where, "display_name LIKE ?");
			args.add("%" + uri.getLastPathSegment() + "%");
			break;
		case PHONE_LOOKUP:
			List<String> ids = contactsWithPhone(uri.getLastPathSegment());
			where = and(where, "_id IN (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")");
			args.addAll(ids);
			break;
		case RAW_CONTACTS:
		case RAW_CONTACT:
			table = "raw_contacts";
			where = and(where, rawContactsOf(uri, match, args));
			break;
		case ENTITY:
			// The table comes before the selection, and so does its argument.
			table = "(SELECT r._id AS _id, r.sourceid AS sourceid, r.deleted AS deleted, d._id AS data_id, d.mimetype AS mimetype, "
					+ DATA_COLUMNS.replaceAll("d\\.(data\\d+)", "d.$1 AS $1") + " FROM raw_contacts r LEFT JOIN data d "
					+ "ON d.raw_contact_id = r._id WHERE r._id = ?)";
			args.add(0, String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
			break;
		case DATA:
		case DATUM:
			table = "view_data";
			if (match == DATUM) {
				where = and(where, "_id = ?");
				args.add(String.valueOf(ContentUris.parseId(uri)));
			}
			break;
		case CONTACTS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			ContentValues raw = new ContentValues(values);
			raw.put(RawContacts.CONTACT_ID, db.insert("contacts", "starred", new ContentValues()));
			id = db.insert("raw_contacts", null, raw);
			break;
		case DATA:
			id = db.insert("data", null, values);
			break;
		case STATUS:
			id = db.insertWithOnConflict("presence", null, presence(values), SQLiteDatabase.CONFLICT_REPLACE);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		List<String> args = args(selectionArgs);
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
		case RAW_CONTACT:
			String where = and(selection, rawContactsOf(uri, MATCHER.match(uri), args));
			count = db.update("raw_contacts", values, where, args.toArray(new String[0]));
			break;
		case DATA:
		case DATUM:
			count = db.update("data", values, dataOf(uri, selection, args), args.toArray(new String[0]));
			break;
		case STATUS:
			// Only the presence columns are kept (a status text or label is not): the rows matched count.
			ContentValues presence = presence(values);
			count = presence.size() > 0 ? db.update("presence", presence, selection, selectionArgs)
					: (int) DatabaseUtils.queryNumEntries(db, "presence", selection, selectionArgs);
			break;
		case AGGREGATION:
			// Keeping two raw contacts together moves the first into the contact of the second.
			Long first = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
			Long second = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
			if (first == null || second == null) {
				throw new IllegalArgumentException("Both raw contact ids are required");
			}
			count = 0;
			if (values.getAsInteger(AggregationExceptions.TYPE) == AggregationExceptions.TYPE_KEEP_TOGETHER) {
				db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
						new Object[] { second, first });
				count = 1;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		List<String> args = args(selectionArgs);
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
		case RAW_CONTACT:
			String where = and(selection, rawContactsOf(uri, MATCHER.match(uri), args));
			String[] whereArgs = args.toArray(new String[0]);
			if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
				String ids = "SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where);
				db.execSQL("DELETE FROM presence WHERE presence_data_id IN (SELECT _id FROM data WHERE raw_contact_id IN (" + ids + "))",
						whereArgs);
				db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + ids + ")", whereArgs);
				count = db.delete("raw_contacts", where, whereArgs);
			} else {
				// Raw contacts of no account go at once; those of an account wait for their sync adapter.
				count = db.delete("raw_contacts", and(where, "account_type IS NULL"), whereArgs);
				ContentValues deleted = new ContentValues();
				deleted.put(RawContacts.DELETED, 1);
				count += db.update("raw_contacts", deleted, where, whereArgs);
			}
			break;
		case DATA:
		case DATUM:
			count = db.delete("data", dataOf(uri, selection, args), args.toArray(new String[0]));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		changed();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACT:
		case LOOKUP:
			return Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACT:
			return RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		default:
			return Contacts.CONTENT_TYPE;
		}
	}

	/**
	 * The raw contacts a URI names: by id, or by the account in its query parameters.
	 *
	 * @param args gets the values of the returned selection's parameters, after those it holds
	 */
	private static String rawContactsOf(Uri uri, int match, List<String> args) {
		if (match == RAW_CONTACT) {
			args.add(String.valueOf(ContentUris.parseId(uri)));
			return "_id = ?";
		}
		String where = null;
		String name = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
		String type = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
		if (name != null) {
			where = "account_name = ?";
			args.add(name);
		}
		if (type != null) {
			where = and(where, "account_type = ?");
			args.add(type);
		}
		return where;
	}

	/** The selection and, for data/#, the row's id, whose value args gets. */
	private static String dataOf(Uri uri, String selection, List<String> args) {
		if (MATCHER.match(uri) != DATUM) {
			return selection;
		}
		args.add(String.valueOf(ContentUris.parseId(uri)));
		return and(selection, "_id = ?");
	}

	/** The caller's selection arguments, as a list that the provider's own parameters follow. */
	private static List<String> args(String[] selectionArgs) {
		return selectionArgs == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(selectionArgs));
	}

	/** The values of the columns of status_updates that it keeps. */
	private static ContentValues presence(ContentValues values) {
		ContentValues presence = new ContentValues();
		for (String column : PRESENCE_COLUMNS) {
			if (values.containsKey(column)) {
				presence.put(column, values.getAsString(column));
			}
		}
		return presence;
	}

	/**
	 * The ids of the contacts with this phone number, never none (-1 matches no contact): numbers
	 * match when their digits are equal, or when the shorter of the two, of at least 7 digits,
	 * ends the longer.
	 */
	private List<String> contactsWithPhone(String number) {
		String wanted = number.replaceAll("\\D", "");
		List<String> ids = new ArrayList<String>();
		ids.add("-1");
		Cursor c = db.rawQuery("SELECT contact_id, data1 FROM view_data WHERE mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE });
		try {
			while (c.moveToNext()) {
				String digits = String.valueOf(c.getString(1)).replaceAll("\\D", "");
				String shorter = digits.length() < wanted.length() ? digits : wanted;
				String longer = shorter == digits ? wanted : digits;
				if (!digits.isEmpty() && (digits.equals(wanted) || (shorter.length() >= 7 && longer.endsWith(shorter)))) {
					ids.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private static String and(String a, String b) {
		if (a == null || a.isEmpty()) {
			return b;
		}
		return b == null ? a : "(" + a + ") AND " + b;
	}

	private void changed() {
		for (Uri uri : new Uri[] { Contacts.CONTENT_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI }) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
