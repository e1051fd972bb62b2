package com.obnetra.push.io;

/**
 * Events of a {@link SocketEngine} connection, called on its own thread.
 */
public interface SocketListener {
  void onStateChanged(SocketEngine.SocketState state);

  /**
   * The connection could not be made or broke; it is closed.
   */
  void onError(Exception e);

  /**
   * The server closed the connection.
   */
  void onDisconnect();

  void onDataReceived(byte[] data, int length);
}
