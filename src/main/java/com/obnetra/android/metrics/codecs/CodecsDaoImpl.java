/*
 * Keeps codec records in the CodecRecord table of BIEventDatabase for later delivery. addCodec
 * stores a codec's string form, getPendingCodecs returns up to ten unsent rows as JSON paired with
 * their refId, and markAsSent sets a row's sent flag, so the expected cycle is add, fetch pending,
 * then mark each delivered refId. Each method opens its own database helper and closes it in
 * finally. Exceptions are logged and swallowed unless QikUtil.isDev() is true, when they are
 * rethrown inside a RuntimeException.
 */
package com.obnetra.android.metrics.codecs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnetra.android.metrics.BIEventDatabase;
import com.obnetra.android.metrics.util.BiLogger;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.logging.QLogger;

import java.util.LinkedList;

public class CodecsDaoImpl implements CodecsDao {

    private static final QLogger log = new BiLogger(CodecsDaoImpl.class.getSimpleName());
    /**
     * Kept only to build a fresh BIEventDatabase on each call; no connection is held between
     * calls.
     */
    private Context context;

    public CodecsDaoImpl(Context context) {
        this.context = context;
    }

    @Override
    public void addCodec(Codec codec) {
        BIEventDatabase db = new BIEventDatabase(context);
        log.v("Adding codec: " + codec);

        try {
            ContentValues cv = new ContentValues();
            cv.put("codec", codec.toString());

            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // With CONFLICT_IGNORE, an insert that breaks a table constraint is skipped instead of
            // throwing, so a duplicate codec does not fail if the schema forbids duplicates.
            writableDatabase.insertWithOnConflict("CodecRecord", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            log.v("Added codec: " + codec);
        } catch (Exception ex) {
            log.e("Exception in addCodec()", ex);

            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", ex);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public void markAsSent(int refId) {
        BIEventDatabase db = new BIEventDatabase(context);
        log.v("Marking codec with refId=" + refId + " as sent");

        try {
            ContentValues cv = new ContentValues();
            cv.put("sent", 1);
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // The returned row count, logged below, is 0 when no row has this refId.
            long returnValue = writableDatabase.updateWithOnConflict("CodecRecord", cv, "refId = " + refId, null, SQLiteDatabase.CONFLICT_IGNORE);
            log.v("UPDATE query returned result: " + returnValue);
        } catch (Exception ex) {
            log.e("exception in markAsSent()", ex);

            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", ex);
            }
        } finally {
            db.close();
        }
    }

    @Override
    public LinkedList<CollectionUtils.Pair<String, Integer>> getPendingCodecs() {
        log.v("Retrieving pending codecs...");
        BIEventDatabase db = new BIEventDatabase(context);
        Cursor cursor = null;
        LinkedList<CollectionUtils.Pair<String, Integer>> codecs = null;

        try {
            // Passed as query's orderBy argument, so the SQL orders rows by codec and ends with
            // LIMIT 10, giving a caller at most ten records per call.
            String limit = "codec LIMIT 10";
            cursor = db.getReadableDatabase().query(
                    "CodecRecord",
                    null,
                    CursorUtils.where("sent").eq(0).toString(),
                    null,
                    null,
                    null,
                    limit);

            int refIdIdx =  cursor.getColumnIndex("refId");
            int codecIdx = cursor.getColumnIndex("codec");
            // Created only after the query succeeds: if the query throws, null is returned, and if
            // a row fails mid-loop, the rows read so far are returned.
            codecs = new LinkedList<CollectionUtils.Pair<String, Integer>>();

            while (cursor.moveToNext()) {
                // The stored text is parsed back into a Codec and re-serialised with toJSONString,
                // so the pair carries JSON, not the stored string.
                Codec c = Codec.fromString(cursor.getString(codecIdx));
                Integer refId = cursor.getInt(refIdIdx);
                CollectionUtils.Pair<String, Integer> pair = new CollectionUtils.Pair<String, Integer>(c.toJSONString(), refId);
                codecs.add(pair);
            }

            log.v("There are " + codecs.size() + " codecs pending");
        } catch (Exception ex) {
            log.e("Exception in getPendingCodecs()", ex);

            if (QikUtil.isDev()) {
                throw new RuntimeException("BI has thrown an exception", ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return codecs;
    }
}
