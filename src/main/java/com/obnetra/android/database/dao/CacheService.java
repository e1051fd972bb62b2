package com.obnetra.android.database.dao;

import com.obnetra.android.QikApp;

import java.io.File;

/**
 * Clears what is cached for the signed-in user.
 */
public class CacheService {

    /**
     * Deletes every cached gallery and inbox thumbnail.
     */
    public static void dropCache() {
        for (String folder : new String[] { LocalThumbnailCache.FOLDER, InboxThumbnailCache.FOLDER }) {
            File[] files = new File(QikApp.context().getCacheDir(), folder).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
