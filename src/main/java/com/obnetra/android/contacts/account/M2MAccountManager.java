/*
 * Reads and creates the app's system account through AccountManager. getQikAccount returns the
 * first account of the app's type, and ensureQikAccExistence adds an account only when none of
 * that type has the user's name.
 */
package com.obnetra.android.contacts.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

/**
 * The video chat application keeps one account of the app's type for the signed-in user; its
 * contacts are synced automatically by the contacts sync adapter.
 */
public class M2MAccountManager implements QikAccountManager {

	private static final String TAG = "ContactsSync";

	public Account getQikAccount() {
		Account[] accounts = AccountManager.get(QikApp.context()).getAccountsByType(QikUtil.getAccountType());
		// With several accounts of the type, the first one the system lists is used.
		return accounts.length > 0 ? accounts[0] : null;
	}

	public void ensureQikAccExistence(String username) {
		AccountManager accountManager = AccountManager.get(QikApp.context());
		for (Account account : accountManager.getAccountsByType(QikUtil.getAccountType())) {
			if (account.name.equals(username)) {
				return;
			}
		}
		Account account = new Account(username, QikUtil.getAccountType());
		if (accountManager.addAccountExplicitly(account, null, null)) {
			// The new account is made syncable and auto-synced for contacts only when it was
			// actually added.
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			QLog.i(TAG, "Account created for " + username);
		}
	}
}
