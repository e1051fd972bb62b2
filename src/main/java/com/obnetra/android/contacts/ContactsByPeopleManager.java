/*
 * Reads and writes contacts through the legacy People, Phones and ContactMethods providers,
 * addressing each contact by the integer id inside ContactKey. The single-value getters append
 * that id to the People URI, query that one row, read one column and close the cursor in finally,
 * returning null when no row exists. Email takes two queries: the person's primary_email id, then
 * the ContactMethods row with that id. Phone reads build Phone objects from number and type
 * columns, and fillPhonesMap runs one getPhones query per contact.
 */
package com.obnetra.android.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import com.obnetra.android.R;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ContactsByPeopleManager implements IContactsManager {

	private Context context = null;

	ContactsByPeopleManager(Context context) {
		this.context = context;
	}

	/**
	 * Obtem referência da tabela.
	 */
	public Uri KContactsListContentUri() {
		return Contacts.People.CONTENT_URI;
	}

	/**
	 * Obtem nome da coluna "id".
	 */
	public String KColumnId() {
		return Contacts.People._ID;
	}
	
	/**
	 * This provider is used without lookup keys; every ContactKey built in this class carries
	 * null.
	 */
	public String KColumnLookupKey(){
		return null;
	}

	
	public String getStarred(ContactKey key) {
		// E.g. id 42 gives the People content URI with /42 appended, a single-row query.
		Uri contactUri = ContentUris.withAppendedId(KContactsListContentUri(), key.getId());
		
		Cursor c = null;
		String result = null;
		try {
			c = context.getContentResolver().query(contactUri, null, null, null, null);
			// A null projection returns all columns; getColumnIndexOrThrow throws
			// IllegalArgumentException if the named column is absent.
			if (c.moveToFirst()) {
				result = c.getString(c.getColumnIndexOrThrow(Contacts.People.STARRED));
			}
		}
		finally {
			if (c != null) c.close();
		}
		
		return result;
	}
	
	public String getName(ContactKey key) {
		Uri contactUri = ContentUris.withAppendedId(KContactsListContentUri(), key.getId());
		
		Cursor c = null;
		String result = null;
		try {
			c = context.getContentResolver().query(contactUri, null, null, null, null);
			if (c.moveToFirst()) {
				result = c.getString(c.getColumnIndexOrThrow(Contacts.People.NAME));
			}
		}
		finally {
			if (c != null) c.close();
		}
		
		return result;
	}

	public String getPhone(ContactKey key) {
		Uri phoneUri = ContentUris.withAppendedId(KContactsListContentUri(), key.getId());

		Cursor c = null;
		String result = null;
		try {
			c = context.getContentResolver().query(phoneUri, null, null, null, null);
			if (c.moveToFirst()) {
				result = c.getString(c.getColumnIndexOrThrow(Contacts.People.NUMBER));
			}
		}
		finally {
			if (c != null) c.close();
		}
		return result;
	}

	/**
	 * Maps a ContactMethods row id, as stored in a person's primary_email column, to that row's
	 * data text.
	 */
	private String getEmailById(int id) {
		String result = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					Contacts.ContactMethods.CONTENT_EMAIL_URI,
					null,
					"contact_methods._id = " + id,
					null, 
					null);
			if (c.moveToFirst()) {
				result = c.getString(c
						.getColumnIndexOrThrow(Contacts.ContactMethodsColumns.DATA));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	public String getEmail(ContactKey key) {
		Uri contactUri = ContentUris.withAppendedId(KContactsListContentUri(), key.getId());
		String result = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					contactUri, 
					null, 
					null, 
					null, 
					null);
			if (c.moveToFirst()) {
				// primary_email holds a ContactMethods row id rather than an address, hence the
				// second query in getEmailById.
				Integer i = c.getInt(c.getColumnIndexOrThrow("primary_email"));

				result = getEmailById(i);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public Bitmap getPhoto(ContactKey key) {
		 Uri contactUri = ContentUris.withAppendedId(KContactsListContentUri(), key.getId());
		 // loadContactPhoto falls back to the avatar drawable when the contact has no photo.
		 Bitmap result = Contacts.People.loadContactPhoto(
				 context, 
				 contactUri, 
				 R.drawable.avatar, 
				 null);
		 return result;
	}

	public String getGtalk(ContactKey key) {
		// Selects this person's IM entries; only the first row is inspected, so if it uses another
		// protocol the method returns null even when a later row is Google Talk.
		String where = Contacts.ContactMethods.PERSON_ID + " = " + key.getId() + " AND " + Contacts.ContactMethods.KIND + " = " + Contacts.KIND_IM;
		String[] projection = new String[]{
				Contacts.ContactMethods.KIND,
				Contacts.ContactMethods.TYPE,
				Contacts.ContactMethods.DATA,
				Contacts.ContactMethods.AUX_DATA
		};

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(
					Contacts.ContactMethods.CONTENT_URI,
					projection, 
					where, 
					null, 
					null);

			if ((cursor != null) && (cursor.getCount() != 0)){
				cursor.moveToFirst();

				int auxDataIndex = cursor.getColumnIndex(Contacts.ContactMethodsColumns.AUX_DATA);

				String login = cursor.getString(cursor.getColumnIndex(Contacts.ContactMethodsColumns.DATA));


				Object protocol = Contacts.ContactMethods.decodeImProtocol(cursor.getString(auxDataIndex));
				cursor.close();

				int auxData = -1;
				// decodeImProtocol yields a Number for a predefined protocol; anything else leaves
				// -1, which never equals the Google Talk constant.
				if (protocol != null && protocol instanceof Number) {
					auxData = ((Number)protocol).intValue();
				}
				if (auxData == Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK) {
					QLog.v("GetGtalk", "login = "+login );
					return login;
				}
			}
			else {
				return null;
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return null;
	}

	public String getStarredClause() {
		// Raw SQL fragment for callers that build a selection of starred contacts.
		return "People.STARRED == 1";
	}

	public void addContact(String name, String phone, String qikId) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.People.NAME, name);
		// New contacts start unstarred; insert returns the new person's URI, and appending the
		// phones directory to it attaches the number to that person.
		contact.put(Contacts.People.STARRED, 0);
		
		Uri  u = context.getContentResolver().insert(Contacts.People.CONTENT_URI, contact);
		u = Uri.withAppendedPath(u, Contacts.People.Phones.CONTENT_DIRECTORY);

		// The same ContentValues is reused for the phone row, so it is cleared first to keep name
		// and starred out of the phones insert.
		contact.clear();
		contact.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		contact.put(Contacts.Phones.NUMBER, phone);
		context.getContentResolver().insert(u, contact);
	}

	public int getPresence(ContactKey key) {
		return -1;
	}

	public Collection<Phone> getPhones(ContactKey key) {

		// LinkedHashSet keeps query order and drops entries that Phone's equals considers
		// duplicates.
		Set<Phone> result = new LinkedHashSet<Phone>();
		 
		String selection = Contacts.Phones.PERSON_ID + "=?";
		String[] selectionArgs = new String[]{key.getId() + ""};
		String[] projection = new String[]{Contacts.Phones.NUMBER, Contacts.Phones.TYPE};
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Contacts.Phones.CONTENT_URI, 
					projection, 
					selection, 
					selectionArgs, 
					null);
			
			if (cursor.moveToFirst()) {
				do {
					
					Phone phone = new Phone();
					// Columns are read by position, matching the projection order: number, then
					// type.
					phone.setNumber(cursor.getString(0));
					phone.setType(cursor.getInt(1));
					result.add(phone);
					
				} while (cursor.moveToNext());
			}
			
		}
		finally {
			if (cursor != null) cursor.close();
		}
		
		return result;
	}

	@Override
	public void fillPhonesMap(Map<ContactKey, Collection<Phone>> map) {
		Cursor cursor = null;
		try {
			cursor = this.context.getContentResolver().query(
					KContactsListContentUri(), 
					CollectionUtils.array(new String[]{Contacts.People._ID, "display_name"}), 
					null, 
					null, 
					"display_name");

			if (cursor.moveToFirst()) {
				do {
					ContactKey key = new ContactKey(null, cursor.getInt(0));
					// Yielding between the per-contact phone queries gives other threads a chance
					// to run during this long loop.
					Thread.yield();
					
					
					map.put(key, getPhones(key));
					Thread.yield();
				} while (cursor.moveToNext());
			}
		}
		finally {
			if (cursor != null) cursor.close();
		}
	}

	@Override
	public List<Phone> getAllPhones() {
		List<Phone> result = new ArrayList<Phone>(); 
		Cursor cursor = null;
		try {
			cursor = this.context.getContentResolver().query(Contacts.Phones.CONTENT_URI, 
					new String[]{Contacts.Phones._ID, Contacts.Phones.NUMBER, Contacts.Phones.TYPE}, 
					null, 
					null, 
					Contacts.Phones._ID);

			if (cursor.moveToFirst()) {
				do {
					Phone phone = new Phone();
					phone.setId(cursor.getInt(0));
					phone.setNumber(cursor.getString(1));		
					phone.setType(cursor.getInt(2));
					
					result.add(phone);
					
				} while (cursor.moveToNext());
			}
		}
		finally {
			if (cursor != null) cursor.close();
		}

		return result;
	}

	@Override
	public List<ContactKey> findChangedContacts(int lastKnownVersion) {
		return null;
	}

	@Override
	public int getCurrentVersion() {
		return 0;
	}
}
