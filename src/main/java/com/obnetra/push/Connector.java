/*
 * Connection control plus network and user-activity events that can trigger reconnects.
 */
package com.obnetra.push;

public interface Connector {
  public void connect();
  public void disconnect();

  public void onNetworkApearedEvent();
  public void onNoNetworkEvent();
  public void onUserActivity();
}
