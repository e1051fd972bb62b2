package com.obnetra.android.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnetra.android.ExitDialogBuilder;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatusStorage;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers of the whole app: the signed-in state, preferences, network and premium checks,
 * common dialogs, video playing and thumbnails, and version and device checks.
 * <p>
 * This is the plain Android build of the app, not a carrier's or a maker's edition: the carrier
 * and edition checks answer false.
 */
public class QikUtil {

    private static final String TAG = "QikUtil";

    private static final String ACCOUNT_TYPE = "com.obnetra.android.account";

    private static final String CONTACTS_HASH_KEY = "contacts_hash";

    private static final String AUTO_ANSWER_KEY = "auto_answer";

    private static final String DEV_KEY = "dev_mode";

    private static final String PHONE_KEY = "phone";

    private static final String TWITTER_TEXT_KEY = "twitterStandardText";

    private static final String TWITTER_EDIT_TEXT_KEY = "twitterEditText";

    /**
     * The result of the check made before a screen that needs the network goes on.
     */
    public enum StartupCheckStatus {
        STARTUP_OK, STARTUP_WIFI_REQUIRED
    }

    //
    // account and preferences
    //

    /**
     * @return the device id the server gave at sign-in, or null when signed off
     */
    public static String getDeviceId() {
        return QikPrefferences.getDeviceId();
    }

    public static void dropDeviceId() {
        QikPrefferences.setDeviceId(null);
    }

    /**
     * Signed in means the server has given this device an id.
     */
    public static boolean isSignedIn() {
        return getDeviceId() != null;
    }

    public static boolean isSignedIn(Context context) {
        return isSignedIn();
    }

    /**
     * @return the user name, "" when none is stored
     */
    public static String getUsername() {
        String username = QikPrefferences.getUsername();
        return username == null ? "" : username;
    }

    public static String getAccountType() {
        return ACCOUNT_TYPE;
    }

    /**
     * Drops what belongs to the previous user: the whole app preferences file (device id,
     * credentials, token, capabilities, sharing states). The settings screens' own file stays.
     */
    public static void dropUserData() {
        QikPrefferences.deleteAll();
    }

    /**
     * Removes the app's accounts from the system account list (the contacts sync account).
     */
    public static void dropAccount() {
        AccountManager accountManager = AccountManager.get(QikApp.context());
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * Clears both the app preferences file and the settings screens' file.
     */
    public static void cleanAllPreferences() {
        QikPrefferences.deleteAll();
        clearSharedPreferences();
    }

    /**
     * Clears the settings screens' file, the one getSharedPreferences returns.
     */
    public static void clearSharedPreferences() {
        getSharedPreferences().edit().clear().commit();
    }

    /**
     * @return the default preferences, {@code <package>_preferences}, that the PreferenceActivity
     *         screens write
     */
    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(QikApp.context());
    }

