package com.obnetra.android.contacts;

import java.io.Serializable;

/**
 * Holder that PersistentStore writes: how many resolved contacts were written to the phone book (an Integer).
 */
public class PersistentSavePushedContacts implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object value;

	public PersistentSavePushedContacts(Object value) {
		this.value = value;
	}

	public Object get() {
		return value;
	}
}
