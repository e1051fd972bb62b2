package com.obnetra.android.database;

import android.database.sqlite.SQLiteException;

/**
 * Reports a database file that failed to open and was recreated.
 */
public class SQLiteOpenException extends Exception {

    public SQLiteOpenException(SQLiteException cause) {
        super(cause);
    }
}
