package com.obnetra.push.io;

/**
 * Writes protocol text to the connection.
 */
public interface DataSender {
  void sendData(byte[] data);

  void sendData(String data);
}
