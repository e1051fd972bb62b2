/*
 * Computes reconnect delays that grow linearly with the attempt count, capped and randomized, and
 * lets the online state reset the count.
 */
package com.obnetra.android.network.sm;

import com.obnetra.android.utilities.QLog;

import java.util.Random;

public class ReconnectScheduler {

    private static final String TAG = "ReconnectScheduler";
    private static int MAX_RETRY_INTERVAL = 30000;
    private static int NEXT_RETRY_INTERVAL = 5000;
    private static int RAND_BACKOFF = 3000;

    private static final Random generator = new Random();

    private int mReconnectAttempts;
    
    /**
     * Each call counts one attempt: attempt n waits n times 5000 ms capped at 30000, plus 0 to
     * 2999 ms of jitter, so attempt 1 gives 5000-7999 ms and attempt 7 onward 30000-32999 ms.
     */
    public long getNextConnectTime() {
        mReconnectAttempts++;
        long nextInterval = mReconnectAttempts * NEXT_RETRY_INTERVAL;
        long next = (nextInterval > MAX_RETRY_INTERVAL) ? MAX_RETRY_INTERVAL : nextInterval;
        next += Math.abs(generator.nextInt(RAND_BACKOFF));
        QLog.v(TAG, "next reconnect in " + next + "ms");

        return next;
    }

    public void reset() {
        QLog.v(TAG, "reset");
        mReconnectAttempts = 0;
    }

    public int getReconnectAttempts() {
        return mReconnectAttempts;
    }

}
