/*
 * Push client that wires a socket engine, a command parser and sender, a ping handler and a
 * reconnect handler together. Socket events arrive through the SocketListener callbacks. Received
 * bytes go to the parser, which dispatches commands to handlers subscribed by name. Errors and
 * disconnects close the socket and ask the reconnect handler to call connect() later. One
 * ConnectionInfo is shared by the socket engine and the reconnect handler.
 */
package com.obnetra.push;

import com.obnetra.proto.CommandParser;
import com.obnetra.proto.CommandSender;
import com.obnetra.proto.ServerCommandHanlder;
import com.obnetra.push.handlers.PingHandler;
import com.obnetra.push.io.HostAllocationException;
import com.obnetra.push.io.HostAllocator;
import com.obnetra.push.io.SocketEngine;
import com.obnetra.push.io.SocketListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push engine implementation, relies on pure socket connections
 */
public class QikPushService implements SocketListener, Connector  {

  private static final Logger logger = LoggerFactory.getLogger("QikEngineService");

  // networking
  private SocketEngine se;
  private ConnectionInfo connectionInfo = new ConnectionInfo();
  private ReconnectHandler reconnectHandler = new ReconnectHandler();

  // protocol stuff
  private CommandSender commandSender;
  private CommandParser parser = new CommandParser();

  // handlers
  private PingHandler pingHandler;
  private ServerDisconnectHanlder srvDisconnectHanlder = new ServerDisconnectHanlder();


  public QikPushService(IPushNotificationConfig config, HostAllocator hostAllocator) {
    // The engine reports back to this object; it is built first because the CommandSender wraps
    // it.
    se = new SocketEngine(this, hostAllocator, connectionInfo);
    commandSender = new CommandSender(se, config);

    // Ping timeouts are reported through this object's onError, which then reconnects.
    pingHandler = new PingHandler(commandSender, this);
    parser.subscribeHandler("send_ping", pingHandler);
    parser.subscribeHandler(ServerDisconnectHanlder.COMMAND_NAME, srvDisconnectHanlder);
  }

  @Override
  public void connect() {
    logger.info("connect");

    // Both handlers are started before the socket opens; a stopped ReconnectHandler ignores
    // requests, so an early error would otherwise never be retried.
    reconnectHandler.start();
    pingHandler.start();
    se.connect();
  }

  @Override
  public void disconnect() {
    logger.info("disconnect");

    pingHandler.stop();

    // The reconnect handler is stopped before the socket closes, so any reconnect request that
    // arrives afterwards is ignored.
    reconnectHandler.stop();
    se.disconnect();
  }

  @Override
  public void onNoNetworkEvent() {
    logger.info("No network event, we should be disconnected here, because of exception");
  }

  @Override
  public void onNetworkApearedEvent() {
    logger.debug("Network apeared event handler state: " + reconnectHandler.getState());
    // Acts only after disconnect() or a connect event has stopped the reconnect handler; it
    // restarts it and schedules a delay based on the last outcome.
    if (reconnectHandler.isStopped()) {
      reconnectHandler.start();
      reconnectHandler.requestReconnect(this, connectionInfo);
      pingHandler.start();
    }
  }

  @Override
  public void onUserActivity() {
    logger.debug("OnUserActivity handler state: " + reconnectHandler.getState());
    // Can force an earlier retry, but only when one has been pending for more than 5 s.
    reconnectHandler.onUserActivity(this, connectionInfo);
  }


  @Override
  public synchronized void onStateChanged(SocketEngine.SocketState state) {
    if (state == SocketEngine.SocketState.connected) {
      onConnected();
    } else if (state == SocketEngine.SocketState.offline) {
      onDisconnected();
    }
  }

  private void onConnected() {
    // Cancels any reconnect that is still pending, because the socket is already up.
    reconnectHandler.onConnected();
    commandSender.connect();
    commandSender.setPingIntervals();
    parser.onConnected();
  }

  private void onDisconnected() {
    if (pingHandler != null) {
      pingHandler.stop();
    }
    parser.onDisconnected();
  }

  @Override
  public synchronized void onError(Exception e) {
    // The socket is closed before the failure is classified and a retry is scheduled.
    se.disconnect();

    if (e instanceof HostAllocationException) {
      // Sets the flag so that the next classification can be HOST_ALLOCATION_ERROR, which gets the
      // short initial delay.
      connectionInfo.onHostAllocationError();
    } else {
      logger.trace("on error" + e);
    }

    // Ignored if a retry is already pending or the handler is stopped.
    reconnectHandler.requestReconnect(this, connectionInfo);
  }

  @Override
  public synchronized void onDisconnect() {
    logger.info("Handling disconnect");

    se.disconnect();

    reconnectHandler.requestReconnect(this, connectionInfo);
  }

  @Override
  public void onDataReceived(byte[] data, int length) {
    parser.onDataReceived(data, length);
  }

  public void subscribeHandler(String command, ServerCommandHanlder hanlder) {
    parser.subscribeHandler(command, hanlder);
    // Handlers get the shared sender so they can reply to the server.
    hanlder.setCommandSender(commandSender);
  }

  /**
   * Handles the server's disconnect command: "interval" is in seconds, so 30 means a stop now and
   * connect() after 30 000 ms. A missing field throws before anything is disconnected.
   */
  class ServerDisconnectHanlder extends ServerCommandHanlder {
    public static final String COMMAND_NAME = "disconnect";

    Timer timer;

    @Override
    protected void onServerCommand(JSONObject object) {
      try {
        long interval = object.getLong("interval") * 1000;

        // disconnect() stops the reconnect handler, so only this timer brings the connection back.
        disconnect();

        // Each command creates a new Timer; only the latest is kept for onConnected to cancel.
        timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // The outer connect() restarts the ping and reconnect handlers before opening the
            // socket.
            connect();
          }
        }, interval);

      } catch (JSONException e) {
        logger.error("JSONException");
      }
    }

    @Override
    protected void onConnected() {
      if (timer != null) {
        timer.cancel();
      }
    }

    @Override
    protected void onDisconnected() {
    }
  }
}
