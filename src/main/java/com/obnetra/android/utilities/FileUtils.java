package com.obnetra.android.utilities;

import java.io.File;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * @return true if the file is gone afterwards
     */
    public static boolean deleteFile(File file) {
        boolean deleted = file.delete() || !file.exists();
        QLog.d(TAG, "deleteFile " + file + ": " + deleted);
        return deleted;
    }
}
