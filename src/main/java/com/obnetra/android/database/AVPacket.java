package com.obnetra.android.database;

/**
 * One row of AVPackets: a byte range of a stream's file that is uploaded as one packet.
 */
public class AVPacket {

    public int streamId;

    public int refId;

    public int offset;

    public int size;

    public boolean containsAV;

    public boolean last;

    public boolean sent;

    /**
     * Milliseconds since the recording started.
     */
    public int timestamp_offset;
}
