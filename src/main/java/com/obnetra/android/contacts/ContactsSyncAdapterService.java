/*
 * Runs a contacts sync in the background when asked. The sync framework binds to the service and
 * gets the binder of an inner AbstractThreadedSyncAdapter, whose onPerformSync only sends
 * ACTION_START_SYNC back to this same service. onStart then starts a ContactsSyncThread for the
 * first account of the app's account type on ACTION_START_SYNC, or interrupts the running thread
 * on ACTION_STOP_SYNC. syncThread is set under the service lock in startSync and cleared under the
 * same lock by SyncThreadCallback when the thread ends, so a start request is ignored while a
 * thread is registered.
 */
package com.obnetra.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

/** 
 * Main service class for the explicit contacts synchronization. 
 */
public class ContactsSyncAdapterService extends Service {
	public static final String ACTION_START_SYNC = "com.obnetra.android.startSync";

	public static final String ACTION_STOP_SYNC = "com.obnetra.android.stopSync";

	/** Parameter for the intent, ACTION_START_SYNC */
	public static final String FORCE_UPDATE_KEY = "forceUpate";
	
	private enum SyncState {
		STARTED,
		STOPED
	}

	private SyncAdapterImpl syncAdapter = null;

	private ContactsSyncThread syncThread = null;
	
	private SyncThreadCallback syncThreadCallback = new SyncThreadCallback();
	
	private SyncState state = SyncState.STOPED;
		
	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new SyncAdapterImpl(getApplicationContext());
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Outside the M2M application the service does no work and stops itself on every start
		// request.
		if (QikUtil.isM2MApplication() == false) {
			stopSelf();
			return;
		}
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_START_SYNC.equals(intentAction)) {
				// We will need to start force sync
				QLog.v("ContactsSync", "Sync Start intent recieved");
				// If the extra is missing, the sync is not forced.
				boolean forceUpdate = intent.getBooleanExtra(FORCE_UPDATE_KEY, false);
				startSync(forceUpdate);
			} else if (ACTION_STOP_SYNC.equals(intentAction)) {
				QLog.v("ContactsSync", "Sync Stop intent recieved");
				stopSync();
			}
		}
	}

	private synchronized void stopSync() {
		// Only interrupts the thread: syncThread stays set until the thread's callback clears it,
		// so a start request that arrives before the interrupted thread exits is ignored by
		// startSync.
		if (syncThread != null) 
		{
			syncThread.interrupt();
			state = SyncState.STOPED;
			QLog.v("ContactsSync", "Sync stopped");
		}
	}

	private synchronized void startSync(boolean forceUpdate) {
		
		// A start request while a thread is still registered is dropped, and its forceUpdate flag
		// is lost with it.
		if (syncThread == null)
		{
			Account account = getAccount();
			if (account != null)
			{
				syncThread = new ContactsSyncThread(this, syncThreadCallback, account, forceUpdate);
				syncThread.start();
				state = SyncState.STARTED;
				QLog.v("ContactsSync", "Sync started");	
			} 	
		}
	}

    private Account getAccount() {
    	Account account = null;
        AccountManager accountManager = (AccountManager) QikApp.appContext.getSystemService(Context.ACCOUNT_SERVICE);        
	    Account[] accounts = accountManager.getAccountsByType(QikUtil.getAccountType());
        // If several accounts match, only the first one returned is synced; if none match, null is
        // returned and startSync starts nothing.
        if (accounts.length > 0) 
        {
        	account = accounts[0];
        	
        }
        else
        {
        	QLog.w("ContactsSync", "There is no Qik accounts, sync failed");
        }
        return account;
    }
	
	@Override
	public void onDestroy() {
		// Asks a running sync thread to stop by interrupting it before the service is torn down.
		stopSync();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)	{
		IBinder ret = null;
		ret = syncAdapter.getSyncAdapterBinder();
		return ret;
	}

	private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		
		/**
		 * Creates the synchronizer for our provider.
		 * 
		 * @param context
		 *            Context of the service.
		 */
		public SyncAdapterImpl(Context context) {
			// The true argument is AbstractThreadedSyncAdapter's autoInitialize flag.
			super(context, true);
		}

		/**
		 * The update thread that starts the synchronization. It is not really
		 * dane here, but deligated to the ContactsSyncAdapterService (this).
		 * 
		 * @see android.content.AbstractThreadedSyncAdapter#onPerformSync(android.accounts.Account,
		 *      android.os.Bundle, java.lang.String,
		 *      android.content.ContentProviderClient,
		 *      android.content.SyncResult)
		 */
		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			QLog.i("ContactsSync", "Contacts sync is initiated...");
			
			
			// The framework's account argument is not used: the service's startSync picks the
			// account itself, and a missing force extra means a non-forced sync, so framework
			// syncs pass through the same single-thread check as explicit intents.
			Intent intent = new Intent(ContactsSyncAdapterService.this, ContactsSyncAdapterService.class);
			intent.setAction(ContactsSyncAdapterService.ACTION_START_SYNC);
			startService(intent);
		}

	}
	
	public class SyncThreadCallback{
		public void onStop(){
			// Clearing under the service lock matches the synchronized startSync and stopSync, so
			// a start request sees either the old thread or null.
			synchronized (ContactsSyncAdapterService.this) {
				syncThread = null;
			}
			
		}
	}
}
