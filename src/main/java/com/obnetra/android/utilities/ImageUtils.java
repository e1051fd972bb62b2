package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Downloads and decodes an image; blocks, so call it off the UI thread.
     *
     * @return the image, or null when it can't be fetched or decoded
     */
    public static Bitmap getImageBitmap(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            QLog.w(TAG, "Cannot load image " + url, e);
            return null;
        }
    }

    /**
     * @return the image in the file, or null when it is missing or not an image
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
