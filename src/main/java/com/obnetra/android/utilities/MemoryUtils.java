/*
 * Compares the usable space of the app's internal files directory with a 2 MiB floor, logging a
 * warning when it is below.
 */
package com.obnetra.android.utilities;

import com.obnetra.android.QikApp;

public class MemoryUtils {

    private static final String TAG = "MemoryUtils";

    /**
     * Free internal storage below which the app stops writing its data.
     */
    private static final long MIN_FREE_BYTES = 2 * 1024 * 1024;

    public static boolean isEnoughInternalMemory() {
        long free = QikApp.context().getFilesDir().getUsableSpace();
        // Exactly 2,097,152 bytes free still counts as enough.
        if (free < MIN_FREE_BYTES) {
            QLog.w(TAG, "Internal memory is low: " + free + " bytes free");
            return false;
        }
        return true;
    }
}
