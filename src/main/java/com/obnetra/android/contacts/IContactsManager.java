/*
 * Declares the contact operations that the contract-based and people-based managers both provide:
 * per-key reads of phones, name, photo, presence and starred state, adding a contact, change
 * lookup by version, and the list URI and column names.
 */
package com.obnetra.android.contacts;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IContactsManager {

	int getCurrentVersion();

	List<ContactKey> findChangedContacts(int fromVersion);

	Collection<Phone> getPhones(ContactKey contactKey);

	List<Phone> getAllPhones();

	/**
	 * Fills the caller-supplied map in place instead of returning a new one.
	 */
	void fillPhonesMap(Map<ContactKey, Collection<Phone>> phones);

	void addContact(String name, String email, String phone);

	int getPresence(ContactKey contactKey);

	Bitmap getPhoto(ContactKey contactKey);

	String getName(ContactKey contactKey);

	String getPhone(ContactKey contactKey);

	String getEmail(ContactKey contactKey);

	String getGtalk(ContactKey contactKey);

	// star check:
	String getStarredClause();

	String getStarred(ContactKey contactKey);

	Uri KContactsListContentUri();

	String KColumnId();

	String KColumnLookupKey();
}
