/*
 * Reads and writes the app's settings in one private SharedPreferences file whose name comes from
 * a string resource. Every accessor is static and goes through getPreferences and a few typed
 * helpers, and each setter opens an editor and commits before returning. Absent keys fall back to
 * the helper defaults (null, 0, false) unless a getter passes its own default. Recording quality
 * combines the stored choice with a cached HD-support probe, and it writes the stored choice back
 * to normal when HD turns out to be unavailable.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.DeviceDependent.CameraType;
import com.obnetra.android.record.CameraWrapper;
import com.obnetra.android.record.Quality;

import java.util.Map;

/**
 * Provides easy access to application's preferences
 *
 */
public class QikPrefferences {

    /**
     * Key strings for entries in the preferences file. Renaming one leaves any value already
     * stored under the old name unread.
     */
    private static final String SHOULD_SHOW_NATIVE_VIDEOS_WARNING = "should_show_native_videos_warning";

    private static final String TOKEN_RECEIVED_AT_KEY = "token_received_at";

    private static final String TOKEN_TTL_KEY = "token_ttl";

    private static final String TOKEN_KEY = "token";

    private static final String USE_NEW_QIK_INI_PATH_KEY = "useNewQikIniPath";

    private static final String USER_PHONE_VERIFICATION_URL_KEY = "user_phone_verification_url";

    private static final String EMAIL_KEY = "email";

    private static final String USER_PASSWORD_KEY = "password";

    private static final String USER_NAME_KEY = "username";

    private static final String STREAM_TITLE_KEY = "title";

    private static final String RECORD_QUALITY_KEY = "quality";

    /**
     * Quality is stored as a string: "0" means normal, and "1" or "2" ask getRecordingQuality for
     * HD.
     */
    private static final String RECORD_QUALITY_NORMAL = "0";

    private static final String RECORD_PRIVACY_KEY = "is_public";

    private static final String LAST_TIMELINE_FETCH_KEY = "lastFetchTime";

    private static final String LAST_USER_KEY = "last_user";

    private static final String DEVICE_ID_KEY = "deviceId";

    private static final String DEFAULT_RECORDING_QUALITY = RECORD_QUALITY_NORMAL;

    private static final String LOCATION_PRECISION_KEY = "precision";

    private static final String DEFAULT_PRIVACY_KEY = "default_privacy";

    /**
     * Cached camera probe result, null until the first isHDSupported call. It is static, so it
     * lasts for the process, and deleteAll does not reset it.
     */
    private static Boolean hdSupportedCached = null;

    private static final String YOUTUBE_KEY = "youtube";

    private static final String YOUTUBE_AUTOSHARE_KEY = "youtubeAutoshare";

    private static final String SOCIAL_NETWORKS_DIRTY_KEY = "social_networks_dirty";

    private static final String CONTACT_SYNC_KEY = "contact_sync_enabled";

    private static final String MSISDN_KEY = "phone";

    /**
     * @return The Qik service location precision used for this account.
     */
    public static String getPrecision() {
        // Defaults to "city" when nothing is stored.
        return getPreferences().getString(LOCATION_PRECISION_KEY, "city");
    }

    public static String getLastUser() {
        // Returns an empty string, not null, when no user has been recorded.
        return getPreferences().getString(LAST_USER_KEY, "");
    }

    public static void setLastUser(String name) {
        setString(LAST_USER_KEY, name);
    }

    /**
     * Clears every key in this preferences file, including credentials, token and device id, and
     * commits synchronously; the user name stays as the last user, for the next sign-in.
     */
    public static void deleteAll() {
        QikApp app = QikApp.appContext;
        SharedPreferences pref = QikPrefferences.getPreferences();
        // Must be read before clear(). The name is then written back through setLastUser in a
        // second commit after the cleared file is saved.
        String username = pref.getString(USER_NAME_KEY, "");
        SharedPreferences.Editor geditor = pref.edit();
        geditor.clear();
        geditor.commit();
        setLastUser(username);
    }
    
    public static boolean getDefaultPrivacyPublic(){
    	// Private (false) until a value is stored.
    	return getPreferences().getBoolean(DEFAULT_PRIVACY_KEY, false);
    }
    
    public static void setDefautPrivacyPublic(boolean isPublic){
    	setBoolean(DEFAULT_PRIVACY_KEY, isPublic);
    }

    public static boolean shouldShowNativeVideosWarning() {
        // Defaults to true, so the warning shows until disableNativeVideosWarning stores false.
        return getPreferences().getBoolean(SHOULD_SHOW_NATIVE_VIDEOS_WARNING, true);
    }

