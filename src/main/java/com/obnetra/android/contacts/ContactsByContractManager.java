/*
 * Reads and writes device contacts through the ContactsContract provider, addressing each contact
 * by its lookup key. Single-contact reads go through contentUri, which resolves the key to the
 * contact's current URI. createCursor then filters that contact's data rows by MIME type, and
 * index-based helpers turn rows into Phone, Email or QikName values. The list getters walk rows
 * from index 0 and collect results. addContact writes a contact as one batch of provider inserts,
 * and syncShortcutsWithFaves brings the app's shortcut table in line with the starred or favorite
 * contacts.
 */
package com.obnetra.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Shortcut;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.Assert;

/**
 * ContactsManager implementation based on the ContactsContract API.
 */
public class ContactsByContractManager implements ContactsManager, IContactsManager, QikContactsConstants // with Contract API
{
	// Contact photos are downsampled by powers of two until at least one
	// side is smaller than this size.
	private static final int OPTIMAL_IMAGE_SIZE = 150; 
	
	/**
	 * Set once in the constructor. Used for most resolver queries and for the failure toast; a few
	 * methods use QikApp.context() instead.
	 */
	private Context context;
	/**
	 * Only createAddAccountOperations uses it, to find an account of the app's type for contacts
	 * that carry a qik name.
	 */
	private AccountManager mAccountManager;

	/**
	 * Path segment that contentUri appends to a resolved contact URI, to reach either its data
	 * rows or its photo row.
	 */
	private enum DataType 
	{
		Data { public String getPath() { return "data"; } },
		Photo { public String getPath() { return "photo"; } };

		public abstract String getPath();
	}

	/**
	 * Data-row kinds a caller of createCursor can request; each kind gives the MIME type value
	 * bound into the selection.
	 */
	private enum CursorType 
	{
		CURSOR_PHONE {
			@Override
			public String mimeType() {
				return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			}
		},
		CURSOR_EMAIL {
			@Override
			public String mimeType() {
				return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
			}
		},
		/**
		 * Selects every IM row whatever its protocol. isQikId later drops the rows whose custom
		 * protocol is not the app's own.
		 */
		CURSOR_QIKID {
			@Override
			public String mimeType() {
				return Im.CONTENT_ITEM_TYPE;
			}
		};
		
		public abstract String mimeType();
	}
	
	/**
	 * Creates content uri based on the lookup key and requested data type.
	 */
	private Uri contentUri(String lookupKey, DataType type) 
	{
		// Contacts.lookupContact turns the lookup key into the contact's current content URI, or
		// null if no contact matches it.
		Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
		uri = Contacts.lookupContact(context.getContentResolver(), uri);
		if (uri != null) 
		{
			uri = Uri.withAppendedPath(uri, type.getPath());
		} 
		else 
		{
			// An unresolved key gives Uri.EMPTY rather than null, so callers always get a non-null
			// URI to query.
			uri = Uri.EMPTY;
		}
		return uri;
	}

	/**
	 * Package-private. The account service is fetched here so that later inserts can look up
	 * accounts of the app's type.
	 */
	ContactsByContractManager(Context context) 
	{
		this.context = context;
		mAccountManager = (AccountManager)this.context.getSystemService(Context.ACCOUNT_SERVICE);
	}

	public Intent getContactPickerIntent() 
	{
		return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
	}

