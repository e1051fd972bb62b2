/*
 * Turns each signalling action into a Packet and returns it unsent, for the caller to write to the
 * server stream. Every request method takes a fresh refId through request, adds its elements in a
 * fixed order and returns the packet. Helpers build the shared shapes. activation puts the method
 * map first and then the other generic parameters. addMap turns key/value pairs into map elements
 * and drops pairs whose value is null. withStream appends the stream uuid, and attributes builds a
 * stream attributes request. Log packets use protocol 6 but draw their refIds from the same
 * counter.
 */
package com.obnetra.android.nwsignalling;

import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;

import static com.obnetra.android.nwsignalling.SignallingProtocol.*;

/**
 * Builds the mobile-signalling requests (application protocol 5) and log packets (6) sent to the
 * edge server. Each request gets its own refId, which the server's reply carries back.
 */
public class SignallingClient {
    /**
     * Application protocol numbers, written as the first u16 of each packet header.
     */
    public static final int PROTOCOL_MOBILE_SIGNALLING = 5;
    public static final int PROTOCOL_MOBILE_LOGGING = 6;

    /**
     * Capabilities this client handles, sent with the session start.
     */
    private static final int CLIENT_CAPS = CAPABILITY_PING | CAPABILITY_ASSET_COMPLETION_STATUS
            | CAPABILITY_SERVER_TIME | CAPABILITY_CHAT_MSG;

    /**
     * Starts above any local stream id, which delivery report requests use as their refId.
     */
    private int nextRefId = 0x10000;

    /**
     * Synchronized so that callers on different threads never get the same refId. The
     * post-increment returns the current value and then advances: the first call gives 65536 and
     * the next 65537.
     */
    private synchronized int newRefId() {
        return nextRefId++;
    }

    /**
     * Every signalling request shares protocol 5 and a refId that no earlier packet from this
     * client took.
     */
    private Packet request(int opcode) {
        return new Packet(PROTOCOL_MOBILE_SIGNALLING, opcode, newRefId());
    }

    /**
     * A request of OPCODE_ACTIVATE: generic parameters, the first of them the method.
     */
    private Packet activation(String method, String... keysAndValues) {
        // The method map always comes first, so the server sees the method before any of its
        // parameters; all these maps share the name ELEMENT_GENERIC_PARAM.
        Packet packet = request(OPCODE_ACTIVATE);
        packet.addElement(new MapElement(ELEMENT_GENERIC_PARAM, ACTIVATION_ATTRIBUTE_METHOD, method));
        addMap(packet, ELEMENT_GENERIC_PARAM, keysAndValues);
        return packet;
    }

