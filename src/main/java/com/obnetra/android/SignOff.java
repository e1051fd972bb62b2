package com.obnetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.obnetra.android.contacts.ContactsSyncAdapterService;
import com.obnetra.android.database.dao.CacheService;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.contacts.WebContacts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Web;
import com.obnetra.qikky.TitleBarNotificationHelper;

/**
 * Provides "Signing off" screen. Shows message and particular information and cleans up everything what was done during Sign In e.g. creating cache etc.
 */
public class SignOff extends Activity {

	/**
	 * Log tag of the class
	 */
	public static final String TAG = "SignOff";


	/**
	 * CLEANUP_COMPLETE indicate that process of cleaning everything is finished
	 */
	private static final int CLEANUP_COMPLETE = 0x1;

	/**
	 * Handler with CLEANUP_COMPLETE to use in current activity
	 */
	private MainHandler handler =	new MainHandler();

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signing_in);

		ViewStub headerStub = (ViewStub) findViewById(R.id.header_stub);
		if (QikUtil.isMyTouch()) {
			headerStub.setLayoutResource(R.layout.tmobile_header);
		} else {
			headerStub.setLayoutResource(R.layout.qik_header);
		}
		headerStub.inflate();

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setVisibility(View.INVISIBLE);

		TextView signingInText = (TextView) findViewById(R.id.subtitle);
		signingInText.setText(R.string.signing_off);

		// clean up everything in background, once
		new Thread() {
			public void run() {
				setPriority(MIN_PRIORITY);
				SignOff.this.doCleanUp();
			}

		}.start();
	}
	
	private void clearQikNotifications(){
		
		TitleBarNotificationHelper.cancelNotification(this, R.string.qtn_upload_finished_ticker);
		TitleBarNotificationHelper.cancelNotification(this, 2);
		TitleBarNotificationHelper.cancelNotification(this, 3);
	}


	/**
	 * All the clean up is done here
	 * 
	 */
	private void doCleanUp() {
		Intent intent = new Intent();
		intent.setClass(this, QikEngineService.class);
		stopService(intent);
		intent.setClass(this, NetworkService.class);
		stopService(intent);

		try {
			Intent contactsSync = new Intent(this, ContactsSyncAdapterService.class);
			contactsSync.setAction("com.obnetra.android.stopSync");
			startService(contactsSync);
		} catch (Throwable t) {
			QLog.w(TAG, "Failed to stop contacts syncronization");
		}
		
		// the server knows the contact list by the device id, so it goes first
		try {
			new WebContacts(Web.contacts()).delete();
		} catch (Exception e) {
			QLog.w(TAG, "Failed to delete contact list from server");
		}

		try {
			QikUtil.dropDeviceId();
		} catch (Exception e) {
			QLog.w(TAG, "Failed to dropDeviceId()");
		}
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		StreamMetadataDao.cleanupRequestedUploads();

		try {
			CacheService.dropCache();
		} catch (Exception e) {
			QLog.w(TAG, "Failed dropCache()");
		}

		try {
			QikUtil.dropAccount();
		} catch (Exception e) {
			QLog.w(TAG, "Failed to dropAccount()");
		}

		try {
			QikUtil.deleteQikIniFile();
		} catch (Exception e) {
			QLog.w(TAG, "Failed to dropAccount()");
		}

		try {
			QikUtil.cleanAllPreferences();
		} catch (Exception e) {
			QLog.w(TAG, "Failed to dropAccount()");
		}

		try {
			QikApp.appContext.getGlobal().clear();
		} catch (Exception e) {
			QLog.w(TAG, "Failed to clear global data");
		}

		try {
			//clear numbers from phone`s list
			CallLogProvider.getInstance().clean();
		} catch (Exception e) {
			QLog.w(TAG, "Failed to dropAccount()");
		}

		clearQikNotifications();
		
		// notify handler that we have finished.
		handler.sendEmptyMessage(CLEANUP_COMPLETE);

	}

	/**
	 * Handles {@link SignOff#CLEANUP_COMPLETE} message. finishes the activity
	 * 
	 * @see android.os.Handler
	 */
	class MainHandler extends Handler {
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// clean up completed, go to the home screen and finish
				case CLEANUP_COMPLETE:
					Intent intent = new Intent();
					intent.setClass(SignOff.this, HomeM2M.class);
					intent.addFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					SignOff.this.finish();
					break;
				default:
			}
		}
	}
}
