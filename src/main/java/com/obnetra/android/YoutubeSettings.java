/*
 * Shows one checkbox for automatic YouTube sharing, backed by an int in a private preferences
 * file. The value is loaded into the checkbox on each resume and written back on each pause. The
 * state at load time is kept so that on pause a boolean copy is written and a metrics event is
 * recorded only when the user changed the checkbox. A change listener on the screen's preferences
 * is registered in onCreate and removed in onDestroy.
 */
package com.obnetra.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.obnetra.android.metrics.Events;

public class YoutubeSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Checkbox state right after loadSettings; saveSettings compares against it to tell whether
	 * the user changed it since the last resume.
	 */
	private boolean autoSharingOnLoad;
	
	private CheckBoxPreference mAutoshare;
	/**
	 * Must match the checkbox key in R.xml.youtube_settings, because findPreference looks it up by
	 * this key.
	 */
	private static final CharSequence AUTOSHARE = "youtube_autoshare"; 	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.youtube_settings);
		
		
		mAutoshare = (CheckBoxPreference)findPreference(AUTOSHARE);
		// Each summary is the localized status text, a space, then the YouTube string.
		mAutoshare.setSummaryOn(getString(R.string.qtn_autoshare_enabled)+" "+getString(R.string.youtube));
		mAutoshare.setSummaryOff(getString(R.string.qtn_autoshare_disabled)+" "+getString(R.string.youtube));
		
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
		SharedPreferences preferences = getSharedPreferences(getString(R.string.file_preferences),MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		
		// Written on every pause as 1 for checked or 0 otherwise; loadSettings treats only 1 as
		// checked and reads 0 when the key is absent.
		ed.putInt("youtube", mAutoshare.isChecked()?1:0);
		
		// E.g. loaded unchecked (false) and the user checks it: true differs from false, so
		// youtubeAutoshare is written and the "on" event fires; an unchanged state adds nothing.
		if( autoSharingOnLoad != mAutoshare.isChecked() ){
			ed.putBoolean("youtubeAutoshare", mAutoshare.isChecked()); // If previous value was different then save the boolean
			
			if( mAutoshare.isChecked() )
				Events.register("settings.sharing.yt.autoshare.on");
			else
				Events.register("settings.sharing.yt.autoshare.off");
		}
		
		// commit writes synchronously, so the values are stored before the pause continues.
		ed.commit();
	}
	
	private void loadSettings() {
		SharedPreferences preferences = getSharedPreferences(getString(R.string.file_preferences),MODE_PRIVATE);
		int autoShare = preferences.getInt("youtube", 0);
		mAutoshare.setChecked(autoShare==1?true:false);
		// Runs after setChecked so the baseline reflects the stored value.
		autoSharingOnLoad = mAutoshare.isChecked();
	}
		
	
	// Ignore all changes in this screen until the screen is closed.
		// When you hit the back button the settings are saved.
		public void onSharedPreferenceChanged(SharedPreferences arg0,String arg1) {
		}
}
