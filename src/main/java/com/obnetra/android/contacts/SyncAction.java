package com.obnetra.android.contacts;

/**
 * Actions that move the contacts synchronization from one state to another.
 */
public enum SyncAction {
	CSA_START,
	CSA_STOP,
	CSA_PAUSE,
	CSA_CONTINUE,
	CSA_GOTO_NEXT
}
