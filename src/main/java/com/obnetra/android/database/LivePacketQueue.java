package com.obnetra.android.database;

import java.util.LinkedList;

/**
 * Packets of the stream being recorded live, handed from the recorder to the sender in memory.
 * Packets that are not sent live go through {@link #staticAdd} into the AVPackets table and are
 * uploaded from there.
 */
public class LivePacketQueue {

    private final LinkedList<AVPacket> packets = new LinkedList<AVPacket>();

    private boolean closed = false;

    public synchronized void add(AVPacket packet) {
        packets.add(packet);
    }

    /**
     * Returns the oldest queued packet, or null when the queue is empty; it does not wait.
     */
    public synchronized AVPacket getAVPacket() {
        return packets.poll();
    }

    /**
     * True once the recorder has closed the queue and every packet has been taken.
     */
    public synchronized boolean isDone() {
        return closed && packets.isEmpty();
    }

    public synchronized void close() {
        closed = true;
    }

    public static void staticAdd(AVPacket packet) {
        staticAdd(DB.getInstance(), packet);
    }

    public static void staticAdd(DB db, AVPacket packet) {
        db.addAVPacket(packet, false);
    }
}