    public static void disableNativeVideosWarning() {
        setBoolean(SHOULD_SHOW_NATIVE_VIDEOS_WARNING, false);
    }
    
    public static boolean isPublic() {
        return getPreferences().getBoolean(RECORD_PRIVACY_KEY, false);
    }

    public static void setPublic(boolean value) {
        setBoolean(RECORD_PRIVACY_KEY, value);
    }

    public static void setUseNewQikIni(boolean flag) {
        setBoolean(USE_NEW_QIK_INI_PATH_KEY, flag);
    }

    public static boolean isUseNewQikIni() {
        // False until a value is stored.
        return getBoolean(USE_NEW_QIK_INI_PATH_KEY);
    }

    public static long getLastTimelineFetch() {
        return getLong(LAST_TIMELINE_FETCH_KEY);
    }

    public static void setLastTimelineFetch(long value) {
        setLong(LAST_TIMELINE_FETCH_KEY, value);
    }

    public static String getUsername() {
        // This and the other single-argument string getters return null when the key is absent.
        return getString(USER_NAME_KEY);
    }

    public static void setUsername(String username) {
        setString(USER_NAME_KEY, username);
    }

    public static String getDeviceId() {
        return getString(DEVICE_ID_KEY);
    }

    public static void setDeviceId(String value) {
        setString(DEVICE_ID_KEY, value);
    }

    public static String getEmail() {
        return getString(EMAIL_KEY);
    }

    public static void setEmail(String email) {
        setString(EMAIL_KEY, email);
    }

    public static String getPhoneVerificationUrl() {
        return getString(USER_PHONE_VERIFICATION_URL_KEY);
    }

    public static String getPassword() {
        return getString(USER_PASSWORD_KEY);
    }

    public static void setPassword(String password) {
        setString(USER_PASSWORD_KEY, password);
    }

    public static int getRunCount() {
        // The key is the enum constant's name, "RUN_COUNT". Returns 0 before the first
        // setRunCount.
        return getInt(Constants.EConstants.RUN_COUNT.name());
    }
    
    public static int getYoutube() {
        // Stored as an int, 0 when never set.
        return getInt(YOUTUBE_KEY);
    }

    public static void setYoutube(int value) {
    	setInt(YOUTUBE_KEY, value);
    }
    
    public static boolean getYoutubeAutosharing() {
        // False until setYoutubeAutosharing stores a value.
        return getBoolean(YOUTUBE_AUTOSHARE_KEY);
    }
    
    public static void setYoutubeAutosharing(boolean value) {
    	setBoolean(YOUTUBE_AUTOSHARE_KEY, value);
    }
    

    /**
     * Stores the application run count.
     */
    public static void setRunCount(int count) {
        setInt(Constants.EConstants.RUN_COUNT.name(), count);
    }

    /**
     * @return Set title for streams.
     */
    public static String getStreamTitle() {
        return getString(STREAM_TITLE_KEY);
    }

    public static String getRecordingQualityString() {
        // Always uses the back camera's quality. That path can run setHDQuality, so this getter
        // may rewrite the stored quality as a side effect.
        return Integer.toString(QikPrefferences.getRecordingQuality(CameraType.BACK).getIndex());
    }

    public static boolean isHDSupported() {

        // Only the first call builds a CameraWrapper and probes with the app context. Later calls
        // return the cached Boolean.
        if (hdSupportedCached == null) {
            Context context = QikApp.context();
            boolean isHdSupported = new CameraWrapper().isHDSupported(context);
            hdSupportedCached = isHdSupported;
            return isHdSupported;
        } else {
            return hdSupportedCached;
        }
    }

    public static Quality getRecordingQuality(CameraType cameraType) {
        Quality quality = Quality.NORMAL;
        // Front and 3D cameras get fixed qualities, so the stored setting applies only to other
        // types such as BACK.
        if (cameraType == CameraType.C3D) {
            quality = Quality.C3D;
        } else if (cameraType == CameraType.FRONT) {
            quality = Quality.FFC;
        } else {

            // The setting is stored as a string and defaults to "0". A stored value that is not a
            // decimal integer makes Integer.valueOf throw NumberFormatException. The switch
            // unboxes the Integer.
            Integer recordQualityString = Integer.valueOf(getString(RECORD_QUALITY_KEY, DEFAULT_RECORDING_QUALITY));
            switch (recordQualityString) {
            // 1 and 2 take the same path and give the same result.
            case 1:
                quality = setHDQuality();
                break;
            case 2:
                quality = setHDQuality();
                break;
            case 0:
                quality = Quality.NORMAL;
                break;
            // For example, a stored "5" is logged and treated as NORMAL, and the stored value is
            // left as it is.
            default:
                QLog.e(TAG, "Invalid recording quality setting: " + recordQualityString);
                quality = Quality.NORMAL;
                break;

            }
        }
        return quality;
    }

