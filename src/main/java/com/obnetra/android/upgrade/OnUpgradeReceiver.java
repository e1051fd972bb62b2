/*
 * On an upgrade broadcast, logs and, on SDK versions above 7, rewrites this package's rows in the
 * contacts provider's status updates. Their label is pointed at the app name resource and their
 * status text is cleared. onReceive does not use its context or intent; the update goes through
 * QikApp's content resolver and application context, which must be ready when the broadcast
 * arrives.
 */
package com.obnetra.android.upgrade;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.StatusUpdates;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

/** Performs the necessary actions after the application has been upgraded. */
public class OnUpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = OnUpgradeReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        QLog.d(TAG, "Qik Application has been upgraded to the (hopefully) next version. Performing neseccary actions: ");
        if (QikUtil.getSDKVersion() > 7) updateStatusLabel();
	}
    /** Points the status label of this package's status updates at app_name and clears the status text. */
    public void updateStatusLabel() {
		QLog.d(TAG, "\tupdating STATUS_LABEL ID and resetting STATUS in StatusUpdates...");
		ContentValues cv = new ContentValues();
		cv.put(StatusUpdates.STATUS_LABEL, R.string.app_name);
		// The String cast picks the put(String, String) overload, so a null is stored; an untyped
		// null would make the call ambiguous.
		cv.put(StatusUpdates.STATUS, (String) null);
		// Only rows whose resource package is this app's package name are changed.
		int updated = QikApp.cr().update(StatusUpdates.CONTENT_URI, cv, StatusUpdates.STATUS_RES_PACKAGE + " = ?", new String[]{QikApp.appContext.getPackageName()});
		QLog.d(TAG, "\t... " + updated + " rows updated");
	}
}
