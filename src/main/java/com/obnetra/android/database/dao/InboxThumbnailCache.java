package com.obnetra.android.database.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Thumbnails of received video mails, one PNG per asset id in the app's cache folder.
 */
public class InboxThumbnailCache {

    static final String FOLDER = "inbox_thumbnails";

    public static boolean thumbnailExists(String assetId) {
        return LocalThumbnailCache.cacheFile(FOLDER, assetId).exists();
    }

    public static Bitmap getThumbnail(String assetId) {
        return BitmapFactory.decodeFile(LocalThumbnailCache.cacheFile(FOLDER, assetId).getPath());
    }
}
