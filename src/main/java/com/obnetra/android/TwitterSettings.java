/*
 * Preference screen for Twitter sharing that mirrors three widgets into the app's private
 * preferences file. loadSettings copies stored values into the widgets on every resume, and
 * saveSettings writes them back on every pause. While autoshare is checked, the edit-text and
 * standard-text options are disabled; this is applied on load and on each shared-preference
 * change. A change to autoshare between resume and pause is also written to a second key and
 * reported as a metrics event.
 */
package com.obnetra.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.obnetra.android.metrics.Events;

public class TwitterSettings extends PreferenceActivity implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private static final CharSequence AUTOSHARE   = "twitter_autoshare";
    private static final CharSequence EDIT_TEXT   = "twitter_edit_text";
    private static final CharSequence STANDARD_TEXT   = "twitter_standard_text";

    private CheckBoxPreference mAutoshare;
    private CheckBoxPreference mEditText;
    private EditTextPreference mStandardText;

    /**
     * Autoshare state captured at the end of loadSettings, which saveSettings compares against to
     * detect a change made during this visit.
     */
    private boolean	autoSharingOnLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.twitter_settings);

        mAutoshare = (CheckBoxPreference)findPreference(AUTOSHARE);
        mEditText = (CheckBoxPreference)findPreference(EDIT_TEXT);
        mStandardText = (EditTextPreference)findPreference(STANDARD_TEXT);

        mAutoshare.setSummaryOn(getString(R.string.qtn_autoshare_enabled)+
    			" "+getString(R.string.twitter));
        mAutoshare.setSummaryOff(getString(R.string.qtn_autoshare_disabled)+
    			" "+getString(R.string.twitter));

        // Registered here and removed in onDestroy, so enablement follows the checkbox for as long
        // as the activity exists.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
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

    private void saveSettings() {
        final SharedPreferences mTwitteringSaved =
            getSharedPreferences(getString(R.string.file_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mTwitteringSaved.edit();

        // Autoshare is stored as an int, 1 when checked and 0 otherwise, and loadSettings reads it
        // back by comparing with 1.
        ed.putInt("twitter", (mAutoshare.isChecked() ? 1 : 0) );
        ed.putBoolean("twitterEditText", mEditText.isChecked());
        ed.putString("twitterStandardText", mStandardText.getText());

        // twitterAutoshare is written only when the state flipped since resume. For example,
        // loaded unchecked and left checked writes true and registers the on event.
        if (autoSharingOnLoad != mAutoshare.isChecked()){
        	ed.putBoolean("twitterAutoshare",  mAutoshare.isChecked());
        	if(mAutoshare.isChecked()){
        		Events.register("settings.sharing.fb.autoshare.on");
        	}else{
        		Events.register("settings.sharing.fb.autoshare.off");
        	}
        }
        ed.commit();
    }

    private void loadSettings() {
        final SharedPreferences mTwitteringSaved =
        getSharedPreferences(getString(R.string.file_preferences), Context.MODE_PRIVATE);

        mAutoshare.setChecked(mTwitteringSaved.getInt("twitter", 0) == 1);
        mEditText.setChecked(mTwitteringSaved.getBoolean("twitterEditText", false));
        mStandardText.setText(mTwitteringSaved.getString("twitterStandardText", null));

        mEditText.setEnabled(!mAutoshare.isChecked());
        mStandardText.setEnabled(!mAutoshare.isChecked());

        autoSharingOnLoad=mAutoshare.isChecked();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        mEditText.setEnabled(!mAutoshare.isChecked());
        mStandardText.setEnabled(!mAutoshare.isChecked());
    }
    
}
