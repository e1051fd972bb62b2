package com.obnetra.android.contacts.account;

import android.accounts.Account;

/**
 * The system account under which the app's contacts are synced.
 */
public interface QikAccountManager {

	/**
	 * @return the app's account, or null when there is none
	 */
	Account getQikAccount();

	/**
	 * Creates the app's account for the user unless it exists.
	 */
	void ensureQikAccExistence(String username);
}
