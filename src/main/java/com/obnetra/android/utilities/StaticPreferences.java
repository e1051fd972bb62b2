package com.obnetra.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings that outlive the account: the stage flag and the server address. They live in their
 * own preferences file, so signing off (which clears the app's preferences) keeps them.
 */
public class StaticPreferences {

    private static final String FILE_NAME = "static_preferences";

    private static final String STAGE_MODE_KEY = "stage_mode";

    private static final String SERVER_ADDRESS_KEY = "server_address";

    private final SharedPreferences preferences;

    public StaticPreferences(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isInStageMode() {
        return preferences.getBoolean(STAGE_MODE_KEY, false);
    }

    public void switchMode(boolean stage) {
        preferences.edit().putBoolean(STAGE_MODE_KEY, stage).commit();
    }

    /**
     * @return the host[:port] that Hosts puts in place of the servers' host names, or null when
     *         the given host names are used
     */
    public String getServerAddress() {
        return preferences.getString(SERVER_ADDRESS_KEY, null);
    }

    /**
     * @param hostAndPort for example "localhost:8080"; null or empty goes back to the given host
     *        names
     */
    public void setServerAddress(String hostAndPort) {
        if (hostAndPort == null || hostAndPort.length() == 0) {
            preferences.edit().remove(SERVER_ADDRESS_KEY).commit();
        } else {
            preferences.edit().putString(SERVER_ADDRESS_KEY, hostAndPort).commit();
        }
    }
}
