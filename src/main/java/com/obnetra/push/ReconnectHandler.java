/*
 * Schedules delayed connect() calls, with a backoff chosen from ConnectionInfo's classification of
 * the previous attempt. Three states: stopped (requests ignored), unscheduled (a timer exists and
 * a retry can be scheduled) and scheduled (one retry pending). start() must run before
 * requestReconnect; stop() cancels the Timer. The timer task returns to unscheduled before calling
 * connect().
 */
package com.obnetra.push;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReconnectHandler {
  private static final Logger logger = LoggerFactory.getLogger("QikEngineService");
  private static final Random random = new Random(System.currentTimeMillis());

  /**
   * Multiplies a standard Gaussian sample, so the noise added to an interval in milliseconds has a
   * spread of about 0.12 ms.
   */
  private static final double JITTER = 0.11962656472;
  private static final long INITIAL_RETRY_INTERVAL = 10 * 1000;
  /**
   * Cap of 60 000 000 ms for both the growth and the jitter steps.
   */
  private static final long MAX_RETRY_INTERVAL = 1000 * 60 * 1000;

  /**
   * Delay used for forced retries, and the time a retry must have been pending before user
   * activity can force one.
   */
  private static final long FORCE_RETRY_INTERVAL = 5 * 1000;

  private Timer timer;
  private long scheduleStartTime;

  enum ReconnectState {stopped, unscheduled, scheduled };

  private ReconnectState state = ReconnectState.stopped;

  private long retryInterval = INITIAL_RETRY_INTERVAL;

  private synchronized boolean isScheduled() {
    return state == ReconnectState.scheduled;
  }

  protected synchronized boolean isStopped() {
    return state == ReconnectState.stopped;
  }

  protected synchronized ReconnectState getState() {
    return state;
  }

  private synchronized void setState(ReconnectState state) {
    this.state = state;
    if (ReconnectState.scheduled.equals(state)) {
      // Read by isForceReconnectRequired to measure how long the retry has been pending.
      scheduleStartTime = System.currentTimeMillis();
    } else {
      scheduleStartTime = 0;
    }
    logger.info("set state: " + state);
  }

  synchronized void onConnected() {
    if (isScheduled()) {
      logger.warn("Stopping recconnect handler because of connect event");
      // After this the handler is stopped, and requests are ignored until start() runs again.
      stop();
    }
  }

  synchronized void start() {
    if (isStopped()) {
      // A cancelled Timer accepts no new tasks, so each start needs a fresh one.
      timer = new Timer();
      setState(ReconnectState.unscheduled);
    }
  }

  synchronized void stop() {
    if (timer != null) {
      timer.cancel();
    }
    setState(ReconnectState.stopped);
  }

  private static long normalizeInterval(long interval) {
    return Math.min(MAX_RETRY_INTERVAL, Math.round(random.nextGaussian() * JITTER + interval));
  }

  synchronized void onUserActivity(Connector connector, ConnectionInfo connectionInfo) {
    // stop() and start() drop the pending task and its timer before the 5 s retry is scheduled.
    if (isScheduled() && isForceReconnectRequired()) {
      stop();
      start();
      requestReconnect(connector, connectionInfo, true);
    }
  }

  private boolean isForceReconnectRequired() {
    return System.currentTimeMillis() - scheduleStartTime > FORCE_RETRY_INTERVAL;
  }

  synchronized void requestReconnect(Connector connector, ConnectionInfo connectionInfo) {
    requestReconnect(connector, connectionInfo, false);
  }

    private synchronized void requestReconnect(final Connector connector, ConnectionInfo connectionInfo, boolean isForce) {
    logger.info("RequestReconnect handler state: " + getState());

    if (isScheduled()) {
      logger.error("reconnect aleady being scheduled");
      return;
    }

    if (isStopped()) {
      logger.error("reconnect handler stopped");
      return;
    }

    if (isForce) {
      // Forced path: about 5 000 ms, without classifying; the previous status is still saved.
      retryInterval = normalizeInterval(FORCE_RETRY_INTERVAL);
      connectionInfo.savePreviousConnectionStatus();
    } else {
      // savePreviousConnectionStatus classifies again, so in the failing branch one request raises
      // ConnectionInfo's count by two.
      ConnectionInfo.ConnectionStatus connectionStatus = connectionInfo.getConnectionStatus();
      connectionInfo.savePreviousConnectionStatus();

      // A forced 5 s interval does not carry over; backoff grows from at least 10 000 ms.
      if (retryInterval < INITIAL_RETRY_INTERVAL) {
        retryInterval = INITIAL_RETRY_INTERVAL;
      }

      switch (connectionStatus) {
        case SUCCESSFULL:
        case HOST_ALLOCATION_ERROR:
          retryInterval = normalizeInterval(INITIAL_RETRY_INTERVAL);
          break;
        case BAD_NETWORK:
        case FAILED:
        case SWITCH_SERVER:
          // Growth by e each step: 10 000 → 27 183 → 73 891, and so on, capped at 60 000 000 ms.
          retryInterval = increaseInterval(retryInterval);
          retryInterval = normalizeInterval(retryInterval);
          break;
        default:
          assert(false);
      }
    }

    // Marked scheduled before the task is queued, so concurrent requests return early.
    setState(ReconnectState.scheduled);

    logger.info("Rescheduling connection in " + retryInterval + "ms");

    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Set back to unscheduled before connecting, so that a failure during connect() can
        // schedule the next retry.
        setState(ReconnectState.unscheduled);
        connector.connect();
      }
    }, retryInterval);
  }

  private long increaseInterval(long interval) {
    return Math.min(MAX_RETRY_INTERVAL, Math.round(interval * Math.E));
  }

}
