/*
 * Produces the JSON text commands sent to a push server, filling in device and session details
 * from the IPushNotificationConfig given to the constructor. The connect and presence-subscribe
 * commands are assembled with JSONObject, so on a JSONException the error is logged and the keys
 * added so far are still returned. The unsubscribe and ping commands are fixed strings, and the
 * remaining two are built by string concatenation.
 */
package com.obnetra.proto;

import com.obnetra.push.IPushNotificationConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the JSON command strings.
 */
class CommandBuilder {
  private static final Logger log = LoggerFactory.getLogger("QikEngineService");

  private static final String COMMAND_CONNECT = "connect";
  private static final String CONNECT_FLAGS_KEY = "flags";
  private static final String CONNECT_DEVICE_MODEL_KEY = "device_model";
  private static final String CONNECT_VERSION_KEY = "version";
  private static final String CONNECT_PLATFORM_ID_KEY = "platform_id";
  private static final String CONNECT_MCC_KEY = "mcc";
  private static final String CONNECT_MNC_KEY = "mnc";
  private static final String CONNECT_LOGGING_KEY = "logging";

  private IPushNotificationConfig config;

  public CommandBuilder(IPushNotificationConfig config) {
    this.config = config;
  }

  /**
   * Creates the connect command
   *
   * @return String
   */
  public String createConnectCommand() {
    // Connect carries the device id, capability flags, version, model and platform, adds logging
    // only in debug mode, and adds network codes only on a mobile network.
    JSONObject foo = new JSONObject();
    try {
      foo.put("command", COMMAND_CONNECT);
      foo.put("device_id", config.getDeviceId());
      if (config.isDebug()) {
        foo.put(CONNECT_LOGGING_KEY, true);
      }

      JSONArray flags = new JSONArray();
      // The index advances with each flag so the array has no gaps: three flags, or four when the
      // application is not M2M.
      int i = 0;
      flags.put(i++, "notification-response");
      flags.put(i++, "resend-notifications");
      flags.put(i++, "sharing-notifications");
      if (!config.isM2MApplication()) {
        flags.put(i++, "disable-m2m-notifications");
      }
      foo.put(CONNECT_FLAGS_KEY, flags);

      foo.put(CONNECT_VERSION_KEY, config.getVersion());
      foo.put(CONNECT_DEVICE_MODEL_KEY, config.getDeviceModel());
      foo.put(CONNECT_PLATFORM_ID_KEY, config.getPlatform());

      if (config.isOnMobileNetwork()) {
        int mcc = config.getMCC();
        int mnc = config.getMNC();

        // The two codes are sent together, and only when both are non-zero; for example, mcc 310
        // with mnc 0 sends neither.
        if (0 != mnc & 0 != mcc) {
          foo.put(CONNECT_MCC_KEY, mcc);
          foo.put(CONNECT_MNC_KEY, mnc);
        }
      }
    } catch (JSONException e) {
      log.error("Can't format connect command", e);
    }

    return foo.toString();
  }

  public String createSubscribePresence() {
    JSONObject foo = new JSONObject();
    try {
      foo.put("command", "presence_subscribe");
      foo.put("interval", config.getPresenceUpdateInterval());
    } catch (JSONException e) {
      log.error("Can't format subscribe presence command", e);
    }
    return foo.toString();
  }

  public String createUnsubscribePresenceCommand() {
    final String PRESENCE_UNSUBSCRIBE = "{\"command\":\"presence_unsubscribe\"}";
    return PRESENCE_UNSUBSCRIBE;
  }

  public String createPingCommand() {
    final String PING_COMMAND = "{\"command\":\"ping\"}";
    return PING_COMMAND;
  }

  public String createConfirmCallDeliveredCommand(String convClientId, String token) {
    // String.valueOf turns a null argument into the text null, which quote then wraps and escapes
    // like any other value, so the result stays well-formed JSON.
    String callDelivered = "{\"command\":\"notification_response\", \"conv_client_id\":" + JSONObject.quote(String.valueOf(convClientId)) + "," + "\"token\":" + JSONObject.quote(String.valueOf(token)) + "}";
    return callDelivered;
  }

  public String createSetPingParamsCommand() {
    // The interval values are inserted as they print, without quotes, unlike the quoted string
    // fields built elsewhere.
    String setPingParams = "{\"command\" : \"set_ping_params\", " + "\"min_interval\" : " + config.getMinPingInterval() + ", \"max_interval\" : " + config.getMaxPingInterval() + " }";
    return setPingParams;
  }

}