	/**
	 * Reads STARRED from the first row under the contact's data path and returns it as a string.
	 * Returns null when the query gives no cursor or no rows.
	 */
	public String getStarred(String lookupKey) 
	{
		Uri uri = contentUri(lookupKey, DataType.Data);
		Cursor cursor = null;
		try 
		{
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) 
			{
				return cursor.getString(cursor.getColumnIndexOrThrow(Contacts.STARRED));
			} 
			else 
			{
				return null;
			}
		} 
		finally 
		{
			closeCursor(cursor);
		}
	}

	/**
	 * Same query as getStarred, reading DISPLAY_NAME from the first row instead.
	 */
	public String getName(String lookupKey) 
	{
		Uri uri = contentUri(lookupKey, DataType.Data);
		Cursor cursor = null;
		try 
		{
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) 
			{
				return null;
			}
			return cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
		} 
		finally 
		{
			closeCursor(cursor);
		}
	}

	/**
	 * Only the first phone row is tried. If that row has an empty number the result is null, even
	 * when later rows hold numbers.
	 */
	public String getPhone(String lookupKey) 
	{
		Cursor cursor = null;
		try 
		{
			cursor = createCursor(lookupKey, CursorType.CURSOR_PHONE);
			Phone phone = getPhoneByIndex(cursor, 0);
			return phone == null ? null : phone.getNumber();
		} 
		finally 
		{
			closeCursor(cursor);
		}
	}

	/**
	 * Retrieves phone information by cursor row number.
	 * 
	 * @return Phone information or null if it cannot be retrieved.
	 */
	@SuppressWarnings("synthetic-access")
	private Phone getPhoneByIndex(Cursor cursor, int index) 
	{
		if (cursor == null) 
		{
			return null;
		}
		// The range check lets callers probe increasing indexes and stop at the first null. An
		// index past the end is logged before returning.
		int count = cursor.getCount();
		if (index < 0 || index >= count) 
		{
			QLog.d("ContactsSync", "Argument 'row' is out of range -> return null");
			return null;
		}

		if (!cursor.moveToPosition(index)) 
		{
			return null;
		}

		// All three columns are read as strings; id and type are parsed to ints below.
		final String idStr = 
			cursor.getString(cursor.getColumnIndexOrThrow(Data._ID));
			
		final String numberStr = 
			cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
			
		String typeStr = 
			cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));

		// Because getPhones stops at the first null, an empty number here also ends that walk.
		if (numberStr == null || QikUtil.isEmpty(numberStr)) 
		{
			return null;
		}

		// An id or type that does not parse falls back to 0 rather than dropping the row. For
		// example, a null typeStr makes parseInt throw NumberFormatException, which gives type 0.
		int id = 0;
		try {
			id = Integer.parseInt(idStr);
		} 
		catch (NumberFormatException e) 
		{
			id = 0;
		}

		int type = 0;
		try {
			type = Integer.parseInt(typeStr);
		} 
		catch (NumberFormatException e) 
		{
			type = 0;
		}

		Phone phone = new Phone();
		phone.setId(id);
		phone.setNumber(numberStr);
		phone.setType(type);

		return phone;
	}

	/**
	 * Retrieves contact data information by cursor row number.
	 * 
	 * @return Contact data or null if it cannot be retrieved.
	 */
	private ContactData getContactDataByIndex(Cursor cursor, int index) 
	{
		// A missing cursor or a failed move past the last row returns null.
		if (cursor == null || !cursor.moveToPosition(index)) 
		{
			return null;
		}

		ContactData data = null;

		// The row's MIMETYPE decides the kind, checked in the order phone, email, qik id. Any
		// other type, including IM rows of another protocol, gives null.
		if (isPhone(cursor)) 
		{
			// This moves to the same position again. It can return null when the number is empty,
			// and getContactData then skips the row.
			data = getPhoneByIndex(cursor, index);

		} else if (isEmail(cursor)) 
		{
			String str = 
				cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
			data = new Email(str);

		} else if (isQikId(cursor)) 
		{
			String str = 
				cursor.getString(cursor.getColumnIndexOrThrow(Im.DATA));
			data = new QikName(str);

		} else 
		{
			return null;
		}
		return data;
	}

	private boolean isPhone(Cursor cursor) {
		String type = 
			cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE));
		return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type);
	}

	private boolean isEmail(Cursor cursor) 
	{
		String type = 
			cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE));
		return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type);
	}

	/**
	 * An IM row counts only if its custom protocol is the app's own protocol string, the same
	 * value addContact writes and getPresence matches.
	 */
	private boolean isQikId(Cursor cursor) 
	{
		String type = 
			cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE));
		String customProtocol = 
			cursor.getString(cursor.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL));
		return Im.CONTENT_ITEM_TYPE.equals(type)
		&& "com.obnetra.android.protocol".equals(customProtocol);
	}

	/**
	 * Retrieves email information by cursor row number.
	 * 
	 * @return Email information or null if it cannot be retrieved.
	 */
	private String getEmailByIndex(Cursor cursor, int index) {
		if (cursor == null) {
			return null;
		}
		// Same range check as getPhoneByIndex. Past the end it logs and returns null, and that
		// null is how getEmails knows to stop.
		int count = cursor.getCount();
		if (index < 0 || index >= count) 
		{
			QLog.d("ContactsSync", "Argument 'row' is out of range -> return null");
			return null;
		}

		if (!cursor.moveToPosition(index)) {
			return null;
		}

		// Unlike phones, there is no emptiness check: the column value is returned as is, and a
		// null value ends getEmails' walk early.
		return cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
	}

	private Cursor createCursor(String lookupKey, CursorType... types) 
	{
		Uri uri = contentUri(lookupKey, DataType.Data);
		StringBuilder buf = new StringBuilder();
		String[] params = new String[types.length];
		// Builds one placeholder per requested type. For two types, buf becomes "?, ?, " and
		// params holds their two MIME types in order. At least one type is required: with none,
		// buf is empty and the deleteCharAt below throws.
		for (int i = 0; i < types.length; i++) 
		{
			buf.append("?, ");
			params[i] = types[i].mimeType();
		}
		// drop the trailing comma
		buf.deleteCharAt(buf.length() - 2);
		// For two types the clause reads MIMETYPE IN (?, ? ), bound to the MIME strings in params.
		String selection = Data.MIMETYPE + " IN (" + buf.toString() + ")";

		// A null projection returns all columns. The row helpers depend on this, since they read
		// MIMETYPE, CUSTOM_PROTOCOL and the kind-specific data columns.
		Cursor cursor = context.getContentResolver().query(uri,
				null,
				selection,
				params,
				null);
		
		if (uri == null) 
		{
			Assert.assertTrue("Cannot create cursor, URI is null", false);
		}

		return cursor;
	}

	/**
	 * Returns the first email row only, or null when the contact has none.
	 */
	public String getEmail(String lookupKey) {
		Cursor cursor = null;
		try {
			cursor = createCursor(lookupKey, CursorType.CURSOR_EMAIL);
			return getEmailByIndex(cursor, 0);
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Walks rows from 0 until getEmailByIndex gives null. The LinkedHashSet drops repeated
	 * addresses but keeps first-seen order, so rows a, b, a give [a, b].
	 */
	public List<String> getEmails(String lookupKey) {
		Cursor cursor = null;
		try {
			Set<String> emails = new LinkedHashSet<String>();
			cursor = createCursor(lookupKey, CursorType.CURSOR_EMAIL);
			int index = 0;
			String email;
			do {
				email = getEmailByIndex(cursor, index);
				if (email != null) {
					emails.add(email);
				}
				index++;
			} while (email != null);
			return new ArrayList<String>(emails);
		} finally {
			closeCursor(cursor);
		}
	}

	public Bitmap getPhoto(String lookupKey) {
		Cursor cursor = null;
		try {
			Bitmap photo = null;
			// Queries the contact's photo row, whose PHOTO column holds the encoded image bytes.
			Uri uri = contentUri(lookupKey, DataType.Photo);
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) 
			{
				return null;
			}
			final byte[] rawData = 
				cursor.getBlob(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO));
			
			if (rawData != null && rawData.length > 0) 
			{
				// first decode the bounds
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass only fills outWidth and outHeight and allocates no pixels. If
				// the bytes cannot be decoded, the sizes stay negative and the loop below leaves
				// sampleSize at 1.
				options.inJustDecodeBounds = true;
				options.inPurgeable = true;
				BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
	
				int width = options.outWidth;
				int height = options.outHeight;
				int sampleSize = 1;
						
				// Halves both sides until either one drops below OPTIMAL_IMAGE_SIZE. For example,
				// 640x480 becomes 320x240 and then 160x120, and stops there because 120 < 150,
				// leaving sampleSize 4. A 100x100 image keeps sampleSize 1.
				while (width >= OPTIMAL_IMAGE_SIZE && height >= OPTIMAL_IMAGE_SIZE) 
				{
					width /= 2;
					height /= 2;
					sampleSize *= 2;
				}
				// With sampleSize 4 the decoder returns about a quarter of each dimension, so
				// 640x480 decodes near 160x120.
				options.inSampleSize = sampleSize; 
				options.inJustDecodeBounds = false;
				photo = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
			}
			return photo;
		} catch (IllegalArgumentException exception) 
		{
			return null;
		} 
		finally 
		{
			closeCursor(cursor);
		}
	}
    
	public void addContact(String formattedName, String phone, String qikName) 
	{
		
		try
		{
			QLog.d("ContactsSync", "ADD CONTACT" + formattedName + phone + qikName);
	
			// With a qik name, the contact may be tied to the app's account, and the name is also
			// recorded through DB and SyncUtil after the batch. Without one, the batch holds only
			// the raw contact, name and phone.
			if (qikName != null) 
			{
				context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY,
					createAddAccountOperations(formattedName, phone, qikName));
				
				// We've added a qik contact
				DB.getInstance().markContactAs(qikName, false);
				SyncUtil.getInstance().setStatus(qikName);

			} 
			else 
			{
				context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY,
					createAddAccountOperations(formattedName, phone, null));
			}

			// Reached only after the batch and any follow-up calls succeed; any exception before
			// this skips the sync.
			ContactsSynchronizer.performSync(QikApp.context());
		}
		catch ( Throwable th )
		{
			// Any Throwable from the batch, the follow-up calls or the sync only shows a toast;
			// nothing reaches the caller.
			Toast.makeText(
					context, 
					R.string.error_contactCreationFailed, 
					Toast.LENGTH_LONG).show();
		}
	
		
	}

	private ArrayList<ContentProviderOperation> createAddAccountOperations(
			String formattedName, 
			String phone, 
			String qikName) 
	{
		ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

		final boolean isQik = qikName != null;
		String accountName = null;
		String accountType = null;
		Account[] mAccounts = null;
		// Only a qik contact is tied to an account, and only when an account of the app's type
		// exists; the first one found is used. In every other case the name and type stay null,
		// leaving the raw contact without an account.
		if ( isQik )
		{
			mAccounts = mAccountManager.getAccountsByType(QikUtil.getAccountType());
			if ( mAccounts.length > 0 )
			{
				accountName = mAccounts[0].name;
				accountType = QikUtil.getAccountType();
			}
		}

		// This insert must stay at index 0, because each later insert uses back-reference 0 to
		// take its new raw contact id.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
			.withValue(RawContacts.ACCOUNT_TYPE, accountType)
			.withValue(RawContacts.ACCOUNT_NAME, accountName);
			
		if (isQik) 
		{
			// SYNC1 on the raw contact row stores the qik name.
			builder.withValue(RawContacts.SYNC1, qikName);
		}
		list.add(builder.build());

		list.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.Data.RAW_CONTACT_ID,
						0)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, formattedName).build());

		// The phone is always stored with mobile type, whatever the number is.
		list.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.Data.RAW_CONTACT_ID,
						0)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

		if (isQik) 
		{
			// This IM row carries the custom protocol string that isQikId and getPresence match
			// on, so contacts added here are found by those reads.
			list.add(ContentProviderOperation
					.newInsert(
							android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							android.provider.ContactsContract.Data.RAW_CONTACT_ID,
							0)
					.withValue(
							android.provider.ContactsContract.Data.MIMETYPE,
							Im.CONTENT_ITEM_TYPE)
					.withValue(Im.DATA, qikName)
					.withValue(Im.TYPE, Im.TYPE_OTHER)
					.withValue(Im.LABEL,
							QikUtil.getString(R.string.contactItemTitle))
					.withValue(Im.PROTOCOL,
							Im.PROTOCOL_CUSTOM)
					.withValue(Im.CUSTOM_PROTOCOL,
							"com.obnetra.android.protocol")
					.build());
		}

		return list;
	}

	public int getPresence(String lookupKey) {
		Cursor cursor = null;
		try {
			String protocol = "com.obnetra.android.protocol";
			Uri uri = Data.CONTENT_URI;
			// Queries the data table directly with LOOKUP_KEY in the selection, not through
			// contentUri, so the key is matched as stored and not re-resolved. Only the mode
			// column is projected, and the first matching row decides the result.
			String[] projection = { "mode" };
			String selection = Im.CUSTOM_PROTOCOL + " = ? AND "
					+ Data.LOOKUP_KEY + "=?";
			String[] selectionArgs = { protocol, lookupKey };

			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				int result = cursor.getInt(0);
				// A stored -1 is reported as 0. This keeps -1 from this method meaning only that
				// no row of the app's protocol exists for this key.
				if (result == -1) {
					return 0;
				} else {
					return result;
				}
			} else {
				return -1;
			}
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Walks rows from 0 until getPhoneByIndex gives null, so the first row with an empty number
	 * ends the list. The LinkedHashSet keeps rows in first-seen order.
	 */
	public List<Phone> getPhones(String lookupKey) {
		Cursor cursor = null;
		try {
			Set<Phone> phones = new LinkedHashSet<Phone>();
			cursor = createCursor(lookupKey, CursorType.CURSOR_PHONE);
			int index = 0;
			Phone phone;
			do {
				phone = getPhoneByIndex(cursor, index);
				if (phone != null) {
					phones.add(phone);
				}
				index++;
			} while (phone != null);
			return new ArrayList<Phone>(phones);
		} finally {
			closeCursor(cursor);
		}
	}

	public List<ContactData> getContactData(String lookupKey) {
		Cursor cursor = null;
		try {
			// The TreeSet orders items with ContactData.TypeComparator. Of two items that the
			// comparator ranks equal, only the first added is kept.
			Set<ContactData> data = new TreeSet<ContactData>(
					new ContactData.TypeComparator());
			cursor = createCursor(lookupKey,
					CursorType.CURSOR_PHONE,
					CursorType.CURSOR_EMAIL,
					CursorType.CURSOR_QIKID);
			int index = 0;
			ContactData cd;
			// Unlike getPhones, this loop covers every row by count, so rows that give null (other
			// IM protocols, empty numbers) are skipped rather than ending it. A null cursor or
			// zero rows gives an empty list.
			do {
				cd = getContactDataByIndex(cursor, index);
				if (cd != null) {
					data.add(cd);
				}
				index++;
			} while (cursor != null && index < cursor.getCount());
			return new ArrayList<ContactData>(data);
		} finally {
			closeCursor(cursor);
		}
	}

    // Shortcut types: 2 - regular contact, 3 - favorite, 4 - starred
    public void syncShortcutsWithFaves()
    {
        // Returns without changes if the database cannot be opened.
        DB db =  DB.openDatabase();
        if (db == null || context == null) return;
        Shortcut[] faves = getFavoriteContacts();
        // A null favorites result comes from a failed query and is treated as no favorites. In
        // that case the removal pass below deletes every type 3 and 4 shortcut.
        faves = faves != null ? faves : new Shortcut[0];
        
        int max_faves_limit = 15;
        // add all faves to shortcut
        int qikCounter = 0;
        // At most 15 new favorite shortcuts are added per call. Favorites that already have a
        // shortcut of any type are skipped and do not count toward the limit.
        for ( int i = 0; i < faves.length && qikCounter < max_faves_limit; i++ )
        {
            if ( db.getShortcut(faves[i].lookupKey) == null )
            {
                db.addShortcut(3, faves[i].lookupKey);
                qikCounter++;
            }
        }
        
        // remove all fave shortcuts that aren't in currently in fave list
        Shortcut[] results = db.getShortcuts();
        if ( results != null )
        {
            // Matching is by lookup key only: a type 3 or 4 shortcut whose key is not among the
            // current favorites is deleted.
            for ( int i = 0 ; i < results.length; i++ )
            {
                if ((results[i].shortcutType == 3 || results[i].shortcutType == 4 )   && 
                     !containsShortcut(faves, results[i]))
                {
                    db.deleteShortcut(results[i].shortcutId);
                }
            }
            
            // finally check again for non-faves that have become faves after renaming lookupkeys and convert
            // them back to faves since we haven't deleted them.
            results = db.getShortcuts();
            // Re-reads the table after the deletions, so this pass sees only the rows that
            // survived.
            if ( results != null )
            {
                for ( int i = 0 ; i < results.length; i++ )
                {
                    // A shortcut of another type whose key is now a favorite becomes type 3. For
                    // example, a type 2 shortcut for a newly starred contact is not re-added by
                    // the first loop, so it is converted here.
                    if ( results[i].shortcutType != 3 && results[i].shortcutType != 4 &&
                        containsShortcut(faves, results[i]))
                    {
                        results[i].shortcutType = 3;
                        db.setShortcutType(results[i].lookupKey, 3);
                    }
                    
                    // Any type outside 2, 3 and 4 whose key is not a favorite is reset to 2, the
                    // regular type.
                    if ( results[i].shortcutType != 2
                        && results[i].shortcutType != 3
                        && results[i].shortcutType != 4
                        && !containsShortcut(faves, results[i]))
                    {
                        results[i].shortcutType = 2;
                        db.setShortcutType(results[i].lookupKey, 2);
                    }
                }
            }
        }
    }
    
    // Convenience method to return shortcuts for the favorite contacts
	public Shortcut[] getFavoriteContacts()
	{
		// QikUtil.isMyTouch picks the source: either data rows of one custom favorites MIME type,
		// or the STARRED flag on the contacts table.
		if (QikUtil.isMyTouch())
            return getShortcutsForTmoFaves();
        else
        	return getShortcutsForStarredContacts();
	}

    private Shortcut[] getShortcutsForTmoFaves()
    {
        // Only LOOKUP_KEY is projected, which is the one column readShortcutsFromCursorAndCloseIt
        // reads.
        final Cursor cursor = context.getContentResolver().query(
            ContactsContract.Data.CONTENT_URI,
            new String[] { ContactsContract.Data.LOOKUP_KEY },
            ContactsContract.Data.MIMETYPE + " = ?",
            new String[] { "vnd.android.cursor.item/vnd.tmobile.faves" },
            null);

        return readShortcutsFromCursorAndCloseIt(cursor);
    }

    private Shortcut[] getShortcutsForStarredContacts()
    {
    	// All contact columns are returned, but the reader uses only LOOKUP_KEY, which the
    	// contacts table also has.
    	final Cursor cursor = context.getContentResolver().query(
        				ContactsContract.Contacts.CONTENT_URI,
        				null,
        				ContactsContract.Contacts.STARRED + " = 1",
        				null,
        				null);

        return readShortcutsFromCursorAndCloseIt(cursor);
    }
    
    private Shortcut[] readShortcutsFromCursorAndCloseIt(Cursor cursor)
    {
        if ( cursor == null ) {
            // null, not an empty array, signals that the query failed; syncShortcutsWithFaves
            // turns it into an empty array.
            return null;
        }

        // Every shortcut built here is type 3 whatever its source. Contacts without a phone or
        // email row are left out.
        LinkedList<Shortcut> list = new LinkedList<Shortcut>();
        try {
            while ( cursor.moveToNext() )
            {
                String result = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY));
                if (hasContactData(result))
                {
                    Shortcut shortcut = new Shortcut();
                    shortcut.shortcutType = 3;
                    shortcut.lookupKey = result;
                    list.add(shortcut);
                }
            }
        } finally {
            // Closes the cursor it was given, so callers must not use it afterwards.
            cursor.close();
        }
        
        return list.toArray(new Shortcut[list.size()]);
    }

    // A contact may be marked a favorite but have no phone or email
    private boolean hasContactData(String lookupKey)
    {
        Cursor cursor = null;
        try
        {
            // Runs one query per candidate favorite, matching phone or email rows for this lookup
            // key.
            cursor = QikApp.context().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.LOOKUP_KEY + " = ?" +
                " AND (" + ContactsContract.Data.MIMETYPE + " = ?" +
                " OR " + ContactsContract.Data.MIMETYPE + " = ?)",
                new String[] {
                    lookupKey,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                },
                null);
            return cursor.getCount() > 0;
        } 
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    private boolean containsShortcut(Shortcut[] faves, Shortcut shortcut )
    {
        if ( faves == null || faves.length == 0 || shortcut == null )
            return false;
        for ( int x = 0; x < faves.length; x++ )
        {
            // Compares lookup keys only; shortcut ids and types play no part in the match.
            if ( faves[x].lookupKey.equals(shortcut.lookupKey) )
                return true;
        }
        return false;
    }
    
	public static String[] getPhonesAsStrings(Collection<Phone> phones) 
	{
		// Numbers keep the collection's iteration order. A null collection gives null, and an
		// empty one gives an empty array.
		if (phones == null) 
		{
			return null;
		}
		String[] strings = new String[phones.size()];
		Iterator<Phone> iterator = phones.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			strings[i] = iterator.next().getNumber();
			i++;
		}
		return strings;
	}

	public static String[] getEmailsAsStrings(Collection<String> emails) 
	{
		// Same conversion as getPhonesAsStrings for plain email strings, with the same null and
		// empty handling.
		if (emails == null) 
		{
			return null;
		}
		String[] strings = new String[emails.size()];
		Iterator<String> iterator = emails.iterator();
		int i = 0;
		while (iterator.hasNext()) 
		{
			strings[i] = iterator.next();
			i++;
		}
		return strings;
	}

	// IContactsManager: contacts are named by their lookup keys

	public Uri KContactsListContentUri() {
		return Contacts.CONTENT_URI;
	}

	public String KColumnId() {
		return Contacts._ID;
	}

	public String KColumnLookupKey() {
		return Contacts.LOOKUP_KEY;
	}

	/**
	 * Selection for KContactsListContentUri; it is the same clause getShortcutsForStarredContacts
	 * uses.
	 */
	public String getStarredClause() {
		return Contacts.STARRED + " = 1";
	}

	/**
	 * The ContactKey overloads pass only the key's lookup key to the String versions.
	 */
	public String getStarred(ContactKey contactKey) {
		return getStarred(contactKey.getLookupKey());
	}

	public String getName(ContactKey contactKey) {
		return getName(contactKey.getLookupKey());
	}

	public String getPhone(ContactKey contactKey) {
		return getPhone(contactKey.getLookupKey());
	}

	public String getEmail(ContactKey contactKey) {
		return getEmail(contactKey.getLookupKey());
	}

	public Collection<Phone> getPhones(ContactKey contactKey) {
		return getPhones(contactKey.getLookupKey());
	}

	public int getPresence(ContactKey contactKey) {
		return getPresence(contactKey.getLookupKey());
	}

	public Bitmap getPhoto(ContactKey contactKey) {
		return getPhoto(contactKey.getLookupKey());
	}

	/**
	 * Google Talk accounts are not read from ContactsContract: always null.
	 */
	public String getGtalk(ContactKey contactKey) {
		return null;
	}

	/**
	 * Changes are not tracked by version here: the version is always 0 and there is no list.
	 */
	public int getCurrentVersion() {
		return 0;
	}

	public List<ContactKey> findChangedContacts(int fromVersion) {
		return null;
	}

	/**
	 * Runs one data query per contact through getPhones, so the cost grows with the number of
	 * contacts.
	 */
	public List<Phone> getAllPhones() {
		List<Phone> phones = new ArrayList<Phone>();
		for (ContactKey key : getAllContacts()) {
			phones.addAll(getPhones(key));
		}
		return phones;
	}

	/**
	 * Fills the caller's map and replaces any entry it already holds for the same key.
	 */
	public void fillPhonesMap(Map<ContactKey, Collection<Phone>> phones) {
		for (ContactKey key : getAllContacts()) {
			phones.put(key, getPhones(key));
		}
	}

	private List<ContactKey> getAllContacts() {
		List<ContactKey> keys = new ArrayList<ContactKey>();
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.LOOKUP_KEY }, null, null, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				// Column 1 is LOOKUP_KEY and column 0 is _ID, following the projection order
				// above.
				keys.add(new ContactKey(cursor.getString(1), cursor.getInt(0)));
			}
		} finally {
			closeCursor(cursor);
		}
		return keys;
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

    private String getLookupKeyFromIntent(Intent intent)
    {
        String lookupKey = null;
        Cursor cursor = null;
        // Queries the intent's data URI itself and expects a row with a LOOKUP_KEY column. An
        // empty result gives a null key.
        Uri intentUri = intent.getData();
        try
        {
            cursor = QikApp.context().getContentResolver().query(
                    intentUri,
                    null, // list of all columns
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                lookupKey = cursor.getString(
                        cursor.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return lookupKey;
    }

    // Convenience implementation of the getPhones(String) method that's given an intent instead of
    // the lookupKey directly.
    public List<Phone> getPhones(Intent intentUri)
    {
        String lookupKey = getLookupKeyFromIntent(intentUri);
        // Returns null when the intent's URI yields no lookup key.
        return lookupKey != null ? getPhones(lookupKey) : null;
    }

    // Convenience implementation of the getContactData(String) method that's given an intent instead of
    // the lookupKey directly.
    public List<ContactData> getContactData(Intent intent)
    {
        String lookupKey = getLookupKeyFromIntent(intent);
        return lookupKey != null ? getContactData(lookupKey) : null;
    }

    public String getLookupKey(Cursor cursor) {
        // Reads from the cursor's current row, so the caller must position the cursor first.
        return cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY));
    }

    public void registerObserver(ContentObserver observer) {
        // With notifyForDescendants true, changes to any URI below Contacts.CONTENT_URI also reach
        // the observer.
        QikApp.context().getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, observer);
    }
}
