package com.obnetra.android.database;

/**
 * One row of CellIds: the cell a stream was recorded in.
 */
public class CellId {

    public int streamId;

    public String data;

    public String precision;

    public boolean completed;
}
