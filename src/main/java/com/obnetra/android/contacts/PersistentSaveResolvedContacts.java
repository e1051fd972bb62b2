package com.obnetra.android.contacts;

import java.io.Serializable;

/**
 * Holder that PersistentStore writes: the contacts the server resolved (a list of QikContact).
 */
public class PersistentSaveResolvedContacts implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object value;

	public PersistentSaveResolvedContacts(Object value) {
		this.value = value;
	}

	public Object get() {
		return value;
	}
}
