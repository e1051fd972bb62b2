/*
 * Preference screen for a single trace-duration value, built from an XML resource. onCreate shows
 * the stored value, default 60, as the summary and asks for a numeric keyboard. While the screen
 * is resumed, a listener rewrites the summary whenever that value changes.
 */
package com.obnetra.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.InputType;

import com.obnetra.android.utilities.QikUtil;

public class TraceSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	

	public static final String TRACE_DURATION = "traceduration";

	/**
	 * The value is stored as a string, so the default is turned into text, e.g. 60 becomes "60".
	 * TYPE_CLASS_NUMBER only sets the keyboard type, and the stored value stays a string.
	 */
	void initIntProperty(SharedPreferences sharedPrefs, String property, int def) {
		EditTextPreference editText = (EditTextPreference)findPreference(property);
		String summary = sharedPrefs.getString(property, "" + def);
		editText.setSummary(summary);
		editText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.trace_settings);
		
        SharedPreferences sharedPrefs = QikUtil.getSharedPreferences();
        initIntProperty(sharedPrefs, TRACE_DURATION, 60);

	}
	
	@Override
    protected void onResume() {
        super.onResume();

        // Listen for preference changes while visible
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
    	
        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            
        
        super.onPause();

    }


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{

		// Other keys are ignored; the fallback "0" shows only if the key has been removed.
		if (key.equals(TRACE_DURATION)) {
			EditTextPreference pref = (EditTextPreference) findPreference(key);

			// Set summary to be the user-description for the selected value
			pref.setSummary(sharedPreferences.getString(key, "0"));
		}
	}

}
