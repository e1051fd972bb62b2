/*
 * Identifies a contact by a lookup key and an integer id; equality and hashing combine both fields
 * and allow a null lookup key.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.utilities.StringUtils;

public class ContactKey {
	private String lookupKey;
	private int id;
	
	public ContactKey(String lookupKey, int id) {
		this.lookupKey = lookupKey;
		this.id = id;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public int getId() {
		return id;
	}
	
	@Override
	public boolean equals(Object o) {
		// Differing hashes reject quickly; equal keys always hash alike.
		if (o instanceof ContactKey && o.hashCode() == hashCode()) {
			ContactKey co = (ContactKey)o;
			return StringUtils.equals(lookupKey, co.lookupKey) && id == co.id;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// E.g. id 5 with a null key hashes to 5; int addition wraps on overflow.
		int result = id;
		if (lookupKey != null) {
			result += lookupKey.hashCode();
		}
		return result;
	}
}