    public static String getStringPreference(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public static int getRunCount() {
        return QikPrefferences.getRunCount();
    }

    public static int getContactsHash() {
        return appPreferences().getInt(CONTACTS_HASH_KEY, 0);
    }

    public static void setContactsHash(int hash) {
        appPreferences().edit().putInt(CONTACTS_HASH_KEY, hash).commit();
    }

    /**
     * Keeps the number and has the network service send it to the server for verification.
     */
    public static void addUnverifiedPhoneNumber(String number) {
        Context context = QikApp.context();
        appPreferences().edit().putString(PHONE_KEY, number).commit();
        Intent intent = new Intent().setClassName(context, "com.obnetra.android.network.NetworkService");
        intent.putExtra(PHONE_KEY, number);
        context.startService(intent);
    }

    /**
     * @return the phone number of the SIM, or null when it is unknown or may not be read
     */
    public static String getPhoneNumber() {
        try {
            return telephony().getLine1Number();
        } catch (SecurityException e) {
            QLog.w(TAG, "Cannot read the phone number: " + e);
            return null;
        }
    }

    public static String getTwitterOptMessage() {
        return appPreferences().getString(TWITTER_TEXT_KEY, null);
    }

    public static boolean needToEditTwitterText() {
        return appPreferences().getBoolean(TWITTER_EDIT_TEXT_KEY, false);
    }

    public static void setAutoAnswerOn() {
        appPreferences().edit().putBoolean(AUTO_ANSWER_KEY, true).commit();
    }

    /**
     * Developer mode, which unlocks the audio trace and debug reports.
     */
    public static boolean isDev() {
        return appPreferences().getBoolean(DEV_KEY, false);
    }

    public static boolean isMenuDisabled() {
        return false;
    }

    /**
     * @return the token of the web pages from the stored token, ttl and time received
     */
    public static AuthToken getToken() {
        return new AuthToken(QikPrefferences.getToken(), QikPrefferences.getTokenTTL(),
                QikPrefferences.getTokenReceivedAt());
    }

    /**
     * Deletes the call engine's settings file, from the place the stored flag names.
     */
    public static void deleteQikIniFile() {
        File dir = QikPrefferences.isUseNewQikIni() ? QikApp.context().getFilesDir()
                : Environment.getExternalStorageDirectory();
        new File(dir, "qik.ini").delete();
    }

    //
    // network and storage
    //

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Video chat may run over mobile data in this build, not only over Wi-Fi.
     */
    public static boolean isAllowed3G() {
        return true;
    }

    /**
     * Good enough means connected, and either not on mobile data, or on mobile data that is
     * allowed and faster than 2G.
     */
    public static boolean isNetworkGoodForVideoChat() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
        case TelephonyManager.NETWORK_TYPE_GSM:
            return false;
        default:
            return isAllowed3G();
        }
    }

    /**
     * @return true while a phone call rings or is held; false when the call state may not be read
     */
    public static boolean isInCellularCall() {
        try {
            return telephony().getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            QLog.w(TAG, "Cannot read the call state: " + e);
            return false;
        }
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Mobile data that is not allowed needs Wi-Fi instead.
     */
    private static StartupCheckStatus getStartupStatus() {
        NetworkInfo info = activeNetwork();
        boolean onMobile = info == null || info.getType() == ConnectivityManager.TYPE_MOBILE;
        if (onMobile && !isAllowed3G()) {
            return StartupCheckStatus.STARTUP_WIFI_REQUIRED;
        }
        return StartupCheckStatus.STARTUP_OK;
    }

    /**
     * Checks that the activity may go on; otherwise shows the exit dialog for the reason.
     *
     * @return true when the check passed
     */
    public static boolean checkStartupStatus(Activity activity) {
        StartupCheckStatus status = getStartupStatus();
        if (status == StartupCheckStatus.STARTUP_OK) {
            return true;
        }
        ExitDialogBuilder.createExitDialog(activity, status, new ExitDialogBuilder.DialogState(), null).show();
        return false;
    }

    //
    // premium capabilities, as last stored; nothing stored denies
    //

    private static Capabilities capabilities() {
        return new PremiumStatusStorage(QikApp.context()).load();
    }

    public static boolean isComposingVideoMailAllowed() {
        Capabilities caps = capabilities();
        return caps != null && caps.isVideoMailSupported();
    }

    public static boolean isLimited() {
        Capabilities caps = capabilities();
        return caps == null || caps.isLimited();
    }

    public static int getUploadsLeft() {
        Capabilities caps = capabilities();
        return caps == null ? 0 : Math.max(0, caps.getMaxLimit() - caps.getCurrentCount());
    }

    public static int getUploadsCurrentCount() {
        Capabilities caps = capabilities();
        return caps == null ? 0 : caps.getCurrentCount();
    }

    public static boolean isHDRecordingAllowed() {
        Capabilities caps = capabilities();
        return caps != null && caps.isHDRecordingAllowed();
    }

    public static boolean isCameraRollUsageAllowed() {
        Capabilities caps = capabilities();
        return caps != null && caps.isCameraRollEnabled();
    }

    //
    // dialogs and views
    //

    public static void showIndeterminiteProgressBar(Activity activity) {
        activity.setProgressBarIndeterminateVisibility(true);
    }

    public static void hideIndeterminiteProgressBar(Activity activity) {
        activity.setProgressBarIndeterminateVisibility(false);
    }

    /**
     * May be called from any thread; the message is shown from the main thread.
     */
    public static void showNoInternalMemoryMessage() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(QikApp.context(), R.string.no_internal_memory, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * @param finishOnClose whether closing the box also finishes the activity
     */
    public static Dialog createErrorMessageBox(String message, final Activity activity, final boolean finishOnClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.util_error_title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose) {
                    activity.finish();
                }
            }
        });
        return builder.create();
    }

    /**
     * @param listener called on OK; may be null
     */
    public static void showMessageBox(String title, String message, Context context,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    /**
     * @param listener called when the user confirms
     */
    public static void showConfirmationDialog(Context context, int title, String message,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static float getPixels(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String getString(int id) {
        return QikApp.context().getString(id);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isValidPhoneNumber(String phoneNumber) {
        return PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
    }

    //
    // video
    //

    /**
     * Hands the video to a player through its media store entry, as other apps may not be given
     * a file path.
     */
    public static void playVideoFile(Activity activity, String filePath) {
        Uri uri = null;
        Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=?",
                new String[] { filePath }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        if (uri == null) {
            QLog.w(TAG, "Video not in the media store: " + filePath);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static void playVideoStream(Activity activity, String streamUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(streamUrl), "video/*");
        activity.startActivity(intent);
    }

    /**
     * @return a frame of the video, or null when none can be read
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        return new MediaMetadataRetrieverWrapper().createThumbnail(filePath);
    }

    /**
     * @return a copy of the thumbnail with a one-pixel frame along its edges
     */
    public static Bitmap drawRect(Bitmap bm) {
        Bitmap framed = bm.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        new Canvas(framed).drawRect(0, 0, framed.getWidth() - 1, framed.getHeight() - 1, paint);
        return framed;
    }

    //
    // version and build
    //

    public static String getClientVersion() {
        return packageInfo().versionName;
    }

    /**
     * The version the push server is told.
     */
    public static String getQikVersion() {
        return getClientVersion();
    }

    /**
     * The version as the About box shows it.
     */
    public static String getVersionString() {
        return QikApp.context().getString(R.string.about_version, getClientVersion());
    }

    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isM2MApplication() {
        return true;
    }

    public static boolean isTMobileVersion() {
        return false;
    }

    public static boolean isSprintVersion() {
        return false;
    }

    public static boolean isSamsungVersion() {
        return false;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean support20() {
        return getSDKVersion() >= 5;
    }

    public static boolean support22() {
        return getSDKVersion() >= 8;
    }

    public static boolean support23() {
        return getSDKVersion() >= 9;
    }

    public static boolean support40() {
        return getSDKVersion() >= 14;
    }

    //
    // devices
    //

    public static boolean isMyTouch() {
        return Build.MODEL.toLowerCase(Locale.US).contains("mytouch");
    }

    public static boolean isDellTab() {
        return Build.MODEL.toLowerCase(Locale.US).contains("dell streak");
    }

    public static boolean isOlympus() {
        return "olympus".equalsIgnoreCase(Build.DEVICE);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return isSamsung();
    }

    public static boolean isSamsungDempsey() {
        return "dempsey".equalsIgnoreCase(Build.DEVICE);
    }

    public static boolean isSamsungHercules() {
        return "hercules".equalsIgnoreCase(Build.DEVICE);
    }

    public static boolean isLGStar() {
        return "star".equalsIgnoreCase(Build.DEVICE);
    }

    /**
     * A tablet whose natural orientation is landscape: landscape while not turned, or portrait
     * while turned a quarter.
     */
    public static boolean isHorizontalTab() {
        Context context = QikApp.context();
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape != turned;
    }

    /**
     * On a horizontal tablet the camera sits a quarter turn from a phone's, so the turn the
     * engine is given moves on by one.
     */
    public static int getOrientationFixHorizontalTab(int orientation) {
        return isHorizontalTab() ? (orientation + 1) % 4 : orientation;
    }

    /**
     * The 3D camera is the third one, as CameraWrapper opens it.
     */
    public static boolean is3DCameraSupported() {
        return Camera.getNumberOfCameras() > 2;
    }

    //
    // internals
    //

    private static SharedPreferences appPreferences() {
        Context context = QikApp.context();
        return context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) QikApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) QikApp.context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static PackageInfo packageInfo() {
        Context context = QikApp.context();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
