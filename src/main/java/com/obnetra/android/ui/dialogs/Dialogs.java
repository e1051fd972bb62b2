package com.obnetra.android.ui.dialogs;

/**
 * The dialogs that QikActivity screens show by id.
 */
public enum Dialogs {
	/** Waiting for the server; the screen that shows it builds it. */
	PREMIUM_PROGRESS(1001),
	/** A secure page could not be loaded because its certificate was refused. */
	HTTPS_ERROR(1002);

	public final int id;

	Dialogs(int id) {
		this.id = id;
	}
}
