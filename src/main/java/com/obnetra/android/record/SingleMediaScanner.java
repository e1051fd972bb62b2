package com.obnetra.android.record;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media store scan one new file, so that it is listed among the device's videos.
 */
public class SingleMediaScanner {

    private final Context context;
    private final String path;

    public SingleMediaScanner(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public void scan() {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }
}
