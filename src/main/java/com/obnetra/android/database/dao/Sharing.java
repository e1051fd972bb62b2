/*
 * Records requests to share a stream to Facebook, Twitter, YouTube, SMS or email by writing a
 * sharing entry through DB, after checking that the stream id is positive. For Twitter, YouTube
 * and Facebook it also checks that a usable profile exists. Availability comes from an int stored
 * per network name in the app's shared preferences file, with fallbacks for Twitter (stored
 * credentials) and SMS (available by default). SMS sharing also queues an outbox message. Each
 * outcome is only logged with localized text, and nothing is returned to the caller.
 */
package com.obnetra.android.database.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.utilities.QLog;

/**
 * DAO for stream sharing
 */
public class Sharing {

    private static final String TAG = "Sharing";

    public static final String XMPPCLIENT_TAG = "XMPPClient";

    public static final String FACEBOOK = "facebook";

    public static final String TWITTER = "twitter";

    public static final String YOUTUBE = "youtube";

    public static final String SMS = "sms";

    /**
     * Each network string also serves as the preference key that getNetworkStatus reads.
     */
    public static final String[] NETWORKS = new String[] {FACEBOOK, TWITTER, YOUTUBE, SMS};

    private static DB getDB() {
        return DB.getInstance();
    }

    public static boolean isNetworkAvailable(String network) {
        // True when the status is 0 or higher; a stored negative value, or a missing one with no
        // fallback, means unavailable.
        return getNetworkStatus(network) >= 0;
    }

    private static int getNetworkStatus(String network) {
        SharedPreferences preferences = QikApp.appContext.getSharedPreferences(
                QikApp.appContext.getString(R.string.file_preferences),
                Context.MODE_PRIVATE);
        final char PROFILE_IS_OK = 0;
        // -1 is the default when the network has no stored status.
        int status = preferences.getInt(network, -1);
        // Twitter with no stored status counts as ready when both the username and password keys
        // exist; their values are not checked.
        if (status == -1 && Sharing.TWITTER.equals(network)) {
            if (preferences.contains("twitterUsername") &&
                    preferences.contains("twitterPassword")) {
                status = PROFILE_IS_OK;
            }
        }
        // SMS needs no profile, so a missing status becomes 0, while a stored negative value is
        // still returned as is.
        if (status == -1 && Sharing.SMS.equals(network)) {
            status = PROFILE_IS_OK;
        }
        return status;
    }

    public static void shareToTwitter(StreamMetadataImpl stream, String title) {
        QLog.v(TAG, "Sharing stream to Twitter. Stream ID: " + stream.getStreamId() + "; Stream UUID: " + stream.getUuid());
        // Ids of 0 or less are rejected before any network check or database write.
        if (stream.getStreamId() > 0 && isNetworkAvailable(TWITTER)) {
            // Twitter passes the caller's title as text and true as the last argument, while
            // YouTube and Facebook pass saved standard text and false.
            getDB().setStreamSharing(stream.getStreamId(), TWITTER, title, null, true);
            QLog.v(TAG, String.format(QikApp.appContext.getString(R.string.qtn_qik_share_progress), QikApp.appContext.getString(R.string.twitter)));
        } else {
            QLog.v(TAG, QikApp.appContext.getString(R.string.qtn_qik_share_nothing));
        }
    }

    public static void shareToYoutube(StreamMetadataImpl stream) {
        QLog.v(TAG, "Sharing stream to Youtube. Stream ID: " + stream.getStreamId() + "; Stream UUID: " + stream.getUuid());
        if (stream.getStreamId() > 0 && isNetworkAvailable(YOUTUBE)) {
            // The text argument is null when no YouTube standard text is saved.
            getDB().setStreamSharing(stream.getStreamId(), YOUTUBE, getYoutubeOptMessage(), null, false);
            QLog.v(TAG, String.format(QikApp.appContext.getString(R.string.qtn_qik_share_progress), QikApp.appContext.getString(R.string.youtube)));
        } else {
            QLog.v(TAG, QikApp.appContext.getString(R.string.qtn_qik_share_nothing));
        }
    }

    public static void shareViaSMS(StreamMetadataImpl stream, String recipientPhone) {
        shareViaSMS(stream, recipientPhone, null);
    }

    public static void shareViaSMS(StreamMetadataImpl stream, String recipientPhone, String recipientName) {
        QLog.v(TAG, "Sharing stream via SMS. Phone: " + recipientPhone + "; Stream ID: " + stream.getStreamId() + "; Stream UUID: " + stream.getUuid());
        // SMS does not call isNetworkAvailable, so a stored negative SMS status does not block
        // sharing here.
        if (stream.getStreamId() > 0) {
            // Records the sharing entry first, then queues an outbox message with the stream id,
            // UUID, title and phone number.
            getDB().setStreamSharing(stream.getStreamId(), Sharing.SMS, null, recipientPhone, true);
            getDB().addMessageToOutbox(stream.getStreamId(), stream.getUuid(), stream.getTitle(), recipientPhone);
            // The log names the recipient when a name is given, and otherwise the phone number.
            if (recipientName != null)
                QLog.v(TAG, String.format(QikApp.appContext.getString(R.string.qtn_sharing_with_s), recipientName));
            else
                QLog.v(TAG, String.format(QikApp.appContext.getString(R.string.qtn_sharing_with_s), recipientPhone));
        } else {
            QLog.v(TAG, QikApp.appContext.getString(R.string.qtn_qik_share_nothing));
        }
    }

    public static void shareViaEmail(StreamMetadataImpl stream, String recipientMail, String recipientName) {
        QLog.v(TAG, "Sharing stream via Email. Stream ID: " + stream.getStreamId() + "; Stream UUID: " + stream.getUuid());
        if (stream.getStreamId() > 0) {
            // Email uses the literal key "email", which is not in NETWORKS and has no availability
            // check.
            getDB().setStreamSharing(stream.getStreamId(), "email", null, recipientMail, false);
            if (recipientName != null)
                QLog.v(TAG, String.format(QikApp.appContext.getString(R.string.qtn_sharing_with_s), recipientName));
            else
                QLog.v(TAG, String.format(QikApp.appContext.getString(R.string.qtn_sharing_with_s), recipientMail));
        } else {
            QLog.v(TAG, QikApp.appContext.getString(R.string.qtn_qik_share_nothing));
        }
    }

    public static void shareToFacebook(StreamMetadataImpl stream) {
        QLog.v(TAG, "Sharing stream to Facebook. Stream ID: " + stream.getStreamId() + "; Stream UUID: " + stream.getUuid());
        if (stream.getStreamId() > 0 && isNetworkAvailable(FACEBOOK)) {
            getDB().setStreamSharing(stream.getStreamId(), FACEBOOK, getFacebookOptMessage(), null, false);
            QLog.v(TAG, String.format(QikApp.appContext.getString(R.string.qtn_qik_share_progress), QikApp.appContext.getString(R.string.facebook)));
        } else {
            QLog.v(TAG, QikApp.appContext.getString(R.string.qtn_qik_share_nothing));
        }
    }

    private static String getFacebookOptMessage() {
        // Returns null when no Facebook standard text was saved.
        return QikApp.appContext.getSharedPreferences(QikApp.appContext.getString(R.string.file_preferences), Context.MODE_PRIVATE).getString("facebookStandardText", null);
    }

    private static String getYoutubeOptMessage() {
        return QikApp.appContext.getSharedPreferences(QikApp.appContext.getString(R.string.file_preferences), Context.MODE_PRIVATE).getString("youtubeStandardText", null);
    }

}
