package com.obnetra.android.contacts;

/**
 * States of the contacts synchronization. Progress is reckoned from the ordinal of the state up to
 * CSS_FINISHING, and a paused run is saved by ordinal, so CSS_FINISHING stays last and the order
 * stays as it is.
 */
public enum SyncState {
	CSS_INITIAL,
	CSS_WAITING_FOR_START,
	CSS_READING_ACDB,
	CSS_WAITING_FOR_RESUME,
	CSS_REQUESTING_SRV,
	CSS_WRITING_ACDB,
	CSS_FINISHING
}
