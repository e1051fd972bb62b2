package com.obnetra.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Handle user's settings for QIK connections.
 */
public class ConnectionSettings extends PreferenceActivity {
	/** The preference id for use ssl. */
	public static final String USE_SSL = "use_ssl";	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Preferences declared in this resource, such as USE_SSL, persist themselves when changed,
        // so there is no save logic here.
        addPreferencesFromResource(R.xml.connection_settings);
     }
}
