/*
 * Produces a bitmap frame from a media source through MediaMetadataRetriever, calling its methods
 * by reflection. A static initializer probes the class once per class load and records in the
 * shared static state which of two method sets it found. createThumbnail then runs the matching
 * call sequence on a fresh retriever and releases it. If neither set is found, every call returns
 * null.
 */
package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Wrapper for hidden, API10 capable MediaMetadataRetriever
 */
class MediaMetadataRetrieverWrapper {

    /**
     * Values of state. It starts as STATE_ERROR and only initCompatibility replaces it.
     */
    private static final int STATE_NEW = 1;
    private static final int STATE_OLD = 0;
    private static final int STATE_ERROR = -1;

    private static final String TAG = QikUtil.class.getSimpleName();

    private static int state = STATE_ERROR;

    /**
     * The lookups are resolved once and shared by all instances. Only the set matching state is
     * non-null.
     */
    private static Method setMode;
    private static Method setDataSourceOld;
    private static Method captureFrame;

    private static Method setDataSourceNew;
    private static Method getFrameAtTime;

    static {
        initCompatibility();
    }

    /**
     * Tries setDataSource(String) plus the no-argument getFrameAtTime first, and looks up setMode,
     * setDataSource and captureFrame only if either lookup fails. Both branches resolve the same
     * setDataSource signature, so the older set is reached only when getFrameAtTime alone is
     * missing.
     */
    private static void initCompatibility() {
        try {
            QLog.d(TAG, "Initializing MediaMetadataRetriever...");
            QLog.v(TAG, "\t It has following methods: "
                    + Arrays.deepToString(MediaMetadataRetriever.class.getMethods()));
            setDataSourceNew = MediaMetadataRetriever.class.getMethod("setDataSource", String.class);
            getFrameAtTime = MediaMetadataRetriever.class.getMethod("getFrameAtTime");
            QLog.d(TAG, "API10 version initialized");
            state = STATE_NEW;
        } catch (NoSuchMethodException newApiError) {
            try {
                setMode = MediaMetadataRetriever.class.getMethod("setMode", int.class);
                setDataSourceOld = MediaMetadataRetriever.class.getMethod("setDataSource", String.class);
                captureFrame = MediaMetadataRetriever.class.getMethod("captureFrame");
                QLog.d(TAG, "Pre-API10 version initialized.");
                state = STATE_OLD;
            } catch (NoSuchMethodException oldApiError) {
                QLog.e(TAG, "Failed to initialize MediaMetadataRetriever", oldApiError);
                state = STATE_ERROR;
            }
        }
    }

    public Bitmap createThumbnail(String dataSource) {
        Bitmap bitmap = null;
        // A new retriever is made per call and released in finally, whichever branch runs.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            switch (state) {
            case STATE_NEW:
                setDataSourceNew.invoke(retriever, dataSource);
                bitmap = (Bitmap) getFrameAtTime.invoke(retriever);
                break;
            case STATE_OLD:
                setMode.invoke(retriever, 2);
                setDataSourceOld.invoke(retriever, dataSource);
                bitmap = (Bitmap) captureFrame.invoke(retriever);
                break;
            // In STATE_ERROR nothing is invoked and bitmap stays null.
            default:
                break;
            }

        } catch (IllegalAccessException e) {
            QLog.e(TAG, "Failed to create thumbnail", e);
        } catch (InvocationTargetException e) {
            QLog.e(TAG, "Failed to create thumbnail", e);
        } finally {
            // release has its own try, so a failure there is logged without losing the bitmap
            // already captured.
            try {
                retriever.release();
            } catch (IOException e) {
                QLog.e(TAG, "Failed to release the retriever", e);
            }
        }
        return bitmap;
    }
}
