package com.obnetra.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The history of the app's video calls, kept in its own SQLite table. Each row is one call: its
 * type (0 outgoing, 1 incoming, 2 missed; 4 is kept but not listed), the phone number, the start
 * time in milliseconds, the name shown at the time of the call and the other side's user name.
 * The one listener hears of every change.
 */
public class CallLogProvider {

	public static final Uri CALLLOG_CONTENT_URI = Uri.parse("content://com.obnetra.android.calllog/calls");

	private static final String TABLE = "calls";

	public interface OnUpdateListener {
		void onUpdate();
	}

	private static CallLogProvider instance;

	private final SQLiteOpenHelper helper;

	private volatile OnUpdateListener listener;

	private CallLogProvider(Context context) {
		helper = new SQLiteOpenHelper(context, "calllog.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, call_type INTEGER, "
						+ "phone TEXT, date_start INTEGER, cached_name TEXT, qik_id TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized CallLogProvider getInstance() {
		if (instance == null) {
			instance = new CallLogProvider(QikApp.context());
		}
		return instance;
	}

	public void setListener(OnUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * The uri is not read: there is one table.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Records a finished call, given by its column values. The uri is not read.
	 */
	public void insert(Uri uri, ContentValues values) {
		helper.getWritableDatabase().insert(TABLE, null, values);
		notifyListener();
	}

	/**
	 * Clears the history.
	 */
	public void clean() {
		helper.getWritableDatabase().delete(TABLE, null, null);
		notifyListener();
	}

	private void notifyListener() {
		OnUpdateListener l = listener;
		if (l != null) {
			l.onUpdate();
		}
	}
}
