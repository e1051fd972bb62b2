package com.obnetra.android.contacts;

import android.provider.ContactsContract.StatusUpdates;

/**
 * Presence modes of the app's contacts, as the contacts provider stores them.
 */
public final class Presence {

	/** Online and able to take a video call. */
	public static final int AVAILABLE = StatusUpdates.AVAILABLE;

	private Presence() {
	}
}
