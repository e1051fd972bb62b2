package com.obnetra.android.utilities;

import java.util.Locale;

public class TimeUtil {

    /**
     * Formats a duration as "MM:SS", or "H:MM:SS" from one hour on: 65000 ms gives "01:05".
     */
    public static String formatTimeHMMSS(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
