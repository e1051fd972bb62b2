/*
 * Lists the sharing preferences for Facebook, Twitter and YouTube, each summarized by a status int
 * read from the app's shared preferences under the network's name. A value of -1 (absent) means
 * not set up, 0 means set up, and 1 means auto-share is on. Twitter also counts as set up when a
 * stored username and password exist. Summaries are rebuilt in onResume, so returning from
 * TwitterLogin shows the new state. A tap on an unconfigured network either opens TwitterLogin or
 * shows a dialog pointing the user to the profile's network settings.
 */
package com.obnetra.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.obnetra.android.metrics.Events;

/**
 * The Class SharingSettings squares the 'Sharing Settings' part of the qik preferencies 
 * including Twitter, Facebook, and Youtube settings. 
 */
public class SharingSettings extends PreferenceActivity {

	private Preference mFacebook;
	private Preference mTwitter;
	private Preference mYoutube;
	
	/**
	 * These keys must match the preference keys in the sharing_settings XML; otherwise
	 * findPreference returns null and onResume fails.
	 */
	private static final CharSequence FACEBOOK = "facebook_settings";
	private static final CharSequence TWITTER = "twitter_settings";
	private static final CharSequence YOUTUBE = "youtube_settings";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sharing_settings);
		mFacebook = findPreference(FACEBOOK);
		mTwitter = findPreference(TWITTER);
		mYoutube = findPreference(YOUTUBE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Done on every resume rather than once, so changes made in other screens are picked up.
		mFacebook.setSummary(getNetworkSummary("facebook"));
		mTwitter.setSummary(getNetworkSummary("twitter"));
		mYoutube.setSummary(getNetworkSummary("youtube"));
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == mTwitter) {
			// Only an unconfigured Twitter entry is intercepted; configured entries fall through
			// to the default preference handling.
			if (getNetworkStatus("twitter") == -1) {
				Intent twitterInt = new Intent();
				twitterInt.setClass(SharingSettings.this, TwitterLogin.class);
				startActivity(twitterInt);
				return true;
			}
		} else if (preference == mFacebook) {
			// Recorded on every Facebook tap, before the status is checked.
			Events.register("settings.sharing.fb.error_network_disabled");
			if (getNetworkStatus("facebook") == -1) {
				suggestEditNetwork();
				return true;
			}
		} else if (preference == mYoutube) {
			Events.register("settings.sharing.yt.error_network_disabled");
			if (getNetworkStatus("youtube") == -1) {
				suggestEditNetwork();
				return true;
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private void suggestEditNetwork() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.qtn_open_profile_and_edit_networks);
		
		builder.setPositiveButton(R.string.id_ok, null);

		AlertDialog suggestEditProfile = builder.create();
		suggestEditProfile.show();
	}

	private String getNetworkSummary(String network) {
		String retVal = null;
		// -1 gives a setup hint (Twitter credentials, or edit profile for the others), 0 gives the
		// edit-options text, and 1 gives the enabled text plus the network's display name; any
		// other value leaves the summary null.
		switch (getNetworkStatus(network)) {
		case -1:
			if ("twitter".equals(network)) {
				retVal = getString(R.string.qtn_setup_twitter_credentials);
			} else {
				retVal = getString(R.string.qtn_go_to_edit_profile);
			}
			break;
		case 0:
			retVal = getString(R.string.qtn_edit_sharing_options);
			break;
		case 1:
			if ("twitter".equals(network)) {
				retVal = getString(R.string.qtn_autoshare_enabled) + " Twitter";
			} else if ("facebook".equals(network)) {
				retVal = getString(R.string.qtn_autoshare_enabled) + " Facebook";
			} else if ("youtube".equals(network)) {
				retVal = getString(R.string.qtn_autoshare_enabled) + " YouTube";
			} else {
				retVal = getString(R.string.qtn_autoshare_enabled);	
			}
			break;
		default:
		}
		return retVal;
	}
	

	private int getNetworkStatus(String network) {
		SharedPreferences shares = getSharedPreferences(getString(R.string.file_preferences), 0);
		// An absent key reads as -1, meaning not set up.
		int status = shares.getInt(network, -1);
		// For example, with no "twitter" int stored but both twitterUsername and twitterPassword
		// present, the status becomes 0: the summary offers sharing options and a tap no longer
		// opens TwitterLogin.
		if (status == -1 && "twitter".equals(network)) {
			if (shares.contains("twitterUsername") && shares.contains("twitterPassword")) {
				status = 0;
			}
		}
		return status;
	}
	
}
