package com.obnetra.android.database;

/**
 * One row of Share: a share of a stream to a network or recipients. The DAO that queues these is
 * {@link com.obnetra.android.database.dao.Sharing}.
 */
public class Sharing {

    public int shareId;

    public int streamId;

    public String network;

    public String optMessage;

    public String recipients;

    public int requestRefId;

    public boolean completed;

    public boolean sendWhenCompleted;
}
