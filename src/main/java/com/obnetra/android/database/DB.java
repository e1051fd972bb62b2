/*
 * Keeps the app's SQLite database of streams, AV packets, stream properties, shares, locations,
 * cell ids, shortcuts, inbox and outbox messages and contacts behind one lazily opened instance
 * from getInstance. Opening builds the schema with initDatabase or upgrades an older file block by
 * block, dropping and rebuilding everything if a step throws. AVPackets and ParsedPackets share
 * one read/write lock pair, and Streams, Properties and Outbox share another; Share, Locations,
 * CellIds, Shortcuts, Inbox and Contacts each have a plain lock. Most methods check the
 * connection, lock, run SQL and log any RuntimeException, answering null, an empty array, 0 or -1
 * instead.
 */
package com.obnetra.android.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.FileUtils;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QSize;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Final with a private constructor, so instances come only from openDatabasePrivate by way of
 * getInstance or openDatabase. All locks are static, so they serialize work across every DB
 * object, including an older instance a caller still holds after dropDatabase has replaced the
 * singleton.
 */
@SuppressWarnings("UnusedDeclaration")
public final class DB {

    /**
     * Read and write views of one ReentrantReadWriteLock, built in the static block. Packet reads
     * such as counts and pending lists can run together, while addAVPacket, onAVPacketReport and
     * the delete methods run alone. A writer may also take the read lock, but a thread holding
     * only the read lock cannot upgrade to the write lock.
     */
    private static final Lock packetReadLock;
    private static final Lock packetWriteLock;
    /**
     * Second read/write pair, guarding Streams together with Properties and Outbox.
     * getOrCreateStream holds the write lock and then calls insertStream, which locks it again;
     * that nesting works because the write lock is reentrant for the thread that holds it.
     */
    private static final Lock streamReadLock;
    private static final Lock streamWriteLock;
    /**
     * Plain mutual-exclusion locks, one per table: Share, Locations, CellIds, Shortcuts, Inbox and
     * Contacts. Readers and writers of a table take the same lock, so even two reads of one of
     * these tables never overlap.
     */
    private static final Lock shareLock = new ReentrantLock();
    private static final Lock locationLock = new ReentrantLock();
    private static final Lock cellIdLock = new ReentrantLock();
    private static final Lock shortcutLock = new ReentrantLock();
    private static final Lock inboxLock = new ReentrantLock();
    private static final Lock contactLock = new ReentrantLock();


    /**
     * Version written by dropDatabase after it removes the schema. On the next open the helper
     * sees -1, which is below LATEST_VERSION_CODE, and calls onUpgrade, whose first check sends
     * that case straight to initDatabase instead of running the step-by-step upgrades.
     */
    private static final int INVALID_VERSION = -1;

    // update this value to upgrade DB
    private static final int LATEST_VERSION_CODE = 20;
    public static final int MAX_RESTORE_CYCLES = 30;
    /**
     * Natural log of 2^30, about 20.794. getStreamUploadingStatus divides ln(packet count) by it,
     * so the log term stays below 1 for any count under 2^30.
     */
    public static final double LOG_2POW30 = Math.log(1073741824);

    /**
     * Volatile so the unsynchronized read at the start of getInstance sees a fully built DB once
     * another thread has published it under the DB.class monitor.
     */
    private static volatile DB instance = null;
    /**
     * Shared notifier; several writers call pushUpdate with a numeric code after changing data,
     * and pushSharingUpdate sends code 6.
     */
    public static final DBMonitor dbMonitor = new DBMonitor();

    /**
     * Connection from the open helper; dropDatabase closes it and sets this to null. Most methods
     * return early when it is null, and isOpened reports exactly that test.
     */
    private SQLiteDatabase db = null;
    /**
     * Compiled INSERT made on the first insertStream call and reused afterwards; its bindings are
     * cleared after each insert so the next call starts from an empty statement.
     */
    SQLiteStatement insertStreamStmt = null;

    private SQLiteCursor uploadingCursor = null;

    /**
     * Cursor cached by getOrCreateStream and re-run with new selection arguments on later calls.
     * closeCursors closes it and resets the field, which makes the next getOrCreateStream compile
     * the query again.
     */
    private SQLiteCursor streamCursor = null;

    private final static String TAG = "QikDB";

    static {
        // Each pair comes from one ReentrantReadWriteLock so its read and write views exclude each
        // other. The fields are static final and must be assigned on every path; wrapping any
        // failure in an Error keeps that rule while stopping class initialization.
        try {
            ReadWriteLock lock = new ReentrantReadWriteLock();
            packetReadLock = lock.readLock();
            packetWriteLock = lock.writeLock();
        } catch (Throwable t) {
            throw new Error(t);
        }

        try {
            ReadWriteLock lock = new ReentrantReadWriteLock();
            streamReadLock = lock.readLock();
            streamWriteLock = lock.writeLock();
        } catch (Throwable t) {
            throw new Error(t);
        }
    }

    /**
     * Double-checked locking: the fast path reads the volatile field with no lock. The slow path
     * runs under the DB.class monitor, the same one dropInstance uses, and checks again because
     * another thread may have opened the database meanwhile; it also reopens when an instance
     * exists without a connection. A RuntimeException is thrown instead of returning an instance
     * whose connection is still null, and exceptions from opening itself also reach the caller.
     */
    public static DB getInstance() {
        DB returnedValue;

        if (instance != null) {
            returnedValue = instance;
        } else {
            synchronized (DB.class) {
                if ((instance == null) || instance.db == null) {
                    instance = openDatabasePrivate(QikApp.context());
                }

                if(instance.db == null) throw new RuntimeException("Database failed to initialize for some reason");
            }

            returnedValue = instance;
        }

        return returnedValue;
    }

    /**
     * Static synchronized, so it shares the DB.class monitor with the slow path of getInstance;
     * clearing the field makes the next getInstance open a new connection.
     */
    protected synchronized static void dropInstance() {
        instance = null;
    }

