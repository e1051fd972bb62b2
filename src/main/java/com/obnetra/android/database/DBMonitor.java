package com.obnetra.android.database;

import java.util.LinkedHashSet;

/**
 * Change signal between DB and the sender thread. DB pushes a code for each kind of change (1 new
 * stream, 2 properties, 3 locations, 4 cell ids, 6 sharings); the sender waits for one, handles
 * it and pops it. A code pushed again before it is popped is kept once.
 */
public class DBMonitor {

    private final LinkedHashSet<Integer> pending = new LinkedHashSet<Integer>();

    public synchronized void pushUpdate(int code) {
        pending.add(code);
        notifyAll();
    }

    /**
     * Waits up to timeoutMs for a pending code and returns the oldest one without removing it, or
     * 0 when none came in time. A timeout of 0 or less does not wait.
     */
    public synchronized int hasDBUpdates(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (pending.isEmpty() && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = deadline - System.currentTimeMillis();
        }
        return pending.isEmpty() ? 0 : pending.iterator().next();
    }

    public synchronized void popUpdate(int code) {
        pending.remove(code);
    }
}
