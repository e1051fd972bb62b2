/*
 * Shows a preference screen of audio and media tuning options and fills in each entry's state or
 * summary when it opens. onCreate loads the screen from XML, then initPreferences walks it,
 * descending into categories and handing checkboxes, lists and text fields to their init methods,
 * which read the package's default shared preferences or a Java system property of the same key.
 * While the activity is resumed, a change listener refreshes the summary of a changed list or text
 * preference.
 */
package com.obnetra.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.InputType;

import com.obnetra.android.utilities.QLog;

public class M2MSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/* PREFERENCES */
	public static final String PLAYER_HW_FREQ = "play_hw_sr_hz";
	public static final String CAPR_HW_FREQ = "capt_hw_sr_hz";
	public static final String MNG_SPEAKERPHONE = "mngspkphone";
	public static final String BT_ENABLED = "enablebt";
	public static final String STREAMTYPE = "streamtype";
	public static final String AVSYNC_DISABLED = "disable_av_sync";
	public static final String HW_AEC_SUPPORTED = "hw_aec_supported";
	public static final String RECORD_SOURCE = "record_source";
	
	void initBoolProperty(SharedPreferences shPrefs, CheckBoxPreference chkPref, String prop)
	{
		boolean value;
		// Boolean.getBoolean reads the system property named prop and is true only if it equals
		// true ignoring case, so a stored preference comes first and otherwise the property
		// decides, defaulting to false.
		value = shPrefs.getBoolean(prop, Boolean.getBoolean(prop));
		chkPref.setChecked(value);
	}
	
	void initIntProperty(SharedPreferences shPrefs, EditTextPreference chkPref, String prop)
	{
		// Stored value first, then the system property; if neither exists, the summary and default
		// become 0.
		String value = shPrefs.getString(prop, System.getProperty(prop));
		if(value == null)
		{
			value = "0";
		}
		chkPref.setSummary(value);
		chkPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		chkPref.setDefaultValue(value);
	}
	
	void initListProperty(SharedPreferences shPrefs, ListPreference listPref, String prop)
	{
		// The summary comes from the system property alone: it becomes the entry whose value
		// equals it, and stays unchanged when none matches, for example when the property is
		// unset.
		String value = System.getProperty(prop);
		CharSequence entries[] = listPref.getEntries();
		CharSequence values [] = listPref.getEntryValues();
		for(int i = 0; i < values.length; ++i)
		{
			if(values[i].equals(value))
			{
				listPref.setSummary(entries[i]);
				break;
			}
		}
	}
	
	void initPreferences(SharedPreferences shPrefs, PreferenceGroup pg)
	{
		// Categories recurse before the type checks, so nested groups are filled in too; other
		// preference types are skipped.
		int cnt = pg.getPreferenceCount();
		QLog.d("zuzuzu", "count: " + cnt);
		for(int i = 0; i < cnt; ++i)
		{
			Preference p = pg.getPreference(i);
			String key = p.getKey();
			QLog.d("zuzuzu", "key:" + key + " class:" + p.getClass().getName());

			if(p instanceof PreferenceCategory)
			{
				initPreferences(shPrefs, (PreferenceCategory)p);
				continue;
			}
			if(p instanceof CheckBoxPreference)
			{
				initBoolProperty(shPrefs, (CheckBoxPreference)p, key);
			}
			else if(p instanceof ListPreference)
			{
				initListProperty(shPrefs, (ListPreference)p, key);
			}
			else if(p instanceof EditTextPreference)
			{
				initIntProperty(shPrefs, (EditTextPreference)p, key);
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.m2m_settings);
		/* init code start */
			SharedPreferences shPrefs = QikApp.appContext.getSharedPreferences(QikApp.appContext.getPackageName() + "_preferences",MODE_PRIVATE);
			initPreferences(shPrefs, getPreferenceScreen());
		/* init code end */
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
		// Unregistering here, paired with registering in onResume, leaves no listener attached
		// while the screen is not in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference p = findPreference(key);
		if(p instanceof ListPreference)
		{
			((ListPreference)p).setSummary(((ListPreference)p).getEntry());
		}
		else if(p instanceof EditTextPreference)
		{
			// A missing text value shows as 0, the same fallback initIntProperty uses.
			String value = sharedPreferences.getString(key, "0");
			((EditTextPreference)p).setSummary(value);
		}
	}
}
