/*
 * Names the metric events table and drops it from a given database, doing nothing for a null
 * handle.
 */
package com.obnetra.android.metrics;

import android.database.sqlite.SQLiteDatabase;

public class EventDao {
	private static final String TABLE_NAME = "MetricEvents";
	
	public static void addEvent(Event event){
		
	}
	
	public static void initTable(SQLiteDatabase db){
		
	}
	
	public static void dropTable(SQLiteDatabase db){
		if (db!=null){
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
		}
	}
}
