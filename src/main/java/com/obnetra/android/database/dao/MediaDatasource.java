/*
 * Reads video entries from Android's MediaStore external video table through a singleton created
 * on first use. Two paths exist. The per-file lookups getDuration(String) and getDate(String) each
 * open their own cursor, read the first matching row and close it. The shared cursor mCursor,
 * built by hardResetCursor, is positioned with moveTo, and the no-argument getters then read the
 * current row using column indexes cached when that cursor was built. deleteEntry removes rows
 * whose data path matches a filename.
 */
package com.obnetra.android.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;

/**
 * DAO for android's media db
 */
public class MediaDatasource {

    /**
     * Every query uses this projection, so the column indexes cached from the shared cursor match
     * its columns.
     */
    private static final String[] PROJ = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
    		MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED,
    		MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION };

    private static final String TAG = "MediaDatasource";

	private Cursor mCursor;

	private static MediaDatasource instance = null;

    /**
     * Newest first, so position 0 of the shared cursor is the most recently added video.
     */
    private final String ORDER_BY = MediaStore.Video.Media.DATE_ADDED + " DESC";

    /**
     * Column positions in mCursor; they keep their earlier value, or -1 at start, when the query
     * returns null.
     */
    private int data_column_index = -1;
    private int video_column_index = -1;
    private int id_column_index = -1;
    private int date_column_index = -1;
    private int size_column_index = -1;
    private int duration_column_index = -1;

    /**
     * Builds the shared cursor at once, so the first getInstance call runs a MediaStore query; the
     * context argument is not stored.
     */
    private MediaDatasource(Context context) {
        hardResetCursor();
	}

    /**
     * Created on first call with the application context; later calls return the same object.
     */
    public static MediaDatasource getInstance() {
        if (instance == null) {
            instance = new MediaDatasource(QikApp.appContext);
        }
        return instance;
    }

    private boolean constantsAvailable() {
        // True only when all six projection column names are non-null; it guards the index lookups
        // in hardResetCursor.
        return MediaStore.Video.Media.DISPLAY_NAME != null &&
                MediaStore.Video.Media.DATE_ADDED != null &&
                MediaStore.Video.Media.DATA != null &&
                MediaStore.Video.Media._ID != null &&
                MediaStore.Video.Media.SIZE != null &&
                MediaStore.Video.Media.DURATION != null;
    }

    public void deleteEntry(String filename) {
        // Deletes every row whose DATA column equals filename exactly.
        QikApp.cr().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                CursorUtils.where(MediaStore.Video.Media.DATA).eq(filename).toString(),
                null);
    }

    /**
     * Return video duration.
     * @param filename video filename.
     */
    public long getDuration(String filename) {
        Cursor cursor = QikApp.appContext.getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJ,
                        MediaStore.Video.Media.DATA + " = ?", new String[]{filename}, ORDER_BY);
        // Stays -1 when the query returns null, no row matches or reading throws; with several
        // matches the first row in newest-first order wins.
        long duration = -1;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                }
            }
        } catch (Exception e) {
            QLog.e(TAG, "getDuration(String filename)> ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return duration;
    }

    public long getDate(String filename) {
        Cursor cursor = QikApp.appContext.getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJ,
                        MediaStore.Video.Media.DATA + " = ?", new String[]{filename}, ORDER_BY);
        long date = -1;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds, so 1500
                    // becomes 1,500,000.
                    date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000L;
                }
            }
        } catch (Exception e) {
            QLog.e(TAG, "getDate(String filename)> ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (date == -1) {  // not in the media db: fall back to the file's modification time
            File f = new File(filename);
            // If the file does not exist either, -1 is returned.
            if (f.exists()) {
                date = f.lastModified();
            }
        }
        return date;
    }

    public void hardResetCursor() {
        // Closes the previous shared cursor before replacing it; positions and counts read earlier
        // no longer apply after this call.
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        if (QikUtil.isCameraRollUsageAllowed()) {
            mCursor = QikApp.appContext.getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJ, null, null, ORDER_BY);
        } else {
            // Without camera-roll permission, only videos whose path contains "qikvideo" anywhere
            // are listed, because % on both sides of the LIKE pattern matches any substring.
            mCursor = QikApp.appContext.getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJ, MediaStore.Video.Media.DATA + " LIKE ?", new String[] { "%qikvideo%" }, ORDER_BY);
        }
        if (mCursor != null) {
            if (constantsAvailable()) {
                video_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                date_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                data_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                id_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                size_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                duration_column_index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION); 
            }
        }
    }

    public boolean moveTo(int pos) {
        // Returns false for a null cursor or for a position outside 0 to getCount()-1; after true,
        // the getters below read that row.
        if (mCursor != null)
            return mCursor.moveToPosition(pos);
        else
            return false;
    }

    public String getFilename() {
        if (mCursor == null)
            return "";
        else
            return mCursor.getString(data_column_index);
    }

    public String getName() {
        if (mCursor == null) {
            return "";
        } else {
            return mCursor.getString(video_column_index);
        }
    }

    /**
     * Converts seconds to milliseconds as getDate(String) does, but with no file fallback; returns
     * 0 when there is no cursor.
     */
    public long getDate() {
        if (mCursor == null) {
            return 0;
        } else {
            return mCursor.getLong(date_column_index) * 1000L;
        }
    }

    public int getMediaId() {
        if (mCursor == null) {
            return 0;
        } else {
            return mCursor.getInt(id_column_index);
        }
    }

    public long getSize() {
        if (mCursor == null) {
            return 0;
        } else {
            return mCursor.getLong(size_column_index);
        }
    }

    public int getCount() {
        if (mCursor == null) {
            return 0;
        } else {
            return mCursor.getCount();
        }
    }

    public long getDuration() {
        // -1 for a missing cursor, the same failure value that getDuration(String) uses.
        if (mCursor == null) {
            return -1;
        } else {
            return mCursor.getLong(duration_column_index);
        }
    }

    public void update() {
        // Re-runs the cursor's existing query; a change of the camera-roll setting only takes
        // effect through hardResetCursor, because requery keeps the original filter.
        if (mCursor != null) {
            mCursor.requery();
        }
    }
}
