/*
 * Answers lookups with queries to the Android contacts provider through the context's
 * ContentResolver. A phone goes through the PhoneLookup filter URI and a name through the Contacts
 * filter URI with an exact-match check. A Qik id goes from a raw contact's sync1 column to its
 * contact id, then to that contact's lookup key. Cursors are closed in finally blocks.
 */
package com.obnetra.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;

/**
 * Maps phones, names and Qik ids to contact keys: the ContactsContract lookup key and contact id.
 * Every method returns null for empty input or no match.
 */
public class ContactsByContractFinder implements ContactsFinder {

    public static final String TAG = "ContactsByContractFinder";

    private Context context;

    public ContactsByContractFinder(Context context) {
        this.context = context;
    }

    private int lookupKeyIndex(Cursor cursor) {
        return cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
    }

    /**
     * Reads the LOOKUP_KEY and _ID columns of the current row; getColumnIndexOrThrow throws
     * IllegalArgumentException if either is missing.
     */
    private ContactKey key(Cursor cursor) {
        return new ContactKey(cursor.getString(lookupKeyIndex(cursor)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));
    }

    private int nameIndex(Cursor cursor) {
        return cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
    }

    @Override
    public ContactKey contactKeyByPhone(String phone) {
        ContactKey result = null;
        if (!TextUtils.isEmpty(phone)) {
            Cursor cursor = null;
            try {
                // Encoding keeps characters such as '+' or spaces intact in the URI path. When
                // several contacts share the number, the first row is used.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phone));
                cursor = context.getContentResolver().query(uri, null, null,
                        null, null);
                if (cursor.moveToFirst()) {
                    result = key(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    @Override
    public ContactKey contactKeyByName(String name) {
        ContactKey result = null;
        if (!TextUtils.isEmpty(name)) {
            Cursor cursor = null;
            try {
                // The filter URI can return names that only partly match, e.g. "Anna" for "Ann".
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                        Uri.encode(name));
                cursor = context.getContentResolver().query(uri, null, null,
                        null, null);
                // Only an exact, case-sensitive display-name match is kept. When several rows
                // match, the last one read wins.
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(nameIndex(cursor)))) {
                        result = key(cursor);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    @Override
    public ContactKey contactKeyByQikId(String qikId) {
        ContactKey result = null;
        if (!TextUtils.isEmpty(qikId)) {
            // Finds the contact id of the raw contact whose sync1 equals qikId and whose deleted
            // flag is "0". The first such row is used.
            Cursor resolvedQikIdCursor = context.getContentResolver().query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        CollectionUtils.array(new String[] {ContactsContract.RawContacts.CONTACT_ID}),
                        "sync1 = ? AND deleted = ?",
                        new String[] {qikId, "0"},
                        null);
            Cursor lookupKeyCursor = null;
            try {
                if (resolvedQikIdCursor.moveToFirst()) {
                    int contactId = resolvedQikIdCursor.getInt(0);

                    // Second query: the lookup key of the aggregate contact whose _id equals that
                    // contact id, with the selection built by CursorUtils.
                    lookupKeyCursor = context.getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI,
                            CollectionUtils.array(new String[] {ContactsContract.Contacts.LOOKUP_KEY}),
                            CursorUtils.where("_id").eq(contactId).toString(),
                            null, null);

                            if (lookupKeyCursor.moveToFirst()) {
                                // The key pairs the lookup key with the contact id from the first
                                // query. If no contact row matches, the result stays null.
                                result = new ContactKey(lookupKeyCursor.getString(0), contactId);
                            }
                }
            } finally {
                // Both cursors are closed here, whether or not the second query ran.
                if (resolvedQikIdCursor != null) {
                    resolvedQikIdCursor.close();
                }
                if (lookupKeyCursor != null) {
                    lookupKeyCursor.close();
                }
            }
        }
        return result;
    }

}
