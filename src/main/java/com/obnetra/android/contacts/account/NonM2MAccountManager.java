package com.obnetra.android.contacts.account;

import android.accounts.Account;

/**
 * Outside the video chat application no account is kept and nothing is synced.
 */
public class NonM2MAccountManager implements QikAccountManager {

	public Account getQikAccount() {
		return null;
	}

	public void ensureQikAccExistence(String username) {
	}
}
