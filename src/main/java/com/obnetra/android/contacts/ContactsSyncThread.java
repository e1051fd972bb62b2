/*
 * Runs one low-priority ContactsSynchronizer.performSync pass on its own thread, then calls the
 * service callback in a finally block, so the service can accept new sync requests even if the
 * pass throws.
 */
package com.obnetra.android.contacts;

import android.accounts.Account;
import android.content.Context;

public class ContactsSyncThread extends Thread {

	private ContactsSyncAdapterService.SyncThreadCallback callback;

	private ContactsSynchronizer synchronizer;

	private Account account;

	private boolean forceUpdate;
	
	public ContactsSyncThread(Context context, ContactsSyncAdapterService.SyncThreadCallback callback, Account account, boolean forceUpdate) {
		super();
		this.callback = callback;
		this.account = account;
		this.forceUpdate = forceUpdate;
		synchronizer = new ContactsSynchronizer(context);
	}
	
	@Override
	public void run() {
		try {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			synchronizer.performSync(account, forceUpdate);
		} finally {
			
			callback.onStop();			
		}
	}
}
