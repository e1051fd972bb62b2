package com.obnetra.android.network;

import android.os.SystemClock;

import com.obnetra.android.utilities.QLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Adaptive timeout scheduler scaling the expectations with the quality of the
 * "when-done-then-report" communication.
 * <p>
 * The timeout is initialized as <i>least</i> in ms, optimistically bound to the latest (totally <i>history</i>)
 * observations of successful request-response roundtrips (the "latest observations" == "gliding maximum" policy),
 * amended +50% within and frozen now and then by means of history resetting (with {@link #resetHistory()}).
 */
public class Terminator {

    private static final String TAG = Terminator.class.getSimpleName();

    /**
     * A global timer for all Terminator instances.
     */
    public static final Timer timer = new Timer();

    /**
     * After an optimistic update the timeout never falls below leastTimeout. Pessimistic growth
     * has no upper bound.
     */
    private final int leastTimeout;
    private final int[] history;
    private int hsIndex;
    /** @see #updateTimeoutPessimistic() */
    private volatile int timeout;


    /**
     * Creates an instance with timeout set to <i>leastTimeout</i>, hence
     * {@link Mark} c'tor may be performed anytime after construction.
     * 
     * @param leastTimeout base timeout in ms
     * @param history maximum number of last successful roundtrip timings to count as base for construction
     */
    public Terminator(int leastTimeout, int history) {
        this.leastTimeout = leastTimeout;
        timeout = leastTimeout;
        // history must be at least 1. With 0, the first successful unpin divides by zero in the
        // modulo.
        this.history = new int[history];
        resetHistory();
    }

    /**
     * Forgets the history, the same as a new instance is created.
     */
    public void resetHistory() {
        // timeout is kept as it is. The optimistic update now waits for history.length fresh
        // samples, which overwrite every old slot before it reads them. purge() clears cancelled
        // tasks from the timer shared by all instances.
        hsIndex = 0;
        timer.purge();
    }

    /**
     * Creates and starts {@link Mark}.
     * 
     * @param action the pre-bound action for {@link Mark timer mark}'s execution
     * @return the mark
     */
    public Mark pin(Runnable action) {
        Mark mark = new Mark(action);
        // Uses the timeout as it is now; later changes do not move marks already scheduled.
        timer.schedule(mark, timeout);
        return mark;
    }

    /**
     * Cancels the mark, optionally updating expectations on results of the successfuly accomplished request.
     * 
     * @param mark
     * @param succeeded specifies if timeout measurements are to be updated 
     */
    public void unpin(Mark mark, boolean succeeded) {
        // If the mark already fired, the timeout has already grown, and a succeeded unpin still
        // records the sample.
        mark.cancel();
        if (succeeded && mark.sample != 0) {
            // Elapsed time since the Mark was built. hsIndex keeps counting, so every success
            // after the first history.length samples recomputes the timeout. With least 1000,
            // history 3 and samples 800, 1200, 900: max 1200, timeout 1800.
            history[hsIndex++ % history.length] = (int) (SystemClock.uptimeMillis() - mark.sample);
            if (hsIndex >= history.length)
                updateTimeoutOptimistic();
        }
    }

    /**
     * Task whose execution means the request for which it is {@link Terminator#unpin(Mark, boolean) unpinned}
     * had timed out.
     * <p>
     * Updates timeout <code>pessimistically</code>, by encreasing it, and records
     * the uptime of its construction as the roundtrip start.
     */
    public class Mark extends TimerTask {
        private final Runnable action;
        long sample = SystemClock.uptimeMillis();

        public Mark(Runnable action) {
            this.action = action;
        }

        @Override
        public void run() {
            // Grows the timeout before the action runs, so a re-pin from the action already uses
            // the larger value. Runs on the shared Timer thread.
            updateTimeoutPessimistic();
            action.run();
        }
    }

    synchronized void updateTimeoutOptimistic() {
          int max = 0;
          for (int entity : history)
              if (entity > max)
                  max = entity;
          timeout = Math.max(leastTimeout, amendUp(max));
          QLog.i(TAG, "Stable progress. Gliding maximum is " + max + " => limiting to " + timeout);
    }

    synchronized void updateTimeoutPessimistic() {
        /*
         * Possible pessimistic policy may as well depend on how much time
         * history has and the estimate of how long has this session lasted.
         */
        timeout = amendUp(timeout);
        QLog.w(TAG, "Timed out. Growing timeout to " + timeout);
    }

    /**
     * Returns the given time increased by 50%.
     */
    private int amendUp(int time) {
          // Integer math: 1000 gives 1500 and 1 stays 1. time * 3 overflows once time passes
          // Integer.MAX_VALUE / 3.
          return time * 3 / 2;
    }
    
}
