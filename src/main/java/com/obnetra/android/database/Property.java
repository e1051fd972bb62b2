package com.obnetra.android.database;

/**
 * One row of Properties: a named value of a stream (title, privacy, deleted) waiting to be sent.
 */
public class Property {

    public int streamId;

    public String name;

    public String value;

    public int requestRefId;

    public boolean completed;

    public boolean sendWhenCompleted;
}
