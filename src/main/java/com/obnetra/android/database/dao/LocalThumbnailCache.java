package com.obnetra.android.database.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnetra.android.QikApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gallery thumbnails of local videos, one PNG per video file in the app's cache folder.
 */
public class LocalThumbnailCache {

    static final String FOLDER = "thumbnails";

    public static boolean thumbnailExists(String filename) {
        return cacheFile(FOLDER, filename).exists();
    }

    public static Bitmap getThumbnail(String filename) {
        return BitmapFactory.decodeFile(cacheFile(FOLDER, filename).getPath());
    }

    public static void storeThumbnail(String filename, Bitmap thumbnail) throws IOException {
        File file = cacheFile(FOLDER, filename);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * The cache file of a key; path separators in the key become '_'.
     */
    static File cacheFile(String folder, String key) {
        return new File(new File(QikApp.context().getCacheDir(), folder), key.replace(File.separatorChar, '_') + ".png");
    }
}
