package com.obnetra.push;

/**
 * What the push client tells the server about this device and how often it wants to be pinged.
 * Intervals are in seconds; a ping interval of 0 leaves the server's default in place.
 */
public interface IPushNotificationConfig {
  String getDeviceId();

  String getDeviceModel();

  int getMaxPingInterval();

  int getMinPingInterval();

  String getPlatform();

  String getVersion();

  boolean isDebug();

  boolean isM2MApplication();

  boolean isStage();

  int getPresenceUpdateInterval();

  int getMCC();

  int getMNC();

  boolean isOnMobileNetwork();
}
