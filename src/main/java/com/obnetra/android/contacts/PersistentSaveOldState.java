package com.obnetra.android.contacts;

import java.io.Serializable;

/**
 * Holder that PersistentStore writes: a paused state and the state to resume (a Pair of SyncState ordinals).
 */
public class PersistentSaveOldState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object value;

	public PersistentSaveOldState(Object value) {
		this.value = value;
	}

	public Object get() {
		return value;
	}
}
