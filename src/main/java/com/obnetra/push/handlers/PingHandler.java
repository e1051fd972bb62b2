/*
 * Sends a ping after each server "send_ping" command, using the delay the server gives, and treats
 * the next such command as the answer. If none arrives within 12 s of sending, it reports a
 * PingTimeOutException to the listener. start() creates one Timer for all tasks and stop() cancels
 * it. pingResponseCheckTask holds the single pending check and is guarded by this object's
 * monitor.
 */
package com.obnetra.push.handlers;

import com.obnetra.proto.CommandSender;
import com.obnetra.proto.ServerCommandHanlder;
import com.obnetra.push.io.SocketListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingHandler extends ServerCommandHanlder {

  private static final Logger logger = LoggerFactory.getLogger("QikEngineService");

  private Timer timer;

  private CommandSender sender;
  private SocketListener errorListener;

  private enum State { stopped, started }
  private State state;

  /**
   * Measured from when the ping task runs, not from when the command arrived.
   */
  private static final int MAXIMUM_PING_RESPONSE_TIME = 12000;//milliseconds

  private TimerTask pingResponseCheckTask = null;


  public PingHandler(CommandSender sender, SocketListener errorListener) {
    this.sender = sender;
    this.errorListener = errorListener;

    setState(State.stopped);
  }

  synchronized void setState(State state) {
    this.state = state;
  }

  public synchronized void start() {
    // A repeated start keeps the existing timer.
    if (state != State.started) {
      logger.info("start pings");
      timer = new Timer();
      setState(State.started);
    }
  }

  public synchronized void stop() {
    if (state != State.stopped) {
      logger.info("stop pings");

      if (timer != null) {
        timer.cancel();
        // Cleared so that a check can be created again after a restart.
        pingResponseCheckTask = null;
      }
      setState(State.stopped);
    }
  }

  /**
   * Uses the current timer, so it must run only while started, as onServerCommand ensures;
   * scheduling on a cancelled Timer throws IllegalStateException.
   */
  void schedulePing(int delay) {
    logger.info("scheduling ping in " + delay / 1000 + " sec");

    timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // At most one response check is pending at a time. It is set before the ping goes, so
          // that an answer arriving at once finds it.
          synchronized (PingHandler.this) {
            if (pingResponseCheckTask == null) {
              pingResponseCheckTask = new PingResponseTimeCheckTask();
              timer.schedule(pingResponseCheckTask, MAXIMUM_PING_RESPONSE_TIME);
            }
          }
          sender.ping();
        }
    }, delay);
  }

  @Override
  public synchronized void onServerCommand(JSONObject object) {
    // Commands arriving after stop() are ignored, so no ping is scheduled.
    if (state == State.started) {
      try {
        // Seconds: a timeout of 30 schedules the ping in 30 000 ms.
        int timeout = object.getInt("timeout");
        // A new command answers the previous ping, so its pending timeout check is cancelled.
        if (pingResponseCheckTask != null) {
          pingResponseCheckTask.cancel();
          pingResponseCheckTask = null;
        } 
        schedulePing(timeout * 1000);
      }catch (JSONException e){
        logger.error("onServerCommand json exception");
      }
     
    }
  }

  @Override
  protected void onConnected() {
  }

  @Override
  protected void onDisconnected() {
  }

  private class PingResponseTimeCheckTask extends TimerTask{

    @Override
    public void run() {
      //we waited too much for response, report the error
      synchronized (PingHandler.this) {
        // A check that was cancelled or replaced but had already started running finds the field
        // changed and reports nothing.
        if (pingResponseCheckTask != this) {
          return;
        }
        pingResponseCheckTask = null;
      }
      // Called outside this monitor, so the listener's own synchronized onError does not run while
      // the handler's lock is held.
      errorListener.onError(new PingTimeOutException());
    }
  }
  
  private class PingTimeOutException extends Exception {
    private static final long serialVersionUID = -5515799425756377052L;
  }
}