    private DB(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Removes every AVPackets row of the stream, sent or not. Holding the packet write lock makes
     * it wait until no packet reader is active and keeps readers out until the delete ends.
     */
    public void deleteStreamPackets(int streamId) {
        if (db == null) return;
        try {
            packetWriteLock.lock();
            db.execSQL("DELETE FROM AVPackets WHERE Stream_Id = " + streamId + ";");
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            packetWriteLock.unlock();
        }
    }

    /**
     * Drops the schema and stamps version -1, closes the connection, clears db so this object's
     * methods return early, and clears the singleton so the next getInstance reopens the file. The
     * helper then sees version -1 and rebuilds the tables through onUpgrade. None of the table
     * locks are taken here.
     */
    public void dropDatabase() {
        dropDatabase(db);
        db.close();
        db = null;
        dropInstance();
    }

    /**
     * Also used by onUpgrade after a failed upgrade step. IF EXISTS lets it run against any
     * partial schema. The version is stamped only when every DROP succeeded, because an exception
     * jumps straight to the log.
     */
    private static void dropDatabase(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            QLog.v(TAG, "Dropping database");
            db.execSQL("DROP TABLE IF EXISTS Streams;");
            db.execSQL("DROP TABLE IF EXISTS Properties;");
            db.execSQL("DROP TABLE IF EXISTS Share;");
            db.execSQL("DROP TABLE IF EXISTS ParsedPackets;");
            db.execSQL("DROP TABLE IF EXISTS Locations;");
            db.execSQL("DROP TABLE IF EXISTS CellIds;");
            db.execSQL("DROP TABLE IF EXISTS AVPackets;");
            db.execSQL("DROP TABLE IF EXISTS Trims;");
            db.execSQL("DROP TABLE IF EXISTS RichObjects;");
            db.execSQL("DROP TABLE IF EXISTS Inbox;");
            db.execSQL("DROP TABLE IF EXISTS Shortcuts;");
            db.execSQL("DROP TABLE IF EXISTS Outbox;");
            db.execSQL("DROP TABLE IF EXISTS Contacts;");
            db.execSQL("DROP VIEW IF EXISTS Titles;");
            db.execSQL("DROP VIEW IF EXISTS Privacies;");
            db.execSQL("DROP VIEW IF EXISTS Uploads;");
            db.execSQL("DROP VIEW IF EXISTS SentAVPackets;");
            db.setVersion(INVALID_VERSION);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Runs once right after each open: clears Live on every stream, so haveLiveStreams and
     * isStreamLive answer false until a capture inserts a new live row.
     */
    private void ensureNoLiveStreams() {
        if (db == null) return;
        try {
            streamWriteLock.lock();
            db.execSQL("UPDATE Streams SET Live = 0;");
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Counts the stream's AVPackets rows with Sent = 0; 0 when db is null, the query fails or
     * nothing is pending. Unlike getUnsentAVPacketsCount it does not check internal memory first.
     */
    public int getPendingAVPacketsCount(int streamId) {
        int result = 0;
        if (db != null) {
            try {
                packetReadLock.lock();
                Cursor cursor = null;
                try {
                    String sql = "SELECT COUNT(*) FROM AVPackets WHERE Sent = 0 AND Stream_Id = " + streamId;
                    cursor = db.rawQuery(sql, null);
                    if ( cursor.moveToFirst()) {
                        result = cursor.getInt(0);
                    }
                } catch (RuntimeException ex) {
                    QLog.e(TAG, Log.getStackTraceString(ex));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                packetReadLock.unlock();
            }
        }
        return result;
    }

    /**
     * Returns at most 100 unsent packets of the stream, in SQLite's row order since there is no
     * ORDER BY, in an array sized to the row count. A stream with 250 unsent packets yields 100
     * here; the others appear only after earlier ones stop matching Sent = 0. Null when none
     * match, db is null or a RuntimeException occurs.
     */
    public AVPacket[] getPendingAVPackets(int streamId) {
        if (db != null) {
            try {
                packetReadLock.lock();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT * FROM AVPackets WHERE Sent = 0 AND Stream_Id = " + streamId + " LIMIT 100", null);
                    int cursorCount = cursor.getCount();
                    if (cursorCount == 0) return null;
                    if (!cursor.moveToFirst()) return null;
                    AVPacket[] result = new AVPacket[cursorCount];
                    int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                    int refIdColumn = cursor.getColumnIndex("Ref_Id");
                    int offsetColumn = cursor.getColumnIndex("Offset");
                    int sizeColumn = cursor.getColumnIndex("Size");
                    int containsAVColumn = cursor.getColumnIndex("Contains_AV");
                    int lastColumn = cursor.getColumnIndex("Last");
                    int sentColumn = cursor.getColumnIndex("Sent");
                    int timestampOffsetColumn = cursor.getColumnIndex("Timestamp_offset");
                    int writeRow = 0;
                    do {
                        AVPacket p = new AVPacket();
                        p.streamId = cursor.getInt(streamIdColumn);
                        p.refId = cursor.getInt(refIdColumn);
                        p.offset = cursor.getInt(offsetColumn);
                        p.size = cursor.getInt(sizeColumn);
                        p.containsAV = cursor.getInt(containsAVColumn) > 0;
                        p.last = cursor.getInt(lastColumn) > 0;
                        p.sent = cursor.getInt(sentColumn) > 0;
                        p.timestamp_offset = cursor.getInt(timestampOffsetColumn);
                        result[writeRow++] = p;
                    } while (cursor.moveToNext());
                    // The Exception is only built to attach the caller's stack trace to the debug
                    // log; it is never thrown.
                    QLog.d(TAG, "Pending AVPackets returned for stream "+streamId+": " + result.length, new Exception("stacktrace"));
                    return result;
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor(cursor);
                }
            } finally {
                packetReadLock.unlock();
            }
        }
        return null;
    }

    /**
     * Every property not yet completed, across all streams. Property_Value and Request_Ref_Id are
     * copied only when not NULL, so a NULL leaves that Property field at its default. Null comes
     * back both when nothing is pending and when the read fails.
     */
    public Property[] getPendingProperties() {
        if (db != null) {
            try {
                streamReadLock.lock();
                Cursor cursor = null;
                try {
                    String sql = "SELECT * FROM Properties WHERE Completed = 0";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (!cursor.moveToFirst()) return null;
                    Property[] result = new Property[cursorCount];
                    int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                    int propertyNameColumn = cursor.getColumnIndex("Property_Name");
                    int propertyValueColumn = cursor.getColumnIndex("Property_Value");
                    int requestRefIdColumn = cursor.getColumnIndex("Request_Ref_Id");
                    int completedColumn = cursor.getColumnIndex("Completed");
                    int sendWhenCompletedColumn = cursor.getColumnIndex("Send_When_Completed");
                    int writeRow = 0;
                    do {
                        Property prop = new Property();
                        prop.streamId = cursor.getInt(streamIdColumn);
                        prop.name = cursor.getString(propertyNameColumn);
                        if(!cursor.isNull(propertyValueColumn)) prop.value = cursor.getString(propertyValueColumn);
                        if(!cursor.isNull(requestRefIdColumn)) prop.requestRefId = cursor.getInt(requestRefIdColumn);
                        prop.completed = cursor.getInt(completedColumn) > 0;
                        prop.sendWhenCompleted = cursor.getInt(sendWhenCompletedColumn) > 0;
                        result[writeRow++] = prop;
                    } while (cursor.moveToNext());
                    return result;
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                streamReadLock.unlock();
            }
        }
        return null;
    }

    /**
     * Same row mapping as the overload without arguments, limited to one stream; null when that
     * stream has no pending property.
     */
    public Property[] getPendingProperties(int streamId) {
        if (db != null) {
            try {
                streamReadLock.lock();
                Cursor cursor = null;
                try {
                    String sql = "SELECT * FROM Properties WHERE Stream_Id = " + streamId + " AND Completed = 0";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (cursor.moveToFirst()) {
                        Property[] result = new Property[cursorCount];
                        int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                        int propertyNameColumn = cursor.getColumnIndex("Property_Name");
                        int propertyValueColumn = cursor.getColumnIndex("Property_Value");
                        int requestRefIdColumn = cursor.getColumnIndex("Request_Ref_Id");
                        int completedColumn = cursor.getColumnIndex("Completed");
                        int sendWhenCompletedColumn = cursor.getColumnIndex("Send_When_Completed");
                        int writeRow = 0;
                        do {
                            Property prop = new Property();
                            prop.streamId = cursor.getInt(streamIdColumn);
                            prop.name = cursor.getString(propertyNameColumn);
                            if(!cursor.isNull(propertyValueColumn)) prop.value = cursor.getString(propertyValueColumn);
                            if(!cursor.isNull(requestRefIdColumn)) prop.requestRefId = cursor.getInt(requestRefIdColumn);
                            prop.completed = cursor.getInt(completedColumn) > 0;
                            prop.sendWhenCompleted = cursor.getInt(sendWhenCompletedColumn) > 0;
                            result[writeRow++] = prop;
                        } while (cursor.moveToNext());
                        return result;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                streamReadLock.unlock();
            }
        }
        return null;
    }

    /**
     * Unfinished Share rows of every stream, each with its Share_Id, which onStreamShareSuccess
     * later uses to complete exactly that row. Null when none are pending or on error.
     */
    public Sharing[] getPendingSharings() {
        if (db != null) {
            try {
                shareLock.lock();
                Cursor cursor = null;
                try {
                    final String sql = "SELECT * FROM Share WHERE Completed = 0";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (!cursor.moveToFirst()) return null;
                    Sharing[] result = new Sharing[cursorCount];
                    int shareIdColumn = cursor.getColumnIndex("Share_Id");
                    int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                    int networkColumn = cursor.getColumnIndex("Network");
                    int optMessageColumn = cursor.getColumnIndex("Opt_Message");
                    int recipientsColumn = cursor.getColumnIndex("Recipients");
                    int requestRefIdColumn = cursor.getColumnIndex("Request_Ref_Id");
                    int completedColumn = cursor.getColumnIndex("Completed");
                    int sendWhenCompletedColumn = cursor.getColumnIndex("Send_When_Completed");
                    int writeRow = 0;
                    do {
                        Sharing share = new Sharing();
                        share.shareId = cursor.getInt(shareIdColumn);
                        share.streamId = cursor.getInt(streamIdColumn);
                        share.network = cursor.getString(networkColumn);
                        share.optMessage = cursor.getString(optMessageColumn);
                        share.recipients = cursor.getString(recipientsColumn);
                        if(!cursor.isNull(requestRefIdColumn)) share.requestRefId = cursor.getInt(requestRefIdColumn);
                        share.completed = cursor.getInt(completedColumn) > 0;
                        share.sendWhenCompleted = cursor.getInt(sendWhenCompletedColumn) > 0;
                        result[writeRow++] = share;
                    } while (cursor.moveToNext());
                    return result;
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                shareLock.unlock();
            }
        }
        return null;
    }

    /**
     * One-stream form of getPendingSharings; same mapping, same null results.
     */
    public Sharing[] getPendingSharings(int streamId) {
        if (db != null) {
            try {
                shareLock.lock();
                Cursor cursor = null;
                try {
                    String sql = "SELECT * FROM Share WHERE Stream_Id = " + streamId + " AND Completed = 0";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (cursor.moveToFirst()) {
                        Sharing[] result = new Sharing[cursorCount];
                        int shareIdColumn = cursor.getColumnIndex("Share_Id");
                        int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                        int networkColumn = cursor.getColumnIndex("Network");
                        int optMessageColumn = cursor.getColumnIndex("Opt_Message");
                        int recipientsColumn = cursor.getColumnIndex("Recipients");
                        int requestRefIdColumn = cursor.getColumnIndex("Request_Ref_Id");
                        int completedColumn = cursor.getColumnIndex("Completed");
                        int sendWhenCompletedColumn = cursor.getColumnIndex("Send_When_Completed");
                        int writeRow = 0;
                        do {
                            Sharing share = new Sharing();
                            share.shareId = cursor.getInt(shareIdColumn);
                            share.streamId = cursor.getInt(streamIdColumn);
                            share.network = cursor.getString(networkColumn);
                            share.optMessage = cursor.getString(optMessageColumn);
                            share.recipients = cursor.getString(recipientsColumn);
                            if (!cursor.isNull(requestRefIdColumn)) share.requestRefId = cursor.getInt(requestRefIdColumn);
                            share.completed = cursor.getInt(completedColumn) > 0;
                            share.sendWhenCompleted = cursor.getInt(sendWhenCompletedColumn) > 0;
                            result[writeRow++] = share;
                        } while (cursor.moveToNext());
                        return result;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                shareLock.unlock();
            }
        }
        return null;
    }

    /**
     * Stream_Id is the primary key of CellIds, so this returns at most one entry per stream.
     * Request_Ref_Id is not read into the result.
     */
    public CellId[] getPendingCellIds() {
        if (db != null) {
            try {
                cellIdLock.lock();

                Cursor cursor = null;
                try {
                    final String sql = "SELECT * FROM CellIds WHERE Completed = 0";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (cursor.moveToFirst()) {
                        CellId[] result = new CellId[cursorCount];
                        int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                        int dataColumn = cursor.getColumnIndex("Data");
                        int precisionColumn = cursor.getColumnIndex("Precision");
                        int completedColumn = cursor.getColumnIndex("Completed");
                        int writeRow = 0;
                        do {
                            CellId cellId = new CellId();
                            cellId.streamId = cursor.getInt(streamIdColumn);
                            cellId.data = cursor.getString(dataColumn);
                            cellId.precision = cursor.getString(precisionColumn);
                            cellId.completed = cursor.getInt(completedColumn) > 0;
                            result[writeRow++] = cellId;
                        } while (cursor.moveToNext());
                        return result;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                cellIdLock.unlock();
            }
        }
        return null;
    }

    /**
     * Each Location carries Location_Id, the key onStreamLocation uses to mark that row completed.
     * Lt, Lg and Precision are read back as the text setStreamLocation wrote.
     */
    public Location[] getPendingLocations() {
        if (db != null) {
            try {
                locationLock.lock();
                Cursor cursor = null;
                try {
                    final String sql = "SELECT * FROM Locations WHERE Completed = 0";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (cursor.moveToFirst()) {
                        Location[] result = new Location[cursorCount];
                        int id = cursor.getColumnIndex("Location_Id");
                        int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                        int ltColumn = cursor.getColumnIndex("Lt");
                        int lgColumn = cursor.getColumnIndex("Lg");
                        int timestampUtcColumn = cursor.getColumnIndex("Timestamp_UTC");
                        int precisionColumn = cursor.getColumnIndex("Precision");
                        int completedColumn = cursor.getColumnIndex("Completed");
                        int writeRow = 0;
                        do {
                            Location location = new Location();
                            location.id = cursor.getInt(id);
                            location.streamId = cursor.getInt(streamIdColumn);
                            location.lt = cursor.getString(ltColumn);
                            location.lg = cursor.getString(lgColumn);
                            location.timestampUTC = cursor.getInt(timestampUtcColumn);
                            location.precision = cursor.getString(precisionColumn);
                            location.completed = cursor.getInt(completedColumn) > 0;
                            result[writeRow++] = location;
                        } while (cursor.moveToNext());
                        return result;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                locationLock.unlock();
            }
        }
        return null;
    }

    /**
     * At most one row can match, because Stream_Id is the CellIds primary key; null when the
     * stream has no pending cell id, db is null or the query fails.
     */
    public CellId getPendingCellId(int streamId) {
        if (db != null) {
            try {
                cellIdLock.lock();
                Cursor cursor = null;
                try {
                    String sql = "SELECT * FROM CellIds WHERE Completed = 0 AND Stream_Id = "+streamId;
                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        CellId cellId = new CellId();
                        int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                        int dataColumn = cursor.getColumnIndex("Data");
                        int precisionColumn = cursor.getColumnIndex("Precision");
                        int completedColumn = cursor.getColumnIndex("Completed");
                        cellId.streamId = cursor.getInt(streamIdColumn);
                        cellId.data = cursor.getString(dataColumn);
                        cellId.precision = cursor.getString(precisionColumn);
                        cellId.completed = cursor.getInt(completedColumn) > 0;
                        return cellId;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor(cursor);
                }
            } finally {
                cellIdLock.unlock();
            }
        }
        return null;
    }

    /**
     * Streams whose upload was requested and has not finished, leaving out any whose 'delete'
     * property holds a value other than 'false'. The LEFT OUTER JOIN keeps streams with no such
     * property: their Property_Value is NULL, IFNULL turns it into 'false', and they pass. An
     * empty array means no stream qualifies, while null means db is null or the query threw, so
     * callers see two different empty outcomes.
     */
    public Stream[] getStreamsToUpload() {

        if (db != null) {
            try {
                streamReadLock.lock();
                Cursor cursor = null;
                try {
                    String sql =
                             "SELECT s.* FROM Streams s " +
                             "LEFT OUTER JOIN Properties p " +
                             "ON s.Stream_Id = p.Stream_Id AND Property_Name = 'delete' " +
                             "WHERE Upload_Requested = 1 AND Upload_Finished = 0 " +
                             " AND IFNULL(Property_Value, 'false') = 'false'";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (cursor.moveToFirst()) {
                        Stream[] result = new Stream[cursorCount];
                        int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                        int shortIdColumn = cursor.getColumnIndex("Short_Id");
                        int streamUuidColumn = cursor.getColumnIndex("Stream_Uuid");
                        int streamFileColumn = cursor.getColumnIndex("Stream_File");
                        int liveColumn = cursor.getColumnIndex("Live");
                        int protocolColumn = cursor.getColumnIndex("Protocol");
                        int startTimeColumn = cursor.getColumnIndex("Start_Time");
                        int startTimeUtcColumn = cursor.getColumnIndex("Start_Time_UTC");
                        int restoreCyclesColumn = cursor.getColumnIndex("Restore_Cycles");
                        int widthColumn = cursor.getColumnIndex("Width");
                        int heightColumn = cursor.getColumnIndex("Height");
                        int angleColumn = cursor.getColumnIndex("Angle");
                        int videoCodecColumn = cursor.getColumnIndex("video_codec");
                        int audioCodecColumn = cursor.getColumnIndex("audio_codec");
                        int audioAuxColumn = cursor.getColumnIndex("Audio_Aux");
                        int videoAuxColumn = cursor.getColumnIndex("Video_Aux");
                        int audioChannelsColumn = cursor.getColumnIndex("Audio_Channels");
                        int audioSampleRateColumn = cursor.getColumnIndex("Audio_Sample_Rate");
                        int writeRow = 0;
                        do {
                            Stream stream = new Stream();
                            stream.streamId = cursor.getInt(streamIdColumn);
                            stream.shortId = cursor.getInt(shortIdColumn);
                            if(!cursor.isNull(streamUuidColumn)) stream.streamUuid = cursor.getString(streamUuidColumn);
                            stream.streamFile = cursor.getString(streamFileColumn);
                            if(!cursor.isNull(startTimeColumn)) stream.startTime = cursor.getLong(startTimeColumn);
                            if(!cursor.isNull(startTimeUtcColumn)) stream.startTimeUTC = cursor.getInt(startTimeUtcColumn);
                            stream.live = cursor.getInt(liveColumn) > 0;
                            stream.protocol = cursor.getInt(protocolColumn);
                            stream.restoreCycles = cursor.getInt(restoreCyclesColumn);
                            stream.width = cursor.getInt(widthColumn);
                            stream.height = cursor.getInt(heightColumn);
                            stream.angle = cursor.getInt(angleColumn);
                            stream.videoCodec = cursor.getInt(videoCodecColumn);
                            stream.audioCodec = cursor.getInt(audioCodecColumn);

                            String audioAux = cursor.getString(audioAuxColumn);
                            String videoAux = cursor.getString(videoAuxColumn);

                            // Aux data is stored as Base64 text (see onCaptureStart) and decoded
                            // back to bytes only when QikUtil.support22() is true; otherwise
                            // audioAux and videoAux are left unset.
                            if(QikUtil.support22()) {
                                if(audioAux != null) {
                                    stream.audioAux = Base64.decode(audioAux, Base64.DEFAULT);
                                }
                                if(videoAux != null) {
                                    stream.videoAux = Base64.decode(videoAux, Base64.DEFAULT);
                                }
                            }
                            // Rows made by insertStream or onUploadStart never set these columns,
                            // so for them the NULL check leaves the fields at their defaults.
                            if(!cursor.isNull(audioChannelsColumn)) stream.audioChannels = cursor.getInt(audioChannelsColumn);
                            if(!cursor.isNull(audioSampleRateColumn)) stream.audioSampleRate = cursor.getInt(audioSampleRateColumn);

                            result[writeRow++] = stream;
                        } while (cursor.moveToNext());
                        return result;
                    } else {
                        return new Stream[0];
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                streamReadLock.unlock();
            }
        }
        return null;
    }

    /**
     * Short-circuits in order: any live stream, any stored AV packet, then any pending share. Each
     * helper takes and releases its own lock, so the three answers do not come from one consistent
     * snapshot.
     */
    public boolean haveDataToSend() {
        return haveLiveStreams() || havePendingPackets() || havePendingSharings();
    }

    /**
     * Live is set by onCaptureStart and cleared by onCaptureStop and by ensureNoLiveStreams at
     * open. The lock is taken before the null check here, and the finally releases it either way.
     */
    private boolean haveLiveStreams() {
        boolean result = false;
        try {
            streamReadLock.lock();
            Cursor cursor = null;
            if (db != null) {
                try {
                    String sql = "SELECT count(*) FROM Streams WHERE Live = 1";
                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        int cnt = cursor.getInt(0);
                        QLog.d(TAG, "count: " + cnt);
                        result = cnt > 0;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            }
        } finally {
            streamReadLock.unlock();
        }
        return result;
    }

    /**
     * Counts every AVPackets row regardless of Sent, so a stream whose packets are all marked sent
     * keeps this true until its rows are deleted.
     */
    private boolean havePendingPackets() {
        boolean result = false;
        try {
            packetReadLock.lock();
            Cursor cursor = null;
            if (db != null) {
                try {
                    String sql = "SELECT COUNT(*) FROM AVPackets";
                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        int cnt = cursor.getInt(0);
                        QLog.d(TAG, "packets count: " + cnt);
                        result = cnt > 0;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            }
        } finally {
            packetReadLock.unlock();
        }

        return result;

    }

    private boolean havePendingSharings() {
        boolean result = false;
        try {
            shareLock.lock();
            Cursor cursor = null;
            if (db != null) {
                try {
                    String sql = "SELECT COUNT(*) FROM Share WHERE Completed = 0";
                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        int cnt = cursor.getInt(0);
                        result = cnt > 0;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            }
        } finally {
            shareLock.unlock();
        }
        return result;
    }

    /**
     * Counts streams waiting to begin: requested, not started, not finished, and not marked by a
     * 'delete' property other than 'false'. This is narrower than getStreamsToUpload, which also
     * returns started uploads. getSingleAggregate gives 0 when db is null or the query fails.
     */
    public int getPendingStreamCount() {
        final String query =
             "SELECT COUNT(*) FROM Streams s " +
             "LEFT OUTER JOIN Properties p " +
             "ON s.Stream_Id = p.Stream_Id AND Property_Name = 'delete'" +
             "WHERE Upload_Requested = 1 AND Upload_Started = 0 AND Upload_Finished = 0 " +
             "AND IFNULL(Property_Value, 'false') = 'false'";
    	return getSingleAggregate(query , streamReadLock );
    }

    /**
     * Get next unique identifier
     */
    private int getNextShortId() {
        // Callers must hold streamWriteLock; this method takes no lock and does not check db. The
        // next id is one above the largest Short_Id, for example 7 when the largest is 6. The
        // initial 1 remains if the query fails or the table has no Short_Id yet.
        int result = 1;
        Cursor cursor = null;
        try {
            final String sql = "SELECT MAX(Short_Id) + 1 FROM Streams";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) result = cursor.getInt(0);
        } catch (RuntimeException ex) {
            QLog.e(TAG, Log.getStackTraceString(ex));
        } finally {
            closeCursor( cursor );
        }
        return result;
    }

    /**
     * True when a row with this id has Live = 1; the full rows are fetched only to count them.
     */
    public boolean isStreamLive(int streamId) {
        boolean result = false;
        if (db != null) {
            try {
                streamReadLock.lock();
                Cursor cursor = null;
                try {
                    String sql = "SELECT * FROM Streams WHERE Stream_Id = " + streamId + " AND Live = 1";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    result = cursorCount > 0;
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                streamReadLock.unlock();
            }
        }
        return result;
    }

    /**
     * When MemoryUtils reports too little internal memory it shows the message and returns null
     * without touching the database. Otherwise it reads the row by a bound Stream_Id. Unlike
     * getStreamsToUpload it does not copy video_codec or audio_codec into the Stream. Null when no
     * row matches, db is null or a RuntimeException occurs.
     */
    public Stream getStream(int streamId) {
        Stream result = null;
        boolean isEnoughMemory = MemoryUtils.isEnoughInternalMemory();
        if (!isEnoughMemory) {
            QikUtil.showNoInternalMemoryMessage();
            return result;
        }
        if (db != null) {
            try {
                streamReadLock.lock();
                String[] whereArgs = { String.valueOf(streamId) };
                // The query runs outside the inner try, so if it throws there is no cursor to
                // close and control goes straight to the outer catch, which still releases the
                // lock in its finally.
                Cursor cursor = db.query("Streams", null, "Stream_Id = ?", whereArgs, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        Stream stream = new Stream();
                        int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                        int shortIdColumn = cursor.getColumnIndex("Short_Id");
                        int streamUuidColumn = cursor.getColumnIndex("Stream_Uuid");
                        int streamFileColumn = cursor.getColumnIndex("Stream_File");
                        int liveColumn = cursor.getColumnIndex("Live");
                        int protocolColumn = cursor.getColumnIndex("Protocol");
                        int startTimeColumn = cursor.getColumnIndex("Start_Time");
                        int startTimeUtcColumn = cursor.getColumnIndex("Start_Time_UTC");
                        int restoreCyclesColumn = cursor.getColumnIndex("Restore_Cycles");
                        int widthColumn = cursor.getColumnIndex("Width");
                        int heightColumn = cursor.getColumnIndex("Height");
                        int angleColumn = cursor.getColumnIndex("Angle");
                        int audioAuxColumn = cursor.getColumnIndex("Audio_Aux");
                        int videoAuxColumn = cursor.getColumnIndex("Video_Aux");
                        int audioChannelsColumn = cursor.getColumnIndex("Audio_Channels");
                        int audioSampleRateColumn = cursor.getColumnIndex("Audio_Sample_Rate");

                        stream.streamId = cursor.getInt(streamIdColumn);
                        stream.shortId = cursor.getInt(shortIdColumn);
                        if(!cursor.isNull(streamUuidColumn)) stream.streamUuid = cursor.getString(streamUuidColumn);
                        stream.streamFile = cursor.getString(streamFileColumn);
                        if(!cursor.isNull(startTimeColumn)) stream.startTime = cursor.getLong(startTimeColumn);
                        if(!cursor.isNull(startTimeUtcColumn)) stream.startTimeUTC = cursor.getInt(startTimeUtcColumn);
                        stream.live = cursor.getInt(liveColumn) > 0;
                        stream.protocol = cursor.getInt(protocolColumn);
                        stream.restoreCycles = cursor.getInt(restoreCyclesColumn);
                        stream.width = cursor.getInt(widthColumn);
                        stream.height = cursor.getInt(heightColumn);
                        stream.angle = cursor.getInt(angleColumn);

                        String audioAux = cursor.getString(audioAuxColumn);
                        String videoAux = cursor.getString(videoAuxColumn);

                        if(QikUtil.support22()) {
                            if(audioAux != null) {
                                stream.audioAux = Base64.decode(audioAux, Base64.DEFAULT);
                            }
                            if(videoAux != null) {
                                stream.videoAux = Base64.decode(videoAux, Base64.DEFAULT);
                            }
                        }
                        if(!cursor.isNull(audioChannelsColumn)) stream.audioChannels = cursor.getInt(audioChannelsColumn);
                        if(!cursor.isNull(audioSampleRateColumn)) stream.audioSampleRate = cursor.getInt(audioSampleRateColumn);

                        result = stream;
                    }
                } finally {
                    closeCursor(cursor);
                }
            } catch (RuntimeException ex) {
                QLog.e(TAG, Log.getStackTraceString(ex));
            } finally {
                streamReadLock.unlock();
            }
        }
        return result;
    }

    /**
     * Short ids of the streams getStreamsToUpload returns, in the same order; an empty array when
     * none qualify and null when that call returns null. The stream read lock is taken inside
     * getStreamsToUpload, not here.
     */
    public int[] getValidShortIds() {
        int[] result = null;
        try {
            if (db != null) {
                Stream[] streams = getStreamsToUpload();
                if (streams != null) {
                    int length = streams.length;
                    result = new int[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = streams[i].shortId;
                    }
                }
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Static synchronized, so schema builds serialize on the DB.class monitor that getInstance
     * also holds while opening. Called from onCreate, from onUpgrade for version -1 and after a
     * failed upgrade. Every statement uses IF NOT EXISTS, so rerunning it on a partial schema adds
     * only what is missing; if one statement throws, the rest are skipped and the error is only
     * logged.
     */
    private static synchronized void initDatabase(SQLiteDatabase db) {
        if (db == null) return;
        try {
            QLog.d(TAG, "Creating DB schema ...");

            // The three upload flags are NOT NULL with default 0, so rows inserted without them,
            // as by insertStream and onUploadStart, start with no upload requested, which
            // getOrCreateStream maps to UploadState.LOCAL.
            final String STREAMS =
                    "CREATE TABLE IF NOT EXISTS Streams (" +
                        "Stream_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "Short_Id INT(2), " +
                        "Stream_Uuid VARCHAR, " +
                        "Stream_File VARCHAR, " +
                        "Start_Ref_Id INT(4), " +
                        "Live INT(1), " +
                        "Protocol INT(1), " +
                        "Start_Time INT(8), " +
                        "Start_Time_UTC INT(4), " +
                        "Restore_Cycles INT(4), " +
                        "Width INT, " +
                        "Height INT, " +
                        "Angle INT, " +
                        "video_codec INT, " +
                        "audio_codec INT, " +
                        "chunk_size INT, " +
                        "Video_Aux VARCHAR, " +
                        "Audio_Aux VARCHAR, " +
                        "Audio_Channels INT(1), " +
                        "Audio_Sample_Rate INT," +
                        "Upload_Requested INT(1) NOT NULL DEFAULT 0, " +
                        "Upload_Started INT(1) NOT NULL DEFAULT 0, " +
                        "Upload_Finished INT(1) NOT NULL DEFAULT 0);";

            // The composite primary key allows one value per property name per stream.
            // setStreamProperty deletes before inserting for that reason, and its positional
            // INSERT depends on this column order.
            final String PROPERTIES =
                    "CREATE TABLE IF NOT EXISTS Properties (" +
                        "Stream_Id INTEGER, " +
                        "Property_Name VARCHAR, " +
                        "Property_Value VARCHAR, " +
                        "Completed INT(1), " +
                        "Request_Ref_Id INT(4), " +
                        "Send_When_Completed INT(1), " +
                        "PRIMARY KEY(Stream_Id, Property_Name), " +
                        "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));";

            final String SHARE =
                    "CREATE TABLE IF NOT EXISTS Share (" +
                        "Share_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "Stream_Id INTEGER, " +
                        "Network VARCHAR, " +
                        "Opt_Message VARCHAR, " +
                        "Recipients VARCHAR, " +
                        "Completed INT(1), " +
                        "Request_Ref_Id INT(4), " +
                        "Send_When_Completed INT(1), " +
                        "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));";

            final String PARSED_PACKETS =
                    "CREATE TABLE IF NOT EXISTS ParsedPackets (" +
                        "Stream_Id INTEGER, " +
                        "Ref_Id INT(4), " +
                        "Offset INT(8), " +
                        "Size INT(8), " +
                        "Timestamp INT(4), " +
                        "Packet_Type INT(1), " +
                        "Keyframe INT(1), " +
                        "Sent INT(1), " +
                        "PRIMARY KEY(Stream_Id, Ref_Id), " +
                        "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));";

            final String LOCATIONS =
                    "CREATE TABLE IF NOT EXISTS Locations (" +
                        "Location_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "Stream_Id INTEGER, " +
                        "Lt VARCHAR, " +
                        "Lg VARCHAR, " +
                        "Timestamp_UTC INT(4), " +
                        "Precision VARCHAR, " +
                        "Completed INT(1), " +
                        "Request_Ref_Id INT(4), " +
                        "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));";

            // Stream_Id is the primary key, so a stream has at most one cell id row, and a second
            // plain INSERT for the same stream fails.
            final String CELLIDS =
                    "CREATE TABLE IF NOT EXISTS CellIds (" +
                        "Stream_Id INTEGER PRIMARY KEY, " +
                        "Data VARCHAR, " +
                        "Precision VARCHAR, " +
                        "Completed INT(1), " +
                        "Request_Ref_Id INT(4), " +
                        "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));";

            // (Stream_Id, Ref_Id) is the key that addAVPacket's INSERT OR REPLACE and INSERT OR
            // IGNORE resolve against, and Ref_Id is the column onAVPacketReport hands to the
            // report for its condition.
            final String AV_PACKETS =
                    "CREATE TABLE IF NOT EXISTS AVPackets (" +
                        "Stream_Id INTEGER, " +
                        "Ref_Id INT(4), " +
                        "Offset INT(8), " +
                        "Size INT(8), " +
                        "Contains_AV INT(1), " +
                        "Last INT(1), " +
                        "Sent INT(1), " +
                        "Timestamp_offset INT(4), " +
                        "PRIMARY KEY(Stream_Id, Ref_Id), " +
                        "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));";

            final String SHORTCUTS =
                    "CREATE TABLE IF NOT EXISTS Shortcuts (" +
                        "Shortcut_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "Contact_Id INT(4), " +
                        "Shortcut_Type INT(2), " +
                        "Lookup_Key VARCHAR);";

            final String TRIMS =
                    "CREATE TABLE IF NOT EXISTS Trims (" +
                        "Stream_Id INTEGER PRIMARY KEY, " +
                        "Start_Timestamp INT(4), " +
                        "End_Timestamp INT(4), " +
                        "FOREIGN KEY(Stream_Id) REFERENCES Streams(Stream_Id));";

            // Time_UTC is UNIQUE with ON CONFLICT REPLACE, so a plain INSERT with an existing
            // timestamp would replace the older row. addIncomingMessage uses INSERT OR IGNORE, and
            // SQLite lets the statement's clause override the column's, so there the newer message
            // is dropped instead.
            final String INBOX =
                    "CREATE TABLE IF NOT EXISTS Inbox(" +
                        "Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "Stream_Uuid VARCHAR, " +
                            "sharing_link VARCHAR, " +
                            "Sender VARCHAR, " +
                        "Title VARCHAR, " +
                        "Time_UTC INT(8) UNIQUE ON CONFLICT REPLACE, " +
                        "Unread INT(1), " +
                        "Vod_url VARCHAR, " +
                        "LastUpdateTime_UTC INT(8), " +
                        "Location VARCHAR, " +
                        "Deleted INT(1));";

            final String OUTBOX =
                    "CREATE TABLE IF NOT EXISTS Outbox(" +
                        "Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "Stream_Id INTEGER, " +
                        "Stream_Uuid VARCHAR, " +
                        "Recipient VARCHAR, " +
                        "Title VARCHAR, " +
                        "Time_UTC INT(8));";

            // QikId as primary key lets markContactAs upsert one row per contact with INSERT OR
            // REPLACE.
            final String CONTACTS =
                "CREATE TABLE IF NOT EXISTS Contacts(" +
                    "QikId VARCHAR PRIMARY KEY, " +
                    "Deleted INT);";

            // Any UPDATE that touches Stream_Uuid on a stream, such as setStreamAvailable, copies
            // the new value to that stream's Outbox rows, keeping Outbox.Stream_Uuid equal to the
            // stream's. Writing OUTBOX in upper case works because SQLite table names ignore case.
            final String TRIGGER =
                    "CREATE TRIGGER IF NOT EXISTS UUID_SYNC " +
                    "AFTER UPDATE OF Stream_Uuid ON Streams " +
                    "BEGIN " +
                        "UPDATE OUTBOX SET Stream_Uuid=NEW.Stream_Uuid WHERE Stream_Id=NEW.Stream_Id; " +
                    "END";

            // Titles and Privacies flatten the 'title' and 'privacy' properties into one named
            // column each; getOrCreateStream left-joins both so streams without them still appear.
            final String TITLES =
                    "CREATE VIEW IF NOT EXISTS Titles " +
                    "AS SELECT Stream_Id, Property_Value as Title FROM Properties " +
                    "WHERE Property_Name = 'title'";

            final String PRIVACIES =
                    "CREATE VIEW IF NOT EXISTS Privacies " +
                    "AS SELECT Stream_Id, Property_Value as Privacy FROM Properties " +
                    "WHERE Property_Name = 'privacy'";

            // Per-stream total Size of packets marked sent; streams with no sent packets have no
            // row in this view.
            final String SENT_AVPACKETS =
                    "CREATE VIEW IF NOT EXISTS SentAVPackets " +
                    "AS SELECT Stream_Id, SUM(Size) as Size FROM AVPackets " +
                    "WHERE Sent=1 " +
                    "GROUP BY Stream_Id";

            db.execSQL(STREAMS);
            db.execSQL(PROPERTIES);
            db.execSQL(SHARE);
            db.execSQL(PARSED_PACKETS);
            db.execSQL(LOCATIONS);
            db.execSQL(CELLIDS);
            db.execSQL(AV_PACKETS);
            db.execSQL(SHORTCUTS);
            db.execSQL(TRIMS);
            db.execSQL(INBOX);
            db.execSQL(OUTBOX);
            db.execSQL(CONTACTS);
            db.execSQL(TRIGGER);
            db.execSQL(TITLES);
            db.execSQL(PRIVACIES);
            db.execSQL(SENT_AVPACKETS);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Inserts a stream row for a capture and returns its Stream_Id, read back as MAX(Stream_Id)
     * while the stream write lock still keeps other inserts through this class out; -1 when db is
     * null or the insert fails. Only streamFile is bound, the other values are written as
     * literals, and absent Integers or aux arrays become NULL. Start_Time is milliseconds and
     * Start_Time_UTC whole seconds, so now = 123456789 stores 123456789 and 123456.
     */
    public int onCaptureStart(int shortId, String streamFile, int protocol,
                              boolean live, QSize videoSize, int angle, int videoCodec, int audioCodec,
                              byte[] videoAux, byte[] audioAux, Integer audioChannels, Integer audioSampleRate,
                              boolean uploadRequested) {
        int result = -1;
        if (db != null) {
            try {
                streamWriteLock.lock();
                Cursor cursor = null;
                try {
                    long now = System.currentTimeMillis();
                    QLog.d(TAG, "DB = " + db);

                    // The defaults are the bare SQL word NULL. An encoded array is wrapped in
                    // single quotes, which holds because Base64.DEFAULT output contains only
                    // letters, digits, '+', '/', '=' and line breaks, never a quote.
                    String videoAuxValue = "NULL";
                    String audioAuxValue = "NULL";

                    if(QikUtil.support22()) {
                        if(videoAux != null) {
                            videoAuxValue = "'" + Base64.encodeToString(videoAux, Base64.DEFAULT) + "'";
                        }
                        if(audioAux != null) {
                            audioAuxValue = "'" + Base64.encodeToString(audioAux, Base64.DEFAULT) + "'";
                        }
                    }

                    QLog.v(TAG, "videoAux: " + videoAuxValue);
                    QLog.v(TAG, "audioAux: " + audioAuxValue);

                    // The Upload_Requested value comes from the caller, so a capture can enter the
                    // upload queue at creation; Upload_Started and Upload_Finished take their
                    // default 0.
                    db.execSQL("INSERT INTO Streams (Short_Id, Stream_File, Protocol, Live, Start_Time, Start_Time_UTC, Restore_Cycles, " +
                                             "Width, Height, Angle, video_codec, audio_codec, chunk_size, Video_Aux, Audio_Aux," +
                                             "Audio_Channels, Audio_Sample_Rate, Upload_Requested) VALUES (" +
                            shortId + ",?," + protocol + "," + (live ? 1 : 0) + "," + now + "," +
                            (int) (now / 1000) + ",0," + videoSize.mWidth + "," + videoSize.mHeight + "," +
                            angle + ", "+ videoCodec + ", "+ audioCodec + ", " + 32768 + "," +
                            videoAuxValue + "," + audioAuxValue + "," +
                                    (audioChannels != null? audioChannels.toString() : "NULL") + "," +
                                    (audioSampleRate != null? audioSampleRate.toString():"NULL") + "," +
                                    (uploadRequested ? 1 : 0) +
                                    ")", new Object[] { streamFile });

                    cursor = db.rawQuery("SELECT MAX(Stream_Id) FROM Streams", null);

                    // Listeners are notified while the write lock is still held, before the new id
                    // is read from the cursor.
                    dbMonitor.pushUpdate(1);

                    if ( cursor.moveToFirst()) result = cursor.getInt(0);
                    else result = 1;
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                streamWriteLock.unlock();
            }
        }
        return result;
    }

    /**
     * Clears Live on every row of Streams, as ensureNoLiveStreams does at open, so afterwards no
     * stream is marked live. The lock is taken before the null check and released in the finally.
     */
    public void onCaptureStop(int streamId) {
        try {
            streamWriteLock.lock();
            if (db != null) {
                db.execSQL("UPDATE Streams SET Live = 0;");
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            streamWriteLock.unlock();
        }
    }

    public void onParsedPacketReport(int streamId, ParsedRLE report) {

    }

    /**
     * The report replaces the stream's sent flags outright: first every packet of the stream is
     * marked unsent, then those whose Ref_Id satisfies the report's condition are marked sent.
     * When the condition is null, all of the stream's packets end up unsent. Both updates run
     * under one write lock, so packet readers in this class never see the state between them,
     * though no database transaction wraps them.
     */
    public void onAVPacketReport(int streamId, ParsedRLE report) {
        if (db == null) return;
        try {
            packetWriteLock.lock();
            // This reset must come first; without it, packets the latest report no longer covers
            // would keep an earlier Sent = 1.
            db.execSQL("UPDATE AVPackets SET Sent = 0 WHERE Stream_Id = " + streamId + ";");
            String condition = report.getSQLCondition("Ref_Id");
            if (condition != null) {
                // The fragment is put in parentheses so any OR it contains stays bound to this
                // stream's rows and does not widen the Stream_Id filter.
                String sql = "UPDATE AVPackets SET Sent = 1 WHERE Stream_Id = " + streamId + " AND (" + condition + ");";
                db.execSQL(sql);
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            packetWriteLock.unlock();
        }
    }

    public void onServerUTC(int utc) {

    }

    /**
     * Adds one to Restore_Cycles for the stream; setStreamRequested with true resets the counter
     * to 0.
     */
    public void onRestore(int streamId) {
        if (db == null) return;
        try {
            streamWriteLock.lock();
            db.execSQL("UPDATE Streams SET Restore_Cycles = Restore_Cycles + 1 WHERE Stream_Id = " + streamId + ";");
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * true marks the stream requested and zeroes Restore_Cycles, leaving Started and Finished as
     * they were; false clears all three upload flags, which getOrCreateStream then reports as
     * LOCAL. The notifications go out after the lock is released and are sent even when the update
     * failed.
     */
    public void setStreamRequested(int streamId, boolean requested) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL((requested ? "UPDATE Streams SET Upload_Requested = 1, Restore_Cycles = 0 " :
                                        "UPDATE Streams SET Upload_Requested = 0, Upload_Started = 0, Upload_Finished = 0 ") +
                        "WHERE Stream_Id = " + streamId);
                QLog.d(TAG, "Requested => " + streamId);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
            pushSharingUpdate();
            dbMonitor.pushUpdate(3);
            dbMonitor.pushUpdate(2);
        }
    }

    /**
     * Withdraws every unfinished upload: Requested and Started drop to 0 wherever Finished is 0,
     * while finished streams keep their flags. No dbMonitor notification is sent.
     */
    public void clearUploadingStreams(){
        if(db == null) return;
        try{
            streamWriteLock.lock();
            db.execSQL("UPDATE Streams SET Upload_Requested = 0, Upload_Started = 0 WHERE Upload_Finished = 0");
        }catch(RuntimeException e){
            QLog.e(TAG, Log.getStackTraceString(e));
        }finally{
            streamWriteLock.unlock();
        }
    }

    /**
     * A non-null UUID records it and sets Upload_Started, which setStreamUploaded requires; the
     * UUID_SYNC trigger copies it into Outbox. A null UUID clears the UUID and both Started and
     * Finished but keeps Upload_Requested, so a requested stream counts again in
     * getPendingStreamCount. Notifications are pushed only for a non-null UUID.
     */
    public void setStreamAvailable(int streamId, String streamUuid) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                if (streamUuid != null) {
                    db.execSQL("UPDATE Streams SET Stream_Uuid = ?, Upload_Started = 1 WHERE Stream_Id = " + streamId,
                            new Object[] { streamUuid });
                } else {
                    db.execSQL("UPDATE Streams SET Stream_Uuid = NULL, Upload_Started = 0, Upload_Finished = 0 WHERE Stream_Id = " + streamId);
                }
                QLog.d(TAG, "Available => " + streamId + ": " + streamUuid);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
            if (streamUuid != null) {
                pushSharingUpdate();
                dbMonitor.pushUpdate(3);
                dbMonitor.pushUpdate(2);
            }
        }
    }

    /**
     * Sets Upload_Finished only for a stream already started, so calling it before
     * setStreamAvailable with a UUID leaves the row unchanged; the notifications are pushed either
     * way.
     */
    public void setStreamUploaded(int streamId) {
        if (db != null) {
            try {
                streamWriteLock.lock();
                db.execSQL("UPDATE Streams SET Upload_Finished = 1 WHERE Upload_Started = 1 AND Stream_Id = " + streamId);
                QLog.d(TAG, "Uploaded => " + streamId);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                streamWriteLock.unlock();
            }
            pushSharingUpdate();
            dbMonitor.pushUpdate(3);
            dbMonitor.pushUpdate(2);
        }
    }

    public static DB openDatabase() {
        return getInstance();
    }

    /**
     * Builds the helper on a SmartDatabaseAccessor for the database named "Qik" at
     * LATEST_VERSION_CODE. getInstance calls this while holding the DB.class monitor. The
     * callbacks below create or upgrade the schema during getWritableDatabase, and live flags left
     * from the previous run are cleared before the new DB is returned.
     */
    private static DB openDatabasePrivate(Context context) {
        SQLiteOpenHelper openHelper = new SQLiteOpenHelper(new SmartDatabaseAccessor(context),
                "Qik", null, LATEST_VERSION_CODE) {
            @Override
            public @SuppressWarnings("resource")
            void onCreate(SQLiteDatabase db) {
                QLog.v(TAG, "Creating database");
                initDatabase(db);
            }

            @Override public @SuppressWarnings("resource")
            void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                QLog.w(TAG, "Upgrading DB from " + oldVersion + " to " + newVersion);
                // Version -1 means dropDatabase emptied the schema, so the tables are built fresh
                // rather than migrated.
                if(oldVersion == INVALID_VERSION) {
                    initDatabase(db);
                } else {
                    // The steps are cumulative and run in ascending order: each block runs when
                    // the old version is below its number, so a file at version 17 runs the <18,
                    // <19 and <20 blocks and nothing earlier. Any Throwable aborts the remaining
                    // steps and the catch rebuilds an empty schema, discarding all stored rows.
                    try {
                        // upgrade code goes here (to newVersion)

                        if(oldVersion < 4) {
                            db.execSQL("DROP TABLE Share;");
                        }
                        if(oldVersion < 5) {
                            // ALTER TABLE ADD leaves the new column NULL in existing rows, so each
                            // added column is backfilled with 0 right after.
                            db.execSQL("ALTER TABLE Streams ADD Restore_Cycles INT(4);");
                            db.execSQL("UPDATE Streams SET Restore_Cycles = 0;");
                        }
                        if(oldVersion < 6) {
                            db.execSQL("ALTER TABLE Streams ADD Width INT;");
                            db.execSQL("UPDATE Streams SET Width = 0;");
                            db.execSQL("ALTER TABLE Streams ADD Height INT;");
                            db.execSQL("UPDATE Streams SET Height = 0;");
                        }
                        if(oldVersion < 7) {
                            db.execSQL("ALTER TABLE Streams ADD Angle INT;");
                            db.execSQL("UPDATE Streams SET Angle = 0;");
                        }
                        if (oldVersion < 8) {
                            // Outbox, the UUID_SYNC trigger and Inbox are created here as in
                            // initDatabase, except that this Inbox lacks Location and
                            // sharing_link, which the <10 and <16 steps add afterwards.
                            final String OUTBOX =
                                    "CREATE TABLE IF NOT EXISTS Outbox(" +
                                        "Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                        "Stream_Id INTEGER, " +
                                        "Stream_Uuid VARCHAR, " +
                                        "Recipient VARCHAR, " +
                                        "Title VARCHAR, " +
                                        "Time_UTC INT(8));";

                            final String TRIGGER =
                                    "CREATE TRIGGER IF NOT EXISTS UUID_SYNC " +
                                    "AFTER UPDATE OF Stream_Uuid ON Streams " +
                                    "BEGIN " +
                                        "UPDATE OUTBOX " +
                                        "SET Stream_Uuid=NEW.Stream_Uuid " +
                                        "WHERE Stream_Id=NEW.Stream_Id; " +
                                    "END";


                            final String INBOX =
                                    "CREATE TABLE IF NOT EXISTS Inbox(" +
                                        "Message_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                        "Stream_Uuid VARCHAR, " +
                                        "Sender VARCHAR, " +
                                        "Title VARCHAR, " +
                                        "Time_UTC INT(8) UNIQUE ON CONFLICT REPLACE, " +
                                        "Unread INT(1), " +
                                        "Vod_url VARCHAR, " +
                                        "LastUpdateTime_UTC INT(8), " +
                                        "Deleted INT(1));";

                            db.execSQL(OUTBOX);
                            db.execSQL(TRIGGER);
                            db.execSQL(INBOX);
                        }
                        if(oldVersion < 9) {
                            db.execSQL("ALTER TABLE AVPackets ADD Timestamp_offset INT(4);");
                            db.execSQL("UPDATE AVPackets SET Timestamp_offset = 0;");
                        }
                        if(oldVersion < 10) {
                            db.execSQL("ALTER TABLE Inbox ADD Location VARCHAR;");
                            db.execSQL("UPDATE Inbox SET Location = '';");
                        }
                        if(oldVersion < 11) {
                            // These use CREATE VIEW without IF NOT EXISTS, so an existing view of
                            // the same name throws and sends the upgrade to the rebuild path. The
                            // <19 step reads Uploads to set the new upload flags and then drops
                            // it; initDatabase never creates Uploads.
                            db.execSQL(
                                "CREATE VIEW Titles " +
                                "AS SELECT Stream_Id, Property_Value as Title " +
                                "FROM Properties WHERE Property_Name = 'title'");
                            db.execSQL(
                                "CREATE VIEW Privacies " +
                                "AS SELECT Stream_Id, Property_Value as Privacy " +
                                "FROM Properties WHERE Property_Name = 'privacy'");
                            db.execSQL(
                                "CREATE VIEW Uploads " +
                                "AS SELECT Stream_Id, SUM(Size) as Upload " +
                                "FROM AVPackets WHERE Sent = 0 " +
                                "GROUP BY Stream_Id");
                        }
                        if(oldVersion < 12) {
                            db.execSQL(
                                "CREATE VIEW IF NOT EXISTS SentAVPackets " +
                                "AS SELECT Stream_Id, SUM(Size) as Size FROM AVPackets " +
                                "WHERE Sent=1 " +
                                "GROUP BY Stream_Id");
                        }

                        if(oldVersion < 13) {
                            db.execSQL("CREATE TABLE IF NOT EXISTS Contacts(QikId VARCHAR PRIMARY KEY, Deleted INT);");
                        }

                        if(oldVersion < 14) {
                            // DefaultPhones is created for files below 14 and removed again by the
                            // <20 step, so a fully upgraded file does not keep it.
                            db.execSQL("CREATE TABLE IF NOT EXISTS DefaultPhones(contact_id int PRIMARY KEY, default_phone varchar);");
                        }
                        if(oldVersion<15) {
                            db.execSQL("ALTER TABLE Streams ADD video_codec INT;");
                            db.execSQL("ALTER TABLE Streams ADD audio_codec INT;");
                            db.execSQL("ALTER TABLE Streams ADD chunk_size INT;");
                            db.execSQL("UPDATE Streams SET video_codec = 0, audio_codec = 0, chunk_size = "+32768);
                        }
                        if(oldVersion<16) {
                            db.execSQL("ALTER TABLE Inbox ADD sharing_link varchar;");
                            db.execSQL("UPDATE Inbox SET sharing_link = null");
                        }
                        if(oldVersion<17) {
                            db.execSQL("DROP TABLE IF EXISTS RichObjects;");
                        }
                        if(oldVersion<18) {
                            db.execSQL("ALTER TABLE Streams ADD Video_Aux VARCHAR;");
                            db.execSQL("ALTER TABLE Streams ADD Audio_Aux VARCHAR;");
                            db.execSQL("ALTER TABLE Streams ADD Audio_Channels INT(1);");
                            db.execSQL("ALTER TABLE Streams ADD Audio_Sample_Rate INT;");
                        }
                        if(oldVersion<19) {

                            // Upload is filled from the Uploads view before that view is dropped,
                            // since the UPDATE reads it. Streams with unsent packets get a
                            // non-NULL total and are marked requested and started; for example
                            // unsent sizes 100 and 50 give Upload = 150. Streams with no unsent
                            // packets but a UUID are marked finished, and the rest keep 0.
                            db.execSQL("ALTER TABLE Streams ADD Upload INT;");
                            db.execSQL("ALTER TABLE Streams ADD Upload_Requested INT(1) NOT NULL DEFAULT 0;");
                            db.execSQL("ALTER TABLE Streams ADD Upload_Started INT(1) NOT NULL DEFAULT 0;");
                            db.execSQL("ALTER TABLE Streams ADD Upload_Finished INT(1) NOT NULL DEFAULT 0;");
                            db.execSQL("UPDATE Streams SET Upload = (SELECT Upload from Uploads WHERE Uploads.Stream_Id = Streams.Stream_Id);");
                            db.execSQL("UPDATE Streams SET Upload_Requested = 1, Upload_Started = 1 WHERE Upload IS NOT NULL;");
                            db.execSQL("UPDATE Streams SET Upload_Finished = 1 WHERE Upload IS NULL AND Stream_Uuid IS NOT NULL;");
                            db.execSQL("DROP VIEW Uploads");
                        }

                        if(oldVersion<20) {
                            db.execSQL("DROP TABLE IF EXISTS DefaultPhones");
                        }
                    } catch (Throwable t) {
                        QLog.e(TAG, "Database update failed: " + oldVersion + " -> " + newVersion +
                                    ". Re-creating DB schema from scratch.");
                        // dropDatabase stamps -1 on this connection, but the helper writes
                        // newVersion after onUpgrade returns, so the file ends at the latest
                        // version with a freshly built, empty schema.
                        dropDatabase(db);
                        initDatabase(db);
                    }
                }
            }
        };

        // getWritableDatabase runs onCreate or onUpgrade as needed before returning; exceptions
        // from it or from SmartDatabaseAccessor pass up to getInstance.
        DB returnedValue = new DB(openHelper.getWritableDatabase());
        returnedValue.ensureNoLiveStreams();

        return returnedValue;
    }

    /**
     * Upserts by the QikId primary key, so a second call for the same id replaces the first and
     * the latest flag wins. The column is written qikId here and QikId in the schema; SQLite
     * matches column names without regard to case. Any Throwable is logged at debug level and
     * swallowed.
     */
    public void markContactAs(String qikId, boolean deleted) {
        try {
            contactLock.lock();
            final String sql = "INSERT OR REPLACE INTO Contacts (qikId, Deleted) VALUES (?, " + (deleted?"1":"0") + ")";
            db.execSQL(sql, new Object[] { qikId });
        } catch (Throwable t) {
            QLog.d(TAG, "Failed to mark [" + qikId + "] as deleted", t);
        } finally {
            contactLock.unlock();
        }
    }

    /**
     * False for an unknown contact and for any Deleted value other than 1; failures are logged at
     * debug level and also yield false.
     */
    public boolean isContactDeleted(String qikId) {
        boolean result = false;
        try {
            contactLock.lock();
            Cursor cursor = null;
            try {
                String sql = "SELECT (Deleted) FROM Contacts WHERE qikId=?";
                cursor = db.rawQuery(sql, new String[] { qikId });
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0) == 1;
                }
            } catch (Throwable t) {
                QLog.d(TAG, "Failed to determine if [" + qikId + "] is deleted", t);
            } finally {
                closeCursor(cursor);
            }
        } finally {
            contactLock.unlock();
        }
        QLog.d(TAG, "[" + qikId + "] is " + (result ? "deleted" : "not deleted"));
        return result;
    }

    /**
     * Marks one named property of a stream completed and records the request reference, which
     * removes it from getPendingProperties. The name is bound as a parameter; the two ints are
     * written as literals.
     */
    public void onStreamProperty(int streamId, String name, int requestRefId) {
        if (db == null) return;
        try {
            streamWriteLock.lock();
            String sql =
                    "UPDATE Properties " +
                    "SET Request_Ref_Id = " + requestRefId + ", Completed = 1 " +
                    "WHERE Stream_Id = " + streamId + " AND Property_Name = ?;";
            db.execSQL(sql, new Object[] { name });
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Completes one Share row by its Share_Id, so other pending shares of the same stream stay
     * pending.
     */
    public void onStreamShareSuccess(int shareId, int requestRefId) {
        if (db == null) return;
        try {
            shareLock.lock();
            String sql =
                    "UPDATE Share " +
                    "SET Request_Ref_Id = " + requestRefId + ", Completed = 1 " +
                    "WHERE Share_Id = " + shareId + ";";
            db.execSQL(sql);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            shareLock.unlock();
        }
    }

    /**
     * Deletes only the stream's unfinished shares; rows already completed are kept.
     */
    public void onStreamShareCancelled(int streamId) {
        if (db == null) return;
        try {
            shareLock.lock();
            String sql =
                    "DELETE FROM Share " +
                    "WHERE Stream_Id = " + streamId + " AND Completed = 0;";
            db.execSQL(sql);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            shareLock.unlock();
        }
    }

    /**
     * Marks one location completed by its Location_Id, the id getPendingLocations returns.
     */
    public void onStreamLocation(int locationId, int requestRefId) {
        if (db == null) return;
        try {
            locationLock.lock();
            String sql =
                    "UPDATE Locations " +
                    "SET Request_Ref_Id = " + requestRefId + ", Completed = 1 " +
                    "WHERE Location_Id = " + locationId + ";";
            db.execSQL(sql);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            locationLock.unlock();
        }
    }

    /**
     * CellIds has one row per stream, so keying by Stream_Id completes exactly that stream's cell
     * id.
     */
    public void onStreamCellId(int streamId, int requestRefId) {
        if (db == null) return;
        try {
            cellIdLock.lock();
            String sql =
                    "UPDATE CellIds " +
                    "SET Request_Ref_Id = " + requestRefId + ", Completed = 1 " +
                    "WHERE Stream_Id = " + streamId + ";";
            db.execSQL(sql);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            cellIdLock.unlock();
        }
    }

    /**
     * Replaces a property by deleting the old row and inserting a new one with Completed = 0 and
     * Request_Ref_Id NULL, so the value is pending again even if it was sent before. The two
     * statements have no transaction of their own; a caller can bracket them with beginTransaction
     * and endTransaction when both or neither must apply.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setStreamProperty(int streamId, String name, String value, boolean sendWhenCompleted) {
        if (db == null) return;
        try {
            streamWriteLock.lock();
            db.execSQL("DELETE FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = ?;",
                    new Object[] { name });
            // Positional VALUES follow the Properties column order: Stream_Id, Property_Name,
            // Property_Value, Completed, Request_Ref_Id, Send_When_Completed. pushUpdate(2) below
            // is skipped when either statement throws.
            db.execSQL("INSERT INTO Properties VALUES (" +
                    streamId + ",?,?,0,NULL," +
                    (sendWhenCompleted ? 1 : 0) + ");", new Object[] { name, value });

            dbMonitor.pushUpdate(2);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Each call adds a new pending Share row with an AUTOINCREMENT Share_Id; nothing merges
     * repeated shares. The catch returns before the notification, so pushUpdate(6) is sent only on
     * success, while the finally still releases the lock.
     */
    public void setStreamSharing(int streamId, String network, String optionalMessage, String recipients, boolean sendWhenCompleted) {
        if (db == null) return;
        try {
            shareLock.lock();
            db.execSQL("INSERT INTO Share " +
                       "(Stream_Id, Network, Opt_Message, Recipients, Completed, Send_When_Completed) " +
                       "VALUES (" + streamId + ",?,?,?" +
                              ",0," + (sendWhenCompleted ? 1 : 0) + ");",
                       new Object[] { network, optionalMessage, recipients });
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
            return;
        } finally {
            shareLock.unlock();
        }
        dbMonitor.pushUpdate(6);
    }

    /**
     * Lt, Lg and Precision are written into the SQL as quoted text, and the row starts with
     * Completed = 0 for getPendingLocations. pushUpdate(3) runs after the lock is released, even
     * when the insert failed.
     */
    public void setStreamLocation(int streamId, String lt, String lg, int timestampUTC, String precision) {
        if (db == null) return;
        try {
            locationLock.lock();
            db.execSQL("INSERT INTO Locations " +
                       "(Stream_Id, Lt, Lg, Timestamp_UTC, Precision, Completed) " +
                       "VALUES (" + streamId + ",'" + lt + "','" + lg + "'," +
                       timestampUTC + ",'" + precision + "',0);");
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            locationLock.unlock();
        }
        dbMonitor.pushUpdate(3);
    }

    /**
     * A second cell id for the same stream violates the primary key; that exception is logged and
     * also skips pushUpdate(4), which sits inside the try.
     */
    public void setStreamCellId(int streamId, String data, String precision) {
        if (db == null) return;
        try {
            cellIdLock.lock();
            db.execSQL("INSERT INTO CellIds " +
                       "(Stream_Id, Data, Precision, Completed) " +
                       "VALUES (" + streamId + ",'" + data + "','" + precision + "',0);");
            dbMonitor.pushUpdate(4);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            cellIdLock.unlock();
        }
    }

    /**
     * Opens a transaction on the shared connection when one exists; statements this thread runs
     * before endTransaction join it. Each call needs a matching endTransaction on the same thread.
     */
    public void beginTransaction() {
        if(!isOpened()) {
            return;
        }
        try {
            db.beginTransaction();
        } catch(RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * With success true the transaction is marked successful and then ended, which commits; with
     * false it is ended unmarked and rolled back. Errors such as ending with no open transaction
     * are only logged.
     */
    public void endTransaction(boolean success) {
        if(!isOpened()) {
            return;
        }
        try {
            if(success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        } catch(RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Empties eleven tables but keeps the schema, the version and the Contacts table. No table
     * lock is taken, and the first DELETE that throws stops the sequence, leaving the later tables
     * untouched.
     */
    public void clear() {
        try {
            if (db != null) {
                db.execSQL("DELETE FROM Streams;");
                db.execSQL("DELETE FROM Properties;");
                db.execSQL("DELETE FROM Share;");
                db.execSQL("DELETE FROM ParsedPackets;");
                db.execSQL("DELETE FROM Locations;");
                db.execSQL("DELETE FROM CellIds;");
                db.execSQL("DELETE FROM AVPackets;");
                db.execSQL("DELETE FROM Shortcuts;");
                db.execSQL("DELETE FROM Trims;");
                db.execSQL("DELETE FROM Inbox;");
                db.execSQL("DELETE FROM Outbox;");
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Value of one named property, or null when the row is absent, its value is NULL, db is null
     * or the query fails.
     */
    public String getProperty(int streamId, String name) {
        if(db == null) return null;
        String result = null;
        try {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                final String query = "SELECT Property_Value FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = ?";
                cursor = db.rawQuery(query, new String[] { name });
                if (cursor.moveToFirst())  result = cursor.getString(0);
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor( cursor );
            }
        } finally {
            streamReadLock.unlock();
        }
        return result;
    }

    /**
    * get an integer from a COUNT, SUM, etc. SQL query
    */
    private int getSingleAggregate(String query, Lock lock) {
        // The caller picks the lock that matches the table queried. The first column of the first
        // row is returned; 0 when db is null, the result has no row or the query throws.
        int returnedValue = 0;
        if(db == null) return returnedValue;
        try {
            lock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                     returnedValue = cursor.getInt(0);
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor( cursor );
            }
        } finally {
            lock.unlock();
        }
        return returnedValue;

    }

    // Return count of packets with Sent = 1.
    public int getReceivedAVPacketsSize() {
        // COUNT(Size) skips rows whose Size is NULL, so this counts sent packets that have a Size.
        String query = "SELECT COUNT(Size) FROM AVPackets WHERE Sent = 1";
        return getSingleAggregate( query, packetReadLock );
    }

    // Return count of packets with Sent = 1 and specified Stream_Id
    public int getReceivedAVPacketsSizeForStream( int streamID ) {
        String query = "SELECT COUNT(Size) FROM AVPackets WHERE Sent = 1 AND Stream_Id = " + streamID;
        return getSingleAggregate( query, packetReadLock );
    }

    // Return total size of packets for Stream_Id
    public int getTotalAVPacketsSizeForStream(int streamId) {
        String query = "SELECT SUM(Size) FROM AVPackets WHERE Stream_Id = " + streamId;
        return getSingleAggregate( query, packetReadLock );
    }

    // Return packets count for Stream_Id
    public int getTotalAVPacketsCountForStream(int streamId) {
        String query = "SELECT COUNT(Size) FROM AVPackets WHERE Stream_Id = " + streamId;
        return getSingleAggregate( query, packetReadLock );
    }

    // Return count of all packets
    public int getTotalAVPacketsSize( ) {
        String query = "SELECT COUNT(Size) FROM AVPackets";
        return getSingleAggregate( query, packetReadLock );
    }

    public boolean isOpened() {
        return db != null;
    }

    /**
     * Stores one packet keyed by (Stream_Id, Ref_Id). With sent true, INSERT OR REPLACE overwrites
     * any existing row so it ends with Sent = 1; with sent false, INSERT OR IGNORE leaves an
     * existing row alone, so adding a packet again never clears a sent flag. Nothing is written,
     * and the caller is not told, when db is null or internal memory is low.
     */
    public void addAVPacket(AVPacket packet, boolean sent) {
        if (db == null) return;
        boolean isEnoughMemory = MemoryUtils.isEnoughInternalMemory();
        if (!isEnoughMemory) {
            return;
        }
        try {
            packetWriteLock.lock();
            QLog.v(TAG, (sent ? "sent" : "adding") + " AV packet #" + packet.refId + " of stream " + packet.streamId);
            String sql = "INSERT OR " + (sent ? "REPLACE" : "IGNORE") +
                         " INTO AVPackets " +
                         "(Stream_Id, Ref_Id, Offset, Size, Contains_AV, Last, Sent, Timestamp_offset) " +
                         "VALUES (" +
                         packet.streamId + "," + packet.refId + "," + packet.offset + "," + packet.size + ","
                         + (packet.containsAV ? 1 : 0) + "," + (packet.last ? 1 : 0) + ","
                         + (sent ? 1 : 0) + "," + packet.timestamp_offset + ");";
            db.execSQL(sql);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            packetWriteLock.unlock();
        }
    }

    /**
     * Goes through the REPLACE path of addAVPacket, so the row ends with Sent = 1 whether or not
     * it existed.
     */
    public void onAVPacketSent(AVPacket packet) {
        addAVPacket(packet, true);
    }

    /**
     * All packets of the stream, sent or not, with the id bound as a parameter; 0 on low memory, a
     * null db or failure.
     */
    public int getAVPacketsCount(int streamId) {
        return getAVPacketsCountWhere("Stream_Id = ?", String.valueOf(streamId));
    }

    /**
     * Counts ParsedPackets rows for the stream under the AV packet read lock. The cursor close and
     * the unlock share one finally, so both run after either return.
     */
    public int getParsedPacketsCount(int streamId) {
        if (db == null) return 0;
        Cursor cursor = null;
        try {
            packetReadLock.lock();
            cursor = db.rawQuery("SELECT COUNT(*) FROM ParsedPackets WHERE Stream_Id = ?", new String[] { String.valueOf(streamId) });
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
            return 0;
        } finally {
            closeCursor(cursor);
            packetReadLock.unlock();
        }
    }

    public int getUnsentAVPacketsCount(int streamId) {
        return getAVPacketsCountWhere("Stream_Id = ? AND Sent = ?", String.valueOf(streamId), "0");
    }

    /**
     * Appends the caller's WHERE fragment and binds whereArgs to its ? marks in order;
     * getUnsentAVPacketsCount, for example, passes "Stream_Id = ? AND Sent = ?" with {"12", "0"}.
     * A result with no row is turned into an SQLException, which is a RuntimeException, so the
     * same catch logs it and the method returns 0, as it also does for low memory or a null db.
     */
    private int getAVPacketsCountWhere(String where, String... whereArgs) {
        if (db == null) return 0;
        boolean isEnoughMemory = MemoryUtils.isEnoughInternalMemory();
        if (!isEnoughMemory) {
            return 0;
        }
        try {
            packetReadLock.lock();
            Cursor cursor = null;
            try {
                String sql = "SELECT COUNT(*) FROM AVPackets WHERE " + where;
                cursor = db.rawQuery(sql, whereArgs);
                if (cursor.moveToFirst()) return cursor.getInt(0);
                throw new SQLException("Packet count failed");
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor( cursor );
            }
        } finally {
            packetReadLock.unlock();
        }
        return 0;
    }

    /**
     * Ref_Ids of every stored packet of the stream, sent or not, in SQLite's row order; null when
     * there are none, memory is low, db is null or the query fails.
     */
    public int[] getAVPacketsRefIds(int streamId) {
        if (db == null) return null;
        boolean isEnoughMemory = MemoryUtils.isEnoughInternalMemory();
        if (!isEnoughMemory) {
            return null;
        }
        try {
            packetReadLock.lock();
            Cursor cursor = null;
            try {
                final String sql = "SELECT Ref_Id FROM AVPackets WHERE Stream_Id = " + streamId;
                cursor = db.rawQuery(sql, null);
                final int cursorCount = cursor.getCount();
                if (cursorCount == 0) return null;
                if (!cursor.moveToFirst()) return null;
                final int[] result = new int[cursorCount];
                final int refIdColumn = cursor.getColumnIndex("Ref_Id");
                int writeRow = 0;
                do {
                    result[writeRow++] = cursor.getInt(refIdColumn);
                } while (cursor.moveToNext());
                return result;
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
            }
        } finally {
            packetReadLock.unlock();
        }
        return null;
    }

    /**
     * Removes one packet by its key; does nothing when db is null or internal memory is low.
     */
    public void deleteStreamAVPacket(int streamId, int refId) {
        if (db == null) return;
        boolean isEnoughMemory = MemoryUtils.isEnoughInternalMemory();
        if (!isEnoughMemory) {
            return;
        }

        try {
            packetWriteLock.lock();
            String sql = "DELETE FROM AVPackets " +
                         "WHERE Stream_Id = " + streamId + " AND Ref_Id = " + refId + ";";
            db.execSQL(sql);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            packetWriteLock.unlock();
        }
    }

    /**
     * Adds a row with only type and lookup key: Contact_Id stays NULL and Shortcut_Id is
     * generated. The same lookup key can be added more than once, since the column is not unique.
     */
    public void addShortcut(int shortcutType, String lookupKey) {
        if (db == null) return;
        boolean isEnoughMemory = MemoryUtils.isEnoughInternalMemory();
        if (!isEnoughMemory) {
            return;
        }
        try {
            shortcutLock.lock();
            db.execSQL("INSERT INTO Shortcuts " +
                       "(Shortcut_Type, Lookup_Key) " +
                       "VALUES (" + shortcutType + ",?);", new Object[] { lookupKey });
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            shortcutLock.unlock();
        }
    }

    /**
     * Updates every shortcut with this lookup key; Lookup_key matches the Lookup_Key column
     * because SQLite column names ignore case. A null key returns at once, and a failing update
     * returns without logging.
     */
    public void setShortcutType(String lookupKey, int shortcutType) {
        if ((lookupKey == null) || (db == null)) return;
        try {
            shortcutLock.lock();
            db.execSQL( "UPDATE Shortcuts SET Shortcut_Type = "+shortcutType+
                        " WHERE Lookup_key = ?;", new Object[] { lookupKey } );
        } catch (RuntimeException e) {
            return;
        } finally {
            shortcutLock.unlock();
        }
    }

    /**
     * Deletes by Shortcut_Id, the id getShortcuts and getShortcut return.
     */
    public void deleteShortcut(int shortcutId) {
        if (db == null) return;
        try {
            shortcutLock.lock();
            String sql = "DELETE FROM Shortcuts WHERE Shortcut_Id=" + shortcutId + ";";
            db.execSQL(sql);
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            shortcutLock.unlock();
        }
    }

    /**
     * All shortcuts in SQLite's row order; null rather than an empty array when the table is
     * empty, db is null or the read fails.
     */
    public Shortcut[] getShortcuts() {
        if (db != null) {
            try {
                shortcutLock.lock();
                Cursor cursor = null;
                try {
                    String sql = "SELECT * FROM Shortcuts";
                    cursor = db.rawQuery(sql, null);
                    int cursorCount = cursor.getCount();
                    if (cursorCount == 0) return null;
                    if (cursor.moveToFirst()) {
                        Shortcut[] result = new Shortcut[cursorCount];
                        int shortcutIdColumn = cursor.getColumnIndex("Shortcut_Id");
                        int shortcutTypeColumn = cursor.getColumnIndex("Shortcut_Type");
                        int lookupKeyColumn = cursor.getColumnIndex("Lookup_Key");
                        int writeRow = 0;
                        do {
                            Shortcut short1 = new Shortcut();
                            short1.shortcutId = cursor.getInt(shortcutIdColumn);
                            short1.shortcutType = cursor.getInt(shortcutTypeColumn);
                            short1.lookupKey = cursor.getString(lookupKeyColumn);
                            result[writeRow++] = short1;
                        } while (cursor.moveToNext());
                        return result;
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                shortcutLock.unlock();
            }
        }
        return null;
    }

    /**
     * Returns the first row with this lookup key and ignores any others with the same key; null
     * when none match.
     */
    public Shortcut getShortcut(String lookupKey) {
        if (db != null) {
            try {
                shortcutLock.lock();
                Cursor cursor = null;
                try {
                    if (db != null) {
                        String sql = "SELECT * FROM Shortcuts WHERE Lookup_Key=?";
                        cursor = db.rawQuery(sql, new String[] { lookupKey });
                        if (cursor.getCount() == 0) return null;
                        if (cursor.moveToFirst()) {
                            Shortcut short1 = new Shortcut();
                            int shortcutIdColumn =
                                    cursor.getColumnIndex("Shortcut_Id");
                            int shortcutTypeColumn =
                                    cursor.getColumnIndex("Shortcut_Type");
                            int lookupKeyColumn =
                                    cursor.getColumnIndex("Lookup_Key");
                            short1.shortcutId = cursor.getInt(shortcutIdColumn);
                            short1.shortcutType = cursor.getInt(shortcutTypeColumn);
                            short1.lookupKey = cursor.getString(lookupKeyColumn);
                            return short1;
                        }
                    }
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                shortcutLock.unlock();
            }
        }
        return null;
    }

    /**
     * Returns the smallest Time_UTC in Inbox; getLastInboxUpdate gives the largest. -1 when db is
     * null or the query throws.
     */
    public long getLastMessageDate() {
        if(db == null) return -1;

        try {
            inboxLock.lock();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT min(Time_UTC) FROM Inbox", null);
                if(cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } catch (RuntimeException ex) {
                QLog.e(TAG, Log.getStackTraceString(ex));
            } finally {
                closeCursor( cursor );
            }
        } finally {
            inboxLock.unlock();
        }
        return -1;
    }

    /**
     * Inserts with Unread as given, LastUpdateTime_UTC 0 and Deleted 0; INSERT OR IGNORE drops a
     * message whose Time_UTC is already stored. A failed insert is logged and the id query still
     * runs. Returns 0 when db is null.
     */
    public int addIncomingMessage(String streamUuid, String sharingLink, String sender, String title, int unread, long timeUtc, String strLocation) {
        if(db == null) return 0;

        try {
            inboxLock.lock();
            try {
                db.execSQL("INSERT OR IGNORE INTO Inbox (Stream_Uuid, sharing_link, Sender, Title, Time_UTC, Unread, LastUpdateTime_UTC, Location, Deleted ) " +
                           "VALUES (?,?,?,?," + timeUtc + "," + unread + ", 0,?,0);",
                           new Object[] { streamUuid, sharingLink, sender, title, strLocation });
            } catch (RuntimeException ex) {
                QLog.e(TAG, Log.getStackTraceString(ex));
            }

            Cursor cursor = null;
            try {
                // MAX(Message_Id) is the newest id in the table, which is this message's id only
                // when the insert added a row. No catch covers this query, so its exception
                // reaches the caller after the cursor is closed and the lock released.
                cursor = db.rawQuery("SELECT MAX(Message_Id) FROM Inbox", null);
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                closeCursor( cursor );
            }
        } finally {
            inboxLock.unlock();
        }
        return 0;
    }

    /**
     * Counts unread rows not soft-deleted by deleteMessageFromInbox. A NULL Deleted makes "<> 1"
     * unknown in SQL, so such rows are not counted; addIncomingMessage always writes 0.
     */
    public int getUnreadMessagesCount() {
        String query = "SELECT COUNT(*) FROM Inbox where Unread = 1 AND Deleted <> 1";
        return getSingleAggregate(query, inboxLock);
    }

    /**

    * Returns all received messages.

    * @param limit - messages count max returned, less or equal zero value
    * means unlimited.
    * @return received messages, an empty array if there are none
    */
    public Message[] getInboxMessages(int limit) {
        if (db == null) {
            return new Message[0];
        }
        
        try {
            inboxLock.lock();
            Cursor cursor = null;
            try {
                String limitStr = "";
                if (limit > 0) {
                    limitStr = " LIMIT " + limit;
                }
                // Newest first by Time_UTC, with soft-deleted rows skipped; a positive limit is
                // appended as a LIMIT clause, so 20 yields at most 20 messages.
                cursor = db.rawQuery("SELECT * FROM Inbox WHERE Deleted <> 1 ORDER BY Time_UTC DESC" + limitStr, null);
                int cursorCount = cursor.getCount();
                if(cursor.moveToFirst()) {
                    Message[] result = new Message[cursorCount];
                    int messageIdColumn = cursor.getColumnIndex("Message_Id");
                    int streamUuidColumn = cursor.getColumnIndex("Stream_Uuid");
                        int sharingLinkColumn = cursor.getColumnIndex("sharing_link");
                    int senderColumn = cursor.getColumnIndex("Sender");
                    int titleColumn = cursor.getColumnIndex("Title");
                    int dateColumn = cursor.getColumnIndex("Time_UTC");
                    int unreadColumn = cursor.getColumnIndex("Unread");
                    int vodUrlColumn = cursor.getColumnIndex("Vod_url");
                    int lastUpdateTimeColumn = cursor.getColumnIndex("LastUpdateTime_UTC");
                    int locationColumn = cursor.getColumnIndex("Location");
                    int writeRow = 0;
                    do {
                        Message msg = new Message();
                        msg.messageId = cursor.getInt(messageIdColumn);
                        if(!cursor.isNull(streamUuidColumn)) msg.streamUuid = cursor.getString(streamUuidColumn);
                        if(!cursor.isNull(senderColumn)) msg.sender = cursor.getString(senderColumn);
                        if(!cursor.isNull(titleColumn)) msg.title = cursor.getString(titleColumn);
                        if(!cursor.isNull(dateColumn)) msg.date = cursor.getLong(dateColumn);
                        msg.isUnread = cursor.getInt(unreadColumn);
                        if(!cursor.isNull(vodUrlColumn)) msg.vodUrl = cursor.getString(vodUrlColumn);
                        if(!cursor.isNull(lastUpdateTimeColumn)) msg.lastUpdateTime = cursor.getLong(lastUpdateTimeColumn);
                        if(!cursor.isNull(locationColumn)) msg.location = cursor.getString(locationColumn);
                            if(!cursor.isNull(sharingLinkColumn)) msg.sharingLink = cursor.getString(sharingLinkColumn);
                        result[writeRow++] = msg;
                    } while(cursor.moveToNext());
                    return result;
                }
            } catch(RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
            }
        } finally {
            inboxLock.unlock();
        }
        return new Message[0];
    }

    /**
     * Joins each Outbox row to its stream for the file path and the stream's current UUID, newest
     * first; the INNER JOIN leaves out outbox rows whose stream no longer exists. Null comes back
     * when nothing matches, but an empty array when db is null or the query throws. The stream
     * read lock is used because Outbox writers take the stream write lock.
     */
    public Message[] getOutboxMessages() {

        if (db == null) {
            return new Message[0];
        }

        try {
            streamReadLock.lock();
        Cursor cursor = null;
            try {
                String sql = "SELECT " +
                                        "Streams.Stream_Id, " +
                                        "Streams.Stream_Uuid, " +
                                        "Streams.Stream_File, " +
                                        "Outbox.Title, " +
                                        "Outbox.Recipient, " +
                                        "Outbox.Message_Id, " +
                                        "Outbox.Time_UTC " +
                                 "FROM Outbox " +
                                 "INNER JOIN Streams " +
                                    "ON Streams.Stream_Id = Outbox.Stream_Id " +
                                 "ORDER BY Outbox.Time_UTC DESC";
                cursor = db.rawQuery(sql, null);
                int cursorCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    Message[] result = new Message[cursorCount];
                    int messageIdColumn = cursor.getColumnIndex("Message_Id");
                    int streamIdColumn = cursor.getColumnIndex("Stream_Id");
                    int streamUuidColumn = cursor.getColumnIndex("Stream_Uuid");
                    int recipientColumn = cursor.getColumnIndex("Recipient");
                    int titleColumn = cursor.getColumnIndex("Title");
                    int dateColumn = cursor.getColumnIndex("Time_UTC");
                    int streamFileColumn = cursor.getColumnIndex("Stream_File");

                    int writeRow = 0;
                    do {
                        Message msg = new Message();
                        msg.messageId = cursor.getInt(messageIdColumn);
                        if(!cursor.isNull(streamIdColumn)) msg.streamId = cursor.getInt(streamIdColumn);
                        if(!cursor.isNull(streamFileColumn)) msg.streamFile = cursor.getString(streamFileColumn);
                        if(!cursor.isNull(streamUuidColumn)) msg.streamUuid = cursor.getString(streamUuidColumn);
                        if(!cursor.isNull(recipientColumn)) msg.recipientName = cursor.getString(recipientColumn);
                        if(!cursor.isNull(titleColumn)) msg.title = cursor.getString(titleColumn);
                        if(!cursor.isNull(dateColumn)) msg.date = cursor.getLong(dateColumn);
                        result[writeRow++] = msg;
                    } while (cursor.moveToNext());
                    return result;
                }
                return null;
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
            }
        } finally {
            streamReadLock.unlock();
        }
        return new Message[0];
    }

    public void markAsRead(String streamUuid) {
        if (db == null) return;
        try {
            inboxLock.lock();
            db.execSQL("UPDATE Inbox SET Unread = 0 WHERE Stream_Uuid = ?;", new Object[] { streamUuid });
        } catch (RuntimeException ex) {
            QLog.e(TAG, Log.getStackTraceString(ex));
        } finally {
            inboxLock.unlock();
        }
    }

    /**
     * Builds a message only for a stream that already has a UUID: sender as given, title from the
     * stream's 'title' property or the untitled string resource when that property is absent or
     * NULL. Null when the stream is missing, has no UUID, or a query throws. The first cursor is
     * closed before the variable is reused for the title query, and the finally closes whichever
     * cursor is current.
     */
    public Message composeMessage(int streamId, String sender) {
        Message result = null;
        if (db != null) {
            try {
                streamReadLock.lock();
                Message msg = new Message();
                msg.sender = sender;
                msg.title = QikApp.context().getString(R.string.untitled);
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT Stream_Uuid FROM Streams WHERE Stream_Id =" + streamId, null);
                    if (cursor.getCount() == 0) return null;
                    if (!cursor.moveToFirst()) return null;
                    int streamUuidColumn = cursor.getColumnIndex("Stream_Uuid");
                    if (cursor.isNull(streamUuidColumn)) return null;
                    msg.streamUuid = cursor.getString(streamUuidColumn);
                    if (msg.streamUuid != null) {
                        closeCursor(cursor);
                        String titleQuery =
                                "SELECT * FROM Properties WHERE Stream_Id = " + streamId + " AND Property_Name = 'title'";
                        cursor = db.rawQuery(titleQuery, null);
                        // The moveToFirst result is not tested; the getCount() > 0 check below is
                        // what ensures the cursor sits on a row before it is read.
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0) {
                            int property_value = cursor.getColumnIndex("Property_Value");
                            if (!cursor.isNull(property_value)) {
                                msg.title = cursor.getString(property_value);
                            }
                        }
                    }
                    result = msg;
                } catch (RuntimeException e) {
                    QLog.e(TAG, Log.getStackTraceString(e));
                } finally {
                    closeCursor( cursor );
                }
            } finally {
                streamReadLock.unlock();
            }
        }
        return result;
    }

    /**
     * Stores one outbox entry with Time_UTC in milliseconds from System.currentTimeMillis. The
     * stream id is written quoted, but the INTEGER column's affinity stores '5' as the number 5.
     * Returns MAX(Message_Id), which after a failed insert is the previous newest id; -1 when db
     * is null.
     */
    public int addMessageToOutbox(int streamId, String streamUuid, String title, String recipient) {
        if((db == null)) return -1;
        int result = -1;

        try {
            streamWriteLock.lock();
            try {
                String query =
                    "INSERT INTO Outbox (Stream_Id, Stream_Uuid, Recipient, Title, Time_UTC) " +
                    "VALUES " +
                    "( '" + streamId + "'," +
                      "?," +
                      "?," +
                      "?," +
                      System.currentTimeMillis() + ");";
                 db.execSQL(query, new Object[] { streamUuid, recipient, title });
            } catch(RuntimeException ex) {
                QLog.e(TAG, Log.getStackTraceString(ex));
            }

            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT MAX(Message_Id) FROM Outbox", null);
                if(cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            } finally {
                closeCursor( cursor );
            }
        } finally {
            streamWriteLock.unlock();
        }

        return result;
    }

    /**
     * Soft delete: every row with this UUID stays in the table with Deleted = 1, which
     * getInboxMessages and getUnreadMessagesCount filter out.
     */
    public void deleteMessageFromInbox(String streamUuid) {
        if(db == null) return;

        try {
            inboxLock.lock();
            db.execSQL("UPDATE Inbox SET Deleted = 1 WHERE Stream_Uuid = ?;", new Object[] { streamUuid });
        } catch(RuntimeException ex) {
            QLog.e(TAG, Log.getStackTraceString(ex));
        } finally {
            inboxLock.unlock();
        }
    }

    /**
     * Removes entries that match stream, recipient and the exact Time_UTC written by
     * addMessageToOutbox. The quoted numbers are compared with INTEGER columns, so SQLite converts
     * them to numbers before comparing.
     */
    public void deleteMessageFromOutbox(int streamId, String recipient, long timeUtc) {
        if(db == null) return;

        try {
            streamWriteLock.lock();
            db.execSQL("DELETE FROM Outbox WHERE Stream_Id = '" + streamId + "' AND Recipient = ? AND Time_UTC = '" + timeUtc + "';",
                    new Object[] { recipient });
        } catch(RuntimeException ex) {
            QLog.e(TAG, Log.getStackTraceString(ex));
        } finally {
            streamWriteLock.unlock();
        }
    }

    // generates new short id for specified stream
    public void regenerateShortId(int streamId) {
        if(db == null) {
          return;
        }
        try {
            streamWriteLock.lock();
            // getNextShortId runs while the write lock is held, as it requires, so no other writer
            // can take the same value: if the largest Short_Id is 6, this stream gets 7 even if it
            // already held 6. Stream_ID matches the Stream_Id column because SQLite ignores case
            // in column names.
            db.execSQL("UPDATE Streams SET Short_Id = " + getNextShortId() + " WHERE Stream_ID = " + streamId + ";");
        } catch(RuntimeException ex) {
            QLog.e(TAG, Log.getStackTraceString(ex));
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Inserts uploaded file into DB.
     * @return ID of inserted record.
     */
    public int insertStream(String streamFile) {
        // Neither db is checked nor exceptions caught here: a failure passes to the caller, with
        // the finally only releasing the lock. Upload flags are not in the column list, so they
        // take their default 0.
        final int result;
        try {
            streamWriteLock.lock();
            if(insertStreamStmt == null) {
                final String INSERT_STREAM_SQL = "INSERT INTO Streams " +
                        "(Short_Id, Stream_File, Protocol, Live, Start_Time, Start_Time_UTC, Restore_Cycles, " +
                        "Width, Height, Angle, video_codec, audio_codec, chunk_size) " +
                        "VALUES (?, ?, ?, 0, ?, ?, 0, 0, 0, 0, 0, 0, " + 32768 + ")";
                insertStreamStmt = db.compileStatement(INSERT_STREAM_SQL);
            }

            File streamFileToHash = new File(streamFile);

            // File.lastModified returns 0 for a missing or unreadable file, and that case falls
            // back to the current time in milliseconds.
            long streamCreationDate = streamFileToHash.lastModified();
            if (streamCreationDate <= 0l) {
                streamCreationDate = System.currentTimeMillis();
            }

            int shortId = getNextShortId();

            insertStreamStmt.bindLong(1, shortId);
            insertStreamStmt.bindString(2, streamFile);
            insertStreamStmt.bindLong(3, 3);
            insertStreamStmt.bindLong(4, streamCreationDate);
            insertStreamStmt.bindLong(5, (int) (System.currentTimeMillis() / 1000));
            // executeInsert returns the new rowid, which equals Stream_Id because that column is
            // INTEGER PRIMARY KEY; clearBindings then resets the cached statement for the next
            // call.
            result = (int) insertStreamStmt.executeInsert();
            insertStreamStmt.clearBindings();
        } finally {
            streamWriteLock.unlock();
        }
        return result;
    }

    /**
     * Inserts a stream that is not live, with zero dimensions and codecs and the same chunk_size
     * literal as onCaptureStart; the aux and audio columns stay NULL and the upload flags take
     * default 0. Unlike insertStream, the caller supplies the short id and protocol. Returns the
     * new Stream_Id read back as MAX(Stream_Id) under the write lock, or -1 on failure or a null
     * db.
     */
    public int onUploadStart(int shortId, String streamFile, int protocol) {
        int result = -1;
        if (db != null) {
            try {
                streamWriteLock.lock();
                Cursor cursor = null;
                try {
                    long now = System.currentTimeMillis();
                    QLog.d(TAG, "DB = " + db);
                    db.execSQL("INSERT INTO Streams " +
                               "(Short_Id, Stream_File, Protocol, Live, Start_Time, Start_Time_UTC, Restore_Cycles, " +
                               "Width, Height, Angle, video_codec, audio_codec, chunk_size) " +
                               "VALUES (" + shortId + ",?," + protocol +
                               ",0," + now + "," + (int) (now / 1000) + ",0,0,0,0, 0, 0, " + 32768 + ");",
                               new Object[] { streamFile });
                    cursor = db.rawQuery("SELECT MAX(Stream_Id) FROM Streams", null);

                    dbMonitor.pushUpdate(1);

                    if (cursor.moveToFirst()) {
                        result = cursor.getInt(0);
                    } else {
                        result = 1;
                    }
                } catch (RuntimeException ex) {
                    QLog.e(TAG, Log.getStackTraceString(ex));
                } finally {
                    closeCursor(cursor);
                }
            } finally {
                streamWriteLock.unlock();
            }
        }
        return result;
    }

    /**
     * Returns the pair (streamId, percent). The sent and unsent counts come from two separate
     * getSingleAggregate calls, so a report landing between them can make them reflect slightly
     * different moments.
     */
    public CollectionUtils.Pair<Integer, Integer> getStreamUploadingStatus(int streamId) {
        // Get number of packets sent/not sent to server for input param streamId
        final int sent = getSingleAggregate("SELECT COUNT(*) FROM AVPackets " +
                                                                    "WHERE Stream_Id = " + streamId + " AND Sent=1", packetReadLock);
        final int size = sent + getSingleAggregate("SELECT COUNT(*) FROM AVPackets " +
                                                                                            "WHERE Stream_Id = " + streamId + " AND Sent=0", packetReadLock);

        // Estimate progress from the sent and total packet counts
        int progress;
        if (size > 0) {
                final double ratio = sent * 1.0 / size;
                // The ratio is lifted by (1 - ratio) * ln(size) / ln(2^30) and then roughly
                // squared onto 0 to 99. With 50 of 100 sent: ratio 0.5, part 0.5 + 0.5 * 4.605 /
                // 20.794 = 0.611, and 0.611 * (99.9 * 0.611) = 37.3, so progress is 1 + 37 = 38.
                // All 100 sent gives part 1, (int) 99.9 = 99, plus 1 = 100; 0 of 10 sent gives
                // part 0.111 and progress 1.
                final double part = ratio + (1 - ratio) * Math.log(size) / LOG_2POW30;
                progress = (sent > 0 ? 1 : 0) + (int) (part * (99.9 * part));
        } else {
                // No packets: the stream counts as finished only if it has a UUID
                Stream stream = getStream(streamId);
                progress = (sent == 0 && stream != null && stream.streamUuid != null ? 100 : 0);
        }
        return new CollectionUtils.Pair<Integer, Integer>(streamId, progress);
    }

    /**
     * Looks a file up by Stream_File and returns its metadata, inserting a new row through
     * insertStream when none exists. The stream write lock is held across both lookup and insert,
     * so two callers cannot both insert the same file; insertStream's own lock call nests because
     * the write lock is reentrant.
     */
    public StreamMetadataImpl getOrCreateStream(String streamFile, long lastModified) {

        int streamId;
        String streamUuid;
        String title;
        long creationDate;
        long fileSize;
        UploadState state = UploadState.LOCAL;
        String isPrivateProp;

        try {
            streamWriteLock.lock();
            String[] whereArgs = { streamFile };
            // The joined query is compiled once and kept in streamCursor; later calls swap in the
            // new file path with setSelectionArguments and requery it. deactivate at the end
            // releases the result window until the next requery.
            if (streamCursor == null) {
                final String SQL = "SELECT s.Stream_Id, s.Stream_Uuid, s.Start_Time, " +
                                        "t.Title, p.Privacy, s.Upload_Requested, s.Upload_Started, s.Upload_Finished " +
                                   "FROM Streams s " +
                                   "LEFT OUTER JOIN Titles t " +
                                       "ON s.Stream_Id = t.Stream_Id " +
                                   "LEFT OUTER JOIN Privacies p " +
                                       "ON s.Stream_Id = p.Stream_Id " +
                                   "WHERE s.Stream_File = ?";
                streamCursor = (SQLiteCursor) db.rawQuery(SQL, whereArgs);
            } else {
                streamCursor.setSelectionArguments(whereArgs);
                streamCursor.requery();
            }
            File streamFileToHash = new File(streamFile);

            // File.length is 0 for a file that no longer exists, so metadata for a vanished file
            // reports size 0.
            fileSize = streamFileToHash.length();
            if(streamCursor.moveToFirst()) {
                int streamIdColumn = streamCursor.getColumnIndexOrThrow("Stream_Id");
                int streamUuidColumn = streamCursor.getColumnIndexOrThrow("Stream_Uuid");
                int startTimeColumn = streamCursor.getColumnIndexOrThrow("Start_Time");
                int titleColumn = streamCursor.getColumnIndexOrThrow("Title");
                int isPrivateColumn = streamCursor.getColumnIndexOrThrow("Privacy");
                int requestedColumn = streamCursor.getColumnIndexOrThrow("Upload_Requested");
                int startedColumn = streamCursor.getColumnIndexOrThrow("Upload_Started");
                int finishedColumn = streamCursor.getColumnIndexOrThrow("Upload_Finished");

                streamId = streamCursor.getInt(streamIdColumn);
                streamUuid = streamCursor.isNull(streamUuidColumn) ? null
                                                                   : streamCursor.getString(streamUuidColumn);
                // A NULL Start_Time becomes -1; a newly inserted row instead takes the file's
                // lastModified below.
                creationDate = streamCursor.isNull(startTimeColumn) ? -1 : streamCursor.getLong(startTimeColumn);
                title = streamCursor.isNull(titleColumn) ? null : streamCursor.getString(titleColumn);
                isPrivateProp = streamCursor.isNull(isPrivateColumn) ? null : streamCursor.getString(isPrivateColumn);

                int finished = streamCursor.getInt(finishedColumn);
                int started = streamCursor.getInt(startedColumn);
                int requested = streamCursor.getInt(requestedColumn);

                // Finished outranks started, which outranks requested, and with all three flags at
                // 0 the state stays LOCAL. A row with Requested 1, Started 1 and Finished 0 maps
                // to UPLOAD_STARTED.
                if(finished != 0) state = UploadState.UPLOADED;
                else if(started != 0) state = UploadState.UPLOAD_STARTED;
                else if(requested != 0) state = UploadState.UPLOAD_REQUESTED;

            } else {
                // A new row has no UUID, title or privacy yet, and its state stays LOCAL because
                // insertStream leaves the upload flags at 0.
                streamId = insertStream(streamFile);
                creationDate = streamFileToHash.lastModified();
                title = null;
                streamUuid = null;
                isPrivateProp = null;
            }
            streamCursor.deactivate();
        } finally {
            streamWriteLock.unlock();
        }

        return new StreamMetadataImpl(streamId, streamUuid, title, streamFile, creationDate, fileSize, lastModified, state, isPrivateProp);
    }

    /**
     * File path of the first stream with this UUID; null when none matches, db is null or the
     * query throws.
     */
    public String getStreamFile(String streamUuid) {
        if (db == null) {
            return null;
        }
        try {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                String query = "Select Stream_File FROM Streams WHERE Stream_Uuid = ?";
                cursor = db.rawQuery(query, new String[] { streamUuid });
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch(RuntimeException ex) {
                QLog.e(TAG, Log.getStackTraceString(ex));
            } finally {
                closeCursor(cursor);
            }
        } finally {
            streamReadLock.unlock();
        }
        return null;
    }

    /**
     * Empty string rather than null when the stream has no title property, db is null or the query
     * fails.
     */
    public String getTitle(int streamId) {
        if (db == null) {
            return "";
        }
        try {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                if (db != null) {
                    String query = "Select Property_Value FROM Properties " +
                                    "WHERE Stream_Id = " + streamId + " AND Property_Name = 'title'";
                    cursor = db.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
            }
        } finally {
            streamReadLock.unlock();
        }
        return "";
    }

    /**
     * Distinct title values across all streams, in SQLite's order;
     * CollectionUtils.EMPTY_STRING_ARRAY for no titles, a null db or a failure.
     */
    public String[] getTitles() {
        if (db == null) {
            return CollectionUtils.EMPTY_STRING_ARRAY;
        }
        try {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                if (db != null) {
                    String query = "Select DISTINCT Property_Value FROM Properties WHERE Property_Name = 'title'";
                    cursor = db.rawQuery(query, null);
                    final String[] titles;
                    int count = cursor.getCount();
                    if (count == 0) {
                        titles = CollectionUtils.EMPTY_STRING_ARRAY;
                    } else {
                        if (cursor.moveToFirst()) {
                            titles = new String[count];
                        } else {
                            return CollectionUtils.EMPTY_STRING_ARRAY;
                        }
                        int i = 0;
                        do {
                            titles[i++] = cursor.getString(0);
                        } while (cursor.moveToNext());
                    }
                    return titles;
                }
            } catch (RuntimeException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            } finally {
                closeCursor(cursor);
            }
        } finally {
            streamReadLock.unlock();
        }
        return CollectionUtils.EMPTY_STRING_ARRAY;
    }

    /**
     * A stream counts as public only when its 'privacy' property is exactly "all"; a missing
     * property, any other value, a null db or an exception all yield true. Errors are logged at
     * debug level under a separate "DB" tag.
     */
    public boolean isPrivate(int streamId) {
        if (db == null) {
            return true; // Act like a completely private
        }
        try {
            streamReadLock.lock();
            Cursor cursor = null;
            try {
                String query = "Select Property_Value FROM Properties " +
                        "WHERE Stream_Id = " + streamId + " AND Property_Name = 'privacy'";
                cursor = db.rawQuery(query, null);

                if(cursor.moveToFirst() && cursor.getString(0).equals("all")) {
                    return false;
                }
            } catch (RuntimeException e) {
                QLog.d("DB", "isPrivate() has thrown an exception", e);
            } finally {
                closeCursor(cursor);
            }

        } finally {
            streamReadLock.unlock();
        }

        return true;
    }

    /**
     * Deletes only the Streams rows with this path; rows in Properties, AVPackets, Share and other
     * tables that carry that Stream_Id stay. The debug log includes the caller's stack trace.
     */
    public void deleteStreamByFilename(String streamFile) {

        try {
            streamWriteLock.lock();

            if(db != null) {
                db.execSQL("DELETE FROM Streams WHERE Stream_File = ?", new Object[] { streamFile });
                QLog.d(TAG, "Stream " + streamFile + " deleted", new Exception("stacktrace"));
            }
        } catch (RuntimeException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            streamWriteLock.unlock();
        }
    }

    /**
     * Same SUM over the stream's packet sizes as getTotalAVPacketsSizeForStream.
     */
    public int getStreamSize(int streamId) {
        return getSingleAggregate( "SELECT SUM(Size) FROM AVPackets WHERE Stream_Id = " + streamId, packetReadLock );
    }

    /**
     * Reads the Upload_Started flag through getSingleAggregate, so an unknown stream and a failed
     * query both give 0 and thus false.
     */
    public boolean isStreamStarted(int streamId) {
        final int started = getSingleAggregate("SELECT Upload_Started FROM Streams WHERE Stream_Id = " + streamId, streamReadLock);
        return (started != 0);
    }

    /**
     * Sets the URL on every inbox row with this UUID; the lock is taken before the null check and
     * released in the finally.
     */
    public void updateVodUrlForInbox(String streamUuid, String vodUrl) {
        try {
            inboxLock.lock();
            if(db != null) {
                db.execSQL("UPDATE Inbox SET Vod_url = ? WHERE Stream_Uuid = ?;", new Object[] { vodUrl, streamUuid });
            }
        } catch (RuntimeException ex) {
            QLog.e(TAG, Log.getStackTraceString(ex));
        } finally {
            inboxLock.unlock();
        }
    }

    /**
     * Largest Time_UTC in Inbox, or 0 when db is null. No catch is present, so a query exception
     * reaches the caller after the cursor is closed and the lock released.
     */
    public long getLastInboxUpdate() {
        long result = 0;
        if (db != null) {
            try {
                inboxLock.lock();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT MAX(Time_UTC) FROM Inbox", null);
                    if (cursor.moveToFirst()) {
                        result = cursor.getLong(0);
                    }
                } finally {
                    closeCursor(cursor);
                }
            } finally {
                inboxLock.unlock();
            }
        }
        return result;
    }

    /**
     * Writes the time as a literal into LastUpdateTime_UTC for every inbox row with this UUID;
     * addIncomingMessage starts it at 0.
     */
    public void setMessageUpdateTime(String streamUuid, long updateTime) {
        try {
            inboxLock.lock();
            if(db != null) {
                db.execSQL("UPDATE Inbox SET LastUpdateTime_UTC = " + updateTime + " WHERE Stream_Uuid = ?;",
                        new Object[] { streamUuid });
            }
        } catch (RuntimeException ex) {
            QLog.e(TAG, Log.getStackTraceString(ex));
        } finally {
            inboxLock.unlock();
        }
    }

    /**
     * Sends the same code 6 that setStreamSharing sends after adding a share.
     */
    public void pushSharingUpdate() {
        dbMonitor.pushUpdate(6);
    }

    /**
     * Accepts null so the finally blocks can call it even when rawQuery threw before the cursor
     * was assigned.
     */
    private void closeCursor( Cursor cursor ) {
        if ( cursor != null ) cursor.close();
    }

    /**
     * Closes the cached cursors: streamCursor without any lock, then uploadingCursor under
     * packetWriteLock. Nulling streamCursor makes the next getOrCreateStream compile its query
     * again.
     */
    public void closeCursors() {
        closeCursor( streamCursor );  streamCursor = null;
        try {
            packetWriteLock.lock();
            closeCursor( uploadingCursor );  uploadingCursor = null;
        } finally {
            packetWriteLock.unlock();
        }
    }

    /**
     * Context wrapper handed to the open helper. Its openOrCreateDatabase override creates the
     * database folder with explicit permissions, opens the file with fixed flags, deletes and
     * reopens a file that fails to open, and then applies the requested mode to the file through a
     * non-public platform method reached by reflection.
     */
    private static class SmartDatabaseAccessor extends ContextWrapper {

        /**
         * Both methods are looked up once in the static block. If either lookup fails, the block
         * throws, the class cannot be initialized, and opening the database fails with it.
         */
        private static final Method setFilePermissionsFromModeMethod;
        private static final Method setPermissionsMethod;

        /**
         * The two constants are distinct bit flags, so adding them equals OR-ing them: create the
         * file if absent and skip localized collators.
         */
        public static final int FLAGS = SQLiteDatabase.CREATE_IF_NECESSARY +
                                        SQLiteDatabase.NO_LOCALIZED_COLLATORS;

        static {
            try {
                Class<?> contextImplClass;
                try {
                    // The implementation class is tried under one name and then under the other.
                    // getDeclaredMethod finds the non-public method, and setAccessible lets invoke
                    // call it.
                    contextImplClass = Class.forName("android.app.ApplicationContext");
                } catch(ClassNotFoundException e) {
                    contextImplClass = Class.forName("android.app.ContextImpl");
                }
                setFilePermissionsFromModeMethod =
                    contextImplClass.getDeclaredMethod(
                        "setFilePermissionsFromMode",
                        String.class, int.class, int.class
                    );
                setFilePermissionsFromModeMethod.setAccessible(true);
            } catch(Exception e) {
                throw new RuntimeException(
                 "android.app.ApplicationContext#setFilePermissionsFromMode(String, int, int)", e
                );
            }

            try {
                setPermissionsMethod =
                    Class.forName("android.os.FileUtils").getDeclaredMethod(
                        "setPermissions",
                        String.class, int.class, int.class, int.class
                    );
                setPermissionsMethod.setAccessible(true);
            } catch(Exception e) {
                throw new RuntimeException(
                 "android.os.FileUtils#setPermissions(String, int, int, int)", e
                );
            }
        }

        /**
         * Wraps the application context of the given context, not the given context itself.
         */
        public SmartDatabaseAccessor(Context base) {
            super(base.getApplicationContext());
        }

        /**
         * The mode argument plays no part in opening; it is applied to the file afterwards as its
         * permissions.
         */
        @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            File databaseFile = getDatabasePath(name);
            File databaseFolder = databaseFile.getParentFile();

            // Create the database folder here so it gets explicit permissions.
            if(!(databaseFolder.isDirectory()) && databaseFolder.mkdir()) {
                try {
                    // Runs only when this call created the folder; a folder that already exists
                    // keeps its permissions. A reflective failure is rethrown unchecked and aborts
                    // the open.
                    setPermissionsMethod.invoke(null, databaseFolder.getPath(), 0771, -1, -1);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }

            final String value = databaseFile.getAbsolutePath();

            SQLiteDatabase result;
            try {
                // One retry: on SQLiteException the failure is reported, the file is deleted and
                // the open is tried again, so whatever the old file held is gone. A second failure
                // propagates to the caller.
                result = SQLiteDatabase.openDatabase(value, factory, FLAGS);
            } catch(SQLiteException e) {
                QLog.w_hoptoad(TAG, this.getClass().getSimpleName(), new SQLiteOpenException(e));

                FileUtils.deleteFile(databaseFile);

                result = SQLiteDatabase.openDatabase(value, factory, FLAGS);
            }

            try {
                // Applies the caller's mode to the database file's absolute path; a reflective
                // failure here aborts the open even though the database is already open.
                setFilePermissionsFromModeMethod.invoke(getApplicationContext(), value, mode, 0);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }

            return result;
        }
    }

}
