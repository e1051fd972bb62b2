package com.obnetra.push.io;

/**
 * No address could be found for the push server.
 */
public class HostAllocationException extends Exception {
  private static final long serialVersionUID = 4390137561288716512L;

  public HostAllocationException(String message, Throwable cause) {
    super(message, cause);
  }
}