    /**
     * Adds one map element per key with a non-null value.
     */
    private static void addMap(Packet packet, int name, String... keysAndValues) {
        // Steps over the array two entries at a time, and a trailing key without a value is
        // ignored. For example, ("a","1","b",null,"c") adds only a=1: b is skipped for its null
        // value, and the loop ends at c because i+1 equals the length.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                packet.addElement(new MapElement(name, keysAndValues[i], keysAndValues[i + 1]));
            }
        }
    }

    public Packet createSessionStartRequest(String deviceId, String clientVersion, int platform,
                                            String model, int[] validShortIds) {
        // Elements go in a fixed order: device id, version, platform, model, caps, then the short
        // ids.
        Packet packet = request(OPCODE_SESSION_START);
        packet.addElement(new StringElement(ELEMENT_DEVICE_ID, deviceId));
        packet.addElement(new StringElement(ELEMENT_CLIENT_SW_VERSION, clientVersion));
        packet.addElement(new IntegerElement(ELEMENT_CLIENT_PLATFORM, platform));
        packet.addElement(new StringElement(ELEMENT_DEVICE_MODEL, model));
        packet.addElement(new IntegerElement(ELEMENT_CLIENT_CAPS, CLIENT_CAPS));
        // A null or empty array adds nothing. Otherwise each id becomes its own ShortElement under
        // the same name, masked to 16 bits.
        if (validShortIds != null) {
            for (int shortId : validShortIds) {
                packet.addElement(new ShortElement(ELEMENT_DONT_INVALIDATE_SHORT_IDS, shortId));
            }
        }
        return packet;
    }

    /**
     * Carries no elements, so the body length is 0 and the packet is only the 12-byte header.
     */
    public Packet createSessionEndRequest() {
        return request(OPCODE_SESSION_END);
    }

    /**
     * A bare header like the session end: only the opcode and a new refId.
     */
    public Packet createPingRequest() {
        return request(OPCODE_PING);
    }

    public Packet createStreamStartRequest(UuidElement streamUuid, int streamClientId, int audioCodec,
                                           int videoCodec, int width, int height, String privacy,
                                           String title, boolean live, int startTimeUTC,
                                           byte[] videoAux, byte[] audioAux, Integer audioChannels,
                                           Integer audioSampleRate, int angle) {
        // The caller's uuid element is added as it stands, name included. The overload below names
        // the stream by its short asset id instead; everything after that first element is the
        // same.
        Packet packet = request(OPCODE_STREAM_START);
        packet.addElement(streamUuid);
        addStreamStart(packet, streamClientId, audioCodec, videoCodec, width, height, privacy, title,
                live, startTimeUTC, videoAux, audioAux, audioChannels, audioSampleRate, angle);
        return packet;
    }

    public Packet createStreamStartRequest(int shortId, int streamClientId, int audioCodec,
                                           int videoCodec, int width, int height, String privacy,
                                           String title, boolean live, int startTimeUTC,
                                           byte[] videoAux, byte[] audioAux, Integer audioChannels,
                                           Integer audioSampleRate, int angle) {
        Packet packet = request(OPCODE_STREAM_START);
        packet.addElement(new ShortElement(ELEMENT_SHORT_ASSET_ID, shortId));
        addStreamStart(packet, streamClientId, audioCodec, videoCodec, width, height, privacy, title,
                live, startTimeUTC, videoAux, audioAux, audioChannels, audioSampleRate, angle);
        return packet;
    }

    private static void addStreamStart(Packet packet, int streamClientId, int audioCodec,
                                       int videoCodec, int width, int height, String privacy,
                                       String title, boolean live, int startTimeUTC,
                                       byte[] videoAux, byte[] audioAux, Integer audioChannels,
                                       Integer audioSampleRate, int angle) {
        // The fixed elements come first and always in this order: stream id, codecs, width,
        // height, rotation, time.
        packet.addElement(new ShortElement(ELEMENT_STREAM_ID, streamClientId));
        packet.addElement(new IntegerElement(ELEMENT_AUDIO_CODEC, audioCodec));
        packet.addElement(new IntegerElement(ELEMENT_VIDEO_CODEC, videoCodec));
        packet.addElement(new ShortElement(ELEMENT_VIDEO_HSIZE, width));
        packet.addElement(new ShortElement(ELEMENT_VIDEO_VSIZE, height));
        packet.addElement(new ShortElement(ELEMENT_VIDEO_ROTATION_ANGLE, angle));
        packet.addElement(new IntegerElement(ELEMENT_TIME, startTimeUTC));
        // Only a non-live stream gets this flag, with value 1; a live stream sends no such
        // element.
        if (!live) {
            packet.addElement(new ShortElement(ELEMENT_NOT_LIVE_STREAM, 1));
        }
        if (videoAux != null) {
            packet.addElement(new BlobElement(ELEMENT_VIDEO_AUX_DATA, videoAux));
        }
        if (audioAux != null) {
            packet.addElement(new BlobElement(ELEMENT_AUDIO_AUX_DATA, audioAux));
        }
        // The null checks also keep an absent Integer from being unboxed, which would throw a
        // NullPointerException.
        if (audioChannels != null) {
            packet.addElement(new IntegerElement(ELEMENT_AUDIO_CHANNELS, audioChannels));
        }
        if (audioSampleRate != null) {
            packet.addElement(new IntegerElement(ELEMENT_AUDIO_SAMPLE_RATE, audioSampleRate));
        }
        // Privacy and title each become a map element only when they are non-null.
        addMap(packet, ELEMENT_STREAM_ATTRIBUTE, STREAM_ATTRIBUTE_PRIVACY, privacy,
                STREAM_ATTRIBUTE_TITLE, title);
    }

    public Packet createStreamEndRequest(int streamClientId, String privacy, String title) {
        Packet packet = request(OPCODE_STREAM_END);
        // Names the stream by its client id only; privacy and title are optional, as at stream
        // start.
        packet.addElement(new ShortElement(ELEMENT_STREAM_ID, streamClientId));
        addMap(packet, ELEMENT_STREAM_ATTRIBUTE, STREAM_ATTRIBUTE_PRIVACY, privacy,
                STREAM_ATTRIBUTE_TITLE, title);
        return packet;
    }

    public Packet createFileStartRequest(int streamClientId, int shortId, UuidElement streamUuid,
                                         String contentType, String fileName, UuidElement editUuid) {
        Packet packet = request(OPCODE_FILE_START);
        packet.addElement(new ShortElement(ELEMENT_STREAM_ID, streamClientId));
        packet.addElement(new ShortElement(ELEMENT_SHORT_ASSET_ID, shortId));
        // The stream uuid is optional here, while the short asset id is always sent.
        if (streamUuid != null) {
            packet.addElement(streamUuid);
        }
        packet.addElement(new StringElement(ELEMENT_CONTENT_TYPE, contentType));
        packet.addElement(new StringElement(ELEMENT_FILE_NAME, fileName));
        if (editUuid != null) {
            // Re-wraps the value so that the element carries the name ELEMENT_EDIT_UUID, whatever
            // name the caller's element had.
            packet.addElement(new UuidElement(ELEMENT_EDIT_UUID, editUuid.getValue()));
        }
        return packet;
    }

    public Packet createFileStopRequest(int streamClientId) {
        Packet packet = request(OPCODE_FILE_STOP);
        packet.addElement(new ShortElement(ELEMENT_STREAM_ID, streamClientId));
        return packet;
    }

    /**
     * @param have what the client still holds of the stream (refIds, or the file's byte range)
     */
    public Packet createCloseAssetConditionallyRequest(UuidElement streamUuid, ParsedRLE have) {
        Packet packet = request(OPCODE_CLOSE_ASSET_CONDITIONALLY);
        packet.addElement(streamUuid);
        // The report is the bytes of have, so have must not be null.
        packet.addElement(new BlobElement(ELEMENT_STREAM_DELIVERY_REPORT, have.toBytes()));
        return packet;
    }

    public Packet createCloseAssetConditionallyRequest(int shortId, ParsedRLE have) {
        Packet packet = request(OPCODE_CLOSE_ASSET_CONDITIONALLY);
        // Same request as the overload above, but it names the asset by its short id instead of
        // its uuid.
        packet.addElement(new ShortElement(ELEMENT_SHORT_ASSET_ID, shortId));
        packet.addElement(new BlobElement(ELEMENT_STREAM_DELIVERY_REPORT, have.toBytes()));
        return packet;
    }

    public Packet createGenericRequest(String key, String value) {
        Packet packet = request(OPCODE_GENERIC_MESSAGE);
        // This MapElement constructor wraps both key and value as StringElements named 0.
        packet.addElement(new MapElement(ELEMENT_GENERIC_PARAM, key, value));
        return packet;
    }

    public Packet createAutoshareRequest(String network, boolean enable) {
        // enable goes as the text "true" or "false". A null network is dropped, which leaves only
        // the method and enable.
        return activation(ACTIVATION_ATTRIBUTE_METHOD_AUTO, NETWORK_ATTRIBUTE, network,
                "enable", Boolean.toString(enable));
    }

    public Packet createNetworkAccountRequest(String network, String login, String password) {
        // A null login or password is left out, and the other pairs are still sent.
        return activation(ACTIVATION_ATTRIBUTE_METHOD_NETWORK, NETWORK_ATTRIBUTE, network,
                ACTIVATION_ATTRIBUTE_LOGIN, login, ACTIVATION_ATTRIBUTE_PASSWORD, password);
    }

    /**
     * Registers this phone for the user: an existing account or, if existingUser is false, a new
     * one.
     */
    public Packet createODRRequest(String imei, String phoneNumber, String email, String login,
                                   String password, boolean existingUser) {
        // existingUser picks the method. Any of the five fields that is null is left out of the
        // request.
        return activation(existingUser ? ACTIVATION_ATTRIBUTE_METHOD_EXISTING_USER
                        : ACTIVATION_ATTRIBUTE_METHOD_NEW_USER,
                "imei", imei, ACTIVATION_ATTRIBUTE_PHONE_NUMBER, phoneNumber,
                ACTIVATION_ATTRIBUTE_EMAIL, email, ACTIVATION_ATTRIBUTE_LOGIN, login,
                ACTIVATION_ATTRIBUTE_PASSWORD, password);
    }

    public Packet createUploadPerfomanceDataRequest(String json) {
        Packet packet = request(OPCODE_DEVICE_REPORT);
        // The JSON goes as one string element, unparsed.
        packet.addElement(new StringElement(ELEMENT_JSON_PARAMS, json));
        return packet;
    }

    public Packet createShareRequest(UuidElement streamUuid, String network, String optMessage) {
        // The uuid is appended after all activation parameters, as in the other share, delete and
        // privacy requests: method, network, message, then uuid.
        return withStream(activation(ACTIVATION_ATTRIBUTE_METHOD_SHARE, NETWORK_ATTRIBUTE, network,
                ACTIVATION_ATTRIBUTE_METHOD_OPT_MESSAGE, optMessage), streamUuid);
    }

    public Packet createShareByEmailRequest(UuidElement streamUuid, String username, String recipients) {
        return withStream(activation(ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_EMAIL,
                ACTIVATION_ATTRIBUTE_LOGIN, username, "recipients", recipients), streamUuid);
    }

    public Packet createShareBySMSRequest(UuidElement streamUuid, String username, String recipients,
                                          String mcc) {
        return withStream(activation(ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_SMS,
                ACTIVATION_ATTRIBUTE_LOGIN, username, "recipients", recipients, "mcc", mcc),
                streamUuid);
    }

    public Packet createDeleteRequest(UuidElement streamUuid) {
        // Holds just the method map and the stream uuid.
        return withStream(activation(ACTIVATION_ATTRIBUTE_METHOD_DELETE), streamUuid);
    }

    public Packet createSetPrivacyRequest(UuidElement streamUuid, String privacy) {
        return withStream(activation(ACTIVATION_ATTRIBUTE_METHOD_SET_PRIVACY,
                STREAM_ATTRIBUTE_PRIVACY, privacy), streamUuid);
    }

    public Packet createSetPropertyRequest(UuidElement streamUuid, String name, String value) {
        // Any name becomes a stream attribute. A null value leaves only the uuid in the packet.
        return attributes(streamUuid, name, value);
    }

    public Packet createLocationRequest(String sessionId, UuidElement streamUuid, String latitude,
                                        String longitude, String precision, String timestampUTC) {
        // All five values travel as text. Those that are null are dropped, but the uuid is always
        // sent.
        return attributes(streamUuid, "session_id", sessionId, "latitude", latitude,
                "longitude", longitude, "precision", precision, "time", timestampUTC);
    }

    public Packet createNetworkInfoRequest(UuidElement streamUuid, String cellData, String precision) {
        return attributes(streamUuid, "cell_id", cellData, "precision", precision);
    }

    public Packet createSetLocationRequest(String precision) {
        // Sent as an activation with one extra parameter and no stream.
        return activation(ACTIVATION_ATTRIBUTE_METHOD_SET_LOCATION_PRECISION, "location_setting",
                precision);
    }

    public Packet createLogPacket(String line) {
        // Takes from the same counter as requests, so a log line between two requests makes them,
        // for example, 65536 and 65538.
        Packet packet = new Packet(PROTOCOL_MOBILE_LOGGING, OPCODE_LOG_STRING, newRefId());
        packet.addElement(new StringElement(ELEMENT_LOG_STRING, line));
        return packet;
    }

    /**
     * A request of OPCODE_STREAM_ATTRIBUTES: the stream and its attributes.
     */
    private Packet attributes(UuidElement streamUuid, String... keysAndValues) {
        // Unlike the activation requests, the uuid comes first here, before the attribute maps.
        Packet packet = withStream(request(OPCODE_STREAM_ATTRIBUTES), streamUuid);
        addMap(packet, ELEMENT_STREAM_ATTRIBUTE, keysAndValues);
        return packet;
    }

    private static Packet withStream(Packet packet, UuidElement streamUuid) {
        // Returns the same packet so that calls can be chained.
        packet.addElement(streamUuid);
        return packet;
    }
}
