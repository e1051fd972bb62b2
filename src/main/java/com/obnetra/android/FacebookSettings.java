/*
 * Shows a Facebook auto-share checkbox and mirrors its state into the app's named preferences
 * file. onResume loads the stored "facebook" int into the checkbox and records the value it
 * started with. onPause writes the checkbox back as 1 or 0 and logs an on or off event. It writes
 * "facebookAutoshare" only when the value differs from the one loaded. The activity registers as a
 * preference listener in onCreate and unregisters in onDestroy, and its callback does nothing.
 */
package com.obnetra.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.obnetra.android.metrics.Events;

/**
 * Allow user to choose their settings that deal with Facebook
 */
public class FacebookSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {  
    /**
     * This key must match the checkbox declared in the facebook_settings XML, because
     * findPreference looks it up by this key.
     */
    private static final CharSequence AUTOSHARE = "facebook_autoshare";
    private CheckBoxPreference mAutoshare;
    
    /**
     * Whether auto sharing was on when initially loaded.
     */
    private boolean autoSharingOnLoad;
    
    @Override 
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.facebook_settings);

        // The cast fails if the key is absent or names a preference that is not a
        // CheckBoxPreference.
        mAutoshare = (CheckBoxPreference) findPreference(AUTOSHARE);
        // The summary follows the checked state. It shows the enabled or disabled text followed by
        // the Facebook name.
        mAutoshare.setSummaryOn(
                getString(R.string.qtn_autoshare_enabled) + " " + getString(R.string.facebook));
        mAutoshare.setSummaryOff(
                getString(R.string.qtn_autoshare_disabled) + " "  + getString(R.string.facebook));

        PreferenceScreen prefScreen = getPreferenceScreen();
        SharedPreferences prefs = prefScreen.getSharedPreferences();
        // This registration is paired with the unregister in onDestroy, so the listener does not
        // outlive the activity.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Unused, but must implement the interface
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) { 
        // NO-OP
    }
    
    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }
    
    /**
     * Save settings
     */
    private void saveSettings() {
        // This is the same file that loadSettings reads, so the value carries over between pause
        // and resume.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Post the setting for Facebook sharing to the main application prefs.
        editor.putInt("facebook", (mAutoshare.isChecked()) ? 1 : 0);
        if (mAutoshare.isChecked()) {
            Events.register("settings.sharing.fb.autoshare.on");
        } else {
            Events.register("settings.sharing.fb.autoshare.off");
        }

        // Example: the box loads unchecked (false) and the user checks it (true). The values
        // differ, so facebookAutoshare=true is written. If the box is unchanged, the key keeps its
        // previous value.
        if (autoSharingOnLoad != mAutoshare.isChecked()) {
            // Only record the auto share flag when the user changed it.
            editor.putBoolean("facebookAutoshare", mAutoshare.isChecked());
        }

        // commit writes the edits synchronously before returning.
        editor.commit();
    }
    
    /**
     * Load settings
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);

        // A missing key gives 0. Any stored value other than 1 leaves the box unchecked.
        int isFacebookAuthorized = prefs.getInt("facebook", 0);
        mAutoshare.setChecked(isFacebookAuthorized == 1);
        // saveSettings compares against this snapshot to tell whether the user changed the box.
        autoSharingOnLoad = mAutoshare.isChecked();
    }
}
