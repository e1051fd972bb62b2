package com.obnetra.android.contacts;

import java.io.Serializable;

/**
 * Holder that PersistentStore writes: the phone-book entries read for the server (a list of IdPhonePair).
 */
public class PersistentSaveACDBContacts implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object value;

	public PersistentSaveACDBContacts(Object value) {
		this.value = value;
	}

	public Object get() {
		return value;
	}
}
