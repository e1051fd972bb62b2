package com.obnetra.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A contact picked from the contacts list: its name, phone numbers and e-mail address, read once
 * through the contacts manager.
 */
public class Contact {

	private final String name;
	private final String[] phones;
	private final String email;

	private Contact(String name, String[] phones, String email) {
		this.name = name;
		this.phones = phones != null ? phones : new String[0];
		this.email = email;
	}

	/**
	 * @param contactUri the URI a contact pick returned
	 * @return the contact, or null when the URI names none
	 */
	public static Contact create(Uri contactUri, Context context) {
		if (contactUri == null) {
			return null;
		}
		IContactsManager manager = Factory.newContactManager();
		ContactKey key = null;
		Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Without a lookup key column, as for the older contacts API, the id alone names the contact.
					String lookupKey = manager.KColumnLookupKey() != null
							? cursor.getString(cursor.getColumnIndexOrThrow(manager.KColumnLookupKey())) : null;
					key = new ContactKey(lookupKey, cursor.getInt(cursor.getColumnIndexOrThrow(manager.KColumnId())));
				}
			} finally {
				cursor.close();
			}
		}
		if (key == null) {
			return null;
		}
		return new Contact(manager.getName(key), ContactsByContractManager.getPhonesAsStrings(manager.getPhones(key)),
				manager.getEmail(key));
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the first phone number, or null when the contact has none
	 */
	public String getPhone() {
		return phones.length > 0 ? phones[0] : null;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * @return every phone number, an empty array when there is none
	 */
	public String[] getPhonesAsStrings() {
		return phones;
	}
}