    private static Quality setHDQuality() {
        Quality quality;
        // HD needs both the cached camera probe and QikUtil's permission check.
        if (QikPrefferences.isHDSupported() && QikUtil.isHDRecordingAllowed()) {
            quality = Quality.HD;
        } else {
            quality = Quality.NORMAL;
            // Writes "0" back, so later reads take case 0 without probing again. For example, a
            // stored "2" on a device without HD returns NORMAL and the key becomes "0".
            setString(RECORD_QUALITY_KEY, RECORD_QUALITY_NORMAL);
        }
        return quality;
    }

    /**
     * Returns profile that will be used for video recording
     * based on a current recording quality.
     *
     * @param cameraType
     * @return{@code Quality} profile
     */
    public static Quality getRecordingProfile(CameraType cameraType) {
        Quality quality = getRecordingQuality(cameraType);
        if (quality == null) {
            quality = Quality.NORMAL;
        }
        return quality;
    }

    private static final String TAG = "QikPrefferences";

    private static SharedPreferences getPreferences() {
        // The name is resolved from resources on every call, and each helper reopens the file by
        // that name in MODE_PRIVATE.
        String sharedPreferenceName = QikApp.appContext.getString(R.string.file_preferences);
        return QikApp.context().getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
    }

    private static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously on the calling thread; its boolean result is discarded
        // here and in the other setters.
        editor.commit();
    }

    private static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    private static long getLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    private static void setLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private static int getInt(String key) {
        // Int lookups default to 0.
        return getInt(key, 0);
    }

    private static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    private static void setInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static String getString(String key) {
        // String lookups default to null.
        return getString(key, null);
    }

    private static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    private static void setString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getToken() {
        return getString(TOKEN_KEY);
    }

    public static void setToken(String token) {
        setString(TOKEN_KEY, token);
    }

    public static void setTokenTTL(int ttl) {
        // Stored apart from setTokenReceivedAt; each value is written in its own commit.
        setInt(TOKEN_TTL_KEY, ttl);
    }

    public static int getTokenTTL() {
        return getInt(TOKEN_TTL_KEY);
    }

    public static void setTokenReceivedAt(long time) {
        setLong(TOKEN_RECEIVED_AT_KEY, time);
    }

    public static long getTokenReceivedAt() {
        return getLong(TOKEN_RECEIVED_AT_KEY);
    }

    /**
     * True until the list of the user's social networks has been fetched once.
     */
    public static boolean areSocialNetworksDirty() {
        // Defaults to true, so the list counts as dirty on a fresh file or after deleteAll.
        return getPreferences().getBoolean(SOCIAL_NETWORKS_DIRTY_KEY, true);
    }

    public static void setSocialNetworksDirty(boolean dirty) {
        setBoolean(SOCIAL_NETWORKS_DIRTY_KEY, dirty);
    }

    /**
     * Stores each network's status (-1 not set up, 0 set up, 1 autosharing) under the network's
     * name, where the sharing screens read it. A value that is not a number is skipped.
     */
    public static void setSocialNetworkIntegration(Map<String, String> networks) {
        // All entries go into one editor with a single commit. For example, {"a": " 1 ", "b": "x"}
        // stores a=1 after trimming, logs b, and still commits a.
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<String, String> network : networks.entrySet()) {
            try {
                editor.putInt(network.getKey(), Integer.parseInt(network.getValue().trim()));
            } catch (NumberFormatException e) {
                QLog.w(TAG, "Bad status of " + network.getKey() + ": " + network.getValue());
            }
        }
        editor.commit();
    }

    /**
     * An autosharing key ("facebookAutoshare", ...) is present while the change the settings
     * screen made has not been sent to the server.
     */
    public static boolean hasPendingAutosharingSetting(String key) {
        // Uses contains(), so a stored false still counts as pending. getAutosharingSetting reads
        // the value itself and gives false when the key is absent.
        return getPreferences().contains(key);
    }

    public static boolean getAutosharingSetting(String key) {
        return getBoolean(key);
    }

    public static void removeAutosharingSetting(String key) {
        // Removes the key and commits, which ends its pending state.
        getPreferences().edit().remove(key).commit();
    }

    /**
     * @return the phone number the user gave for verification, or null
     */
    public static String getMSISDN() {
        return getString(MSISDN_KEY);
    }

    public static boolean isContactSyncEnabled() {
        // Defaults to true until a value is stored.
        return getPreferences().getBoolean(CONTACT_SYNC_KEY, true);
    }
}
