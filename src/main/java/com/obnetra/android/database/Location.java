package com.obnetra.android.database;

/**
 * One row of Locations: where a stream was recorded. Latitude and longitude are kept as text.
 */
public class Location {

    public int id;

    public int streamId;

    public String lt;

    public String lg;

    public int timestampUTC;

    public String precision;

    public boolean completed;
}
