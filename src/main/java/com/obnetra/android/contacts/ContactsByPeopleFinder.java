/*
 * Finds a contact in the legacy Contacts.People provider by exact phone number or exact display
 * name. Each lookup runs one query, takes the first matching row, builds a ContactKey holding only
 * that row's id with a null lookup key, and closes the cursor in finally. Null or empty input
 * skips the query and returns null, as does a query with no match.
 */
package com.obnetra.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;

@SuppressWarnings("deprecation")
public class ContactsByPeopleFinder implements IContactsFinder {

	private Context context;

	public ContactsByPeopleFinder(Context context) {
		this.context = context;
	}

	public Uri KContactsListContentUri() {
		return Contacts.People.CONTENT_URI;
	}

	private int idIndex(Cursor cursor) {
		return cursor.getColumnIndexOrThrow(Contacts.People._ID);
	}

	public ContactKey contactKeyByPhone(String phone) {

		ContactKey result = null;

		// TextUtils.isEmpty is true for both null and "", so neither reaches the provider.
		if (!TextUtils.isEmpty(phone)) {

			String[] projection = {Contacts.People.NUMBER,Contacts.People._ID};
			// Bound argument with exact equality, so "555 1234" does not match a stored "5551234".
			String selection = Contacts.People.NUMBER + "= ?";
			String[] selectionArgs = {phone};

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Contacts.People.CONTENT_URI,
						projection, 
						selection, 
						selectionArgs, 
						null);
				// If several contacts share the number only the first row is used; no sort order
				// is passed, so that row is whichever the provider returns first.
				if (cursor.moveToFirst()) {
					result = new ContactKey(null, cursor.getInt(idIndex(cursor)));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	public ContactKey contactKeyByName(String name) {

		ContactKey result = null;

		if (!TextUtils.isEmpty(name)) {

			String[] projection = {"display_name",Contacts.People._ID};
			// Same exact-match rule as the phone lookup, applied to the display_name column named
			// as a literal.
			String selection = "display_name" + "= ?";
			String[] selectionArgs = {name};

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Contacts.People.CONTENT_URI,
						projection, 
						selection, 
						selectionArgs, 
						null);
				if (cursor.moveToFirst()) {
					result = new ContactKey(null, cursor.getInt(idIndex(cursor)));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	@Override
	public ContactKey contactKeyByQikId(String qikId) {
		return null;
	}
}
