/*
 * Edits the default privacy setting as a two-entry list preference and copies each change into
 * QikPrefferences.
 */
package com.obnetra.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.obnetra.android.utilities.QikPrefferences;

public class PrivacySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	
	private static final CharSequence DEFAULT_PRIVACY_KEY = "default_privacy";
	private ListPreference mDefaultPrivacy;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.privacy_settings);
		
		mDefaultPrivacy = (ListPreference) findPreference(DEFAULT_PRIVACY_KEY);
		
		// Index 1 means public and index 0 private; the change handler reads value 1 as public, so
		// the entry at index 1 must have value 1.
		if(QikPrefferences.getDefaultPrivacyPublic())
		{
			mDefaultPrivacy.setValueIndex(1);
		}
		else
		{
			mDefaultPrivacy.setValueIndex(0);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		
		// Runs for any key changed while resumed, not just default_privacy, and sets both the
		// default and the current public flag from the list's value.
		boolean value = mDefaultPrivacy.getValue().equals("1");
		QikPrefferences.setDefautPrivacyPublic(value);
		QikPrefferences.setPublic(value);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
}
