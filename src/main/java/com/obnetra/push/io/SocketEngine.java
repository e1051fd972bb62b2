package com.obnetra.push.io;

import com.obnetra.push.ConnectionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP connection to the push server at a time. connect() opens it on a thread of its own, which
 * then reads until the connection ends and hands everything read to the listener. A connection
 * that ends by itself is reported as offline and then as a disconnect (end of stream) or an error;
 * one closed by disconnect() is reported as offline only.
 */
public class SocketEngine implements DataSender {
  private static final Logger logger = LoggerFactory.getLogger("QikEngineService");

  private static final int CONNECT_TIMEOUT = 20000;

  public enum SocketState { connected, offline }

  private final SocketListener listener;
  private final HostAllocator hostAllocator;
  private final ConnectionInfo connectionInfo;

  /**
   * The current connection; null after disconnect().
   */
  private Socket socket;

  public SocketEngine(SocketListener listener, HostAllocator hostAllocator, ConnectionInfo connectionInfo) {
    this.listener = listener;
    this.hostAllocator = hostAllocator;
    this.connectionInfo = connectionInfo;
  }

  public synchronized void connect() {
    close(socket);
    final Socket s = new Socket();
    socket = s;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        read(s);
      }
    }, "push-socket");
    thread.setDaemon(true);
    thread.start();
  }

  public void disconnect() {
    Socket s;
    synchronized (this) {
      s = socket;
      socket = null;
    }
    close(s);
  }

  private void read(Socket s) {
    boolean connected = false;
    Exception error = null;
    try {
      if (connectionInfo.getPreviousConnectionStatus() == ConnectionInfo.ConnectionStatus.SWITCH_SERVER) {
        hostAllocator.switchServer();
        connectionInfo.onServerSwitch();
      }
      s.connect(hostAllocator.allocate(), CONNECT_TIMEOUT);
      logger.info("connected to " + s.getRemoteSocketAddress());
      connectionInfo.onConnectionSuccess();
      connected = true;
      listener.onStateChanged(SocketState.connected);

      InputStream in = s.getInputStream();
      byte[] buffer = new byte[4096];
      int size;
      while ((size = in.read(buffer)) >= 0) {
        listener.onDataReceived(buffer, size);
      }
    } catch (IOException e) {
      error = e;
    } catch (HostAllocationException e) {
      error = e;
    }

    boolean current;
    boolean replaced;
    synchronized (this) {
      current = s == socket;
      replaced = !current && socket != null;
      if (current) {
        socket = null;
      }
    }
    close(s);
    logger.info("connection ended" + (error != null ? ": " + error : ""));
    if (connected && !replaced) {
      listener.onStateChanged(SocketState.offline);
    }
    if (current) {
      if (error == null) {
        listener.onDisconnect();
      } else {
        listener.onError(error);
      }
    }
  }

  @Override
  public void sendData(byte[] data) {
    Socket s;
    synchronized (this) {
      s = socket;
    }
    if (s == null || !s.isConnected()) {
      logger.warn("not connected, dropped: " + new String(data));
      return;
    }
    try {
      synchronized (s) {
        s.getOutputStream().write(data);
      }
    } catch (IOException e) {
      // The read loop sees the broken connection and reports it.
      logger.warn("send failed", e);
    }
  }

  @Override
  public void sendData(String data) {
    sendData(data.getBytes());
  }

  private static void close(Socket s) {
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        logger.trace("close", e);
      }
    }
  }
}
