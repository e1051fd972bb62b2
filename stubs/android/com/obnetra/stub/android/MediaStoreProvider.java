// Stand-in for Android's media store (authority "media") under Robolectric, which has none.
package com.obnetra.stub.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The videos of the media store: one row a file, with the columns the app reads (id, path, size,
 * date added, display name, duration). Inserting a path adds its file, with its size and
 * modification time; queries and deletes take the usual selections and sort orders. Tests
 * register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String TABLE = "video";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Media.DATA
				+ " TEXT UNIQUE, " + Media.SIZE + " INTEGER, " + Media.DATE_ADDED + " INTEGER, " + Media.DISPLAY_NAME
				+ " TEXT, " + Media.DURATION + " INTEGER)");
		return true;
	}

	/**
	 * @param values at least the file's path (DATA); the duration in milliseconds may be given
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		File file = new File(values.getAsString(Media.DATA));
		ContentValues row = new ContentValues(values);
		row.put(Media.SIZE, file.length());
		row.put(Media.DATE_ADDED, file.lastModified() / 1000);
		row.put(Media.DISPLAY_NAME, file.getName());
		if (!row.containsKey(Media.DURATION)) {
			row.put(Media.DURATION, 0);
		}
		long id = db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
		notifyChange(uri);
		return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/video";
	}

	/** A URI that ends in a row id selects that row. */
	private static String where(Uri uri, String selection) {
		if (rowId(uri) == null) {
			return selection;
		}
		String byId = Media._ID + " = ?";
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	/** The arguments of {@link #where}: the selection's, then the row id of the URI if it ends in one. */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		String id = rowId(uri);
		if (id == null) {
			return selectionArgs;
		}
		List<String> args = selectionArgs == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(selectionArgs));
		args.add(id);
		return args.toArray(new String[0]);
	}

	/** The row id a URI ends in, or null. */
	private static String rowId(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
