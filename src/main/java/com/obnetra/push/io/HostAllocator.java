package com.obnetra.push.io;

import com.obnetra.android.utilities.Hosts;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Gives the push server's address: the push host of {@link Hosts} (the server address setting
 * stands in for it when set) on port 11610. When the host name has several addresses, one is used
 * until {@link #switchServer()} moves on to the next.
 */
public class HostAllocator {
  public static final int PORT = 11610;

  private int server = 0;

  public InetSocketAddress allocate() throws HostAllocationException {
    String host = Hosts.notification()[0];
    try {
      InetAddress[] addresses = InetAddress.getAllByName(host);
      return new InetSocketAddress(addresses[server % addresses.length], PORT);
    } catch (UnknownHostException e) {
      throw new HostAllocationException(host, e);
    }
  }

  public void switchServer() {
    server++;
  }
}
