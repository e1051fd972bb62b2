package com.obnetra.android.database.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;

/**
 * Tells the user how a queued share of a stream ended. Called from the sender thread, so the
 * message is shown on the main thread.
 */
public class SharingEndpoint {

    private static final String TAG = "SharingEndpoint";

    public static void reportSharingSuccess(Context context, int streamId) {
        report(context, streamId, R.string.srv_successfully_shared);
    }

    public static void reportSharingFailure(Context context, int streamId) {
        report(context, streamId, R.string.srv_cant_be_shared);
    }

    private static void report(final Context context, int streamId, final int message) {
        QLog.v(TAG, "Stream " + streamId + ": " + context.getString(message));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
