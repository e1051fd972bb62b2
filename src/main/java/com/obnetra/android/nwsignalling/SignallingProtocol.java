/*
 * Holds the numeric ids and string keys the client uses when signalling to the server. Opcodes
 * name each message, element ids name the fields inside a message, capability flags are bits, and
 * strings serve as keys and method names for activation and stream-attribute requests. Element ids
 * are scoped to the opcode that carries them, so the same number recurs in unrelated groups; for
 * example, 0 is the log string, the log blob and the device id. Every member is a compile-time
 * constant and nothing holds state.
 */
package com.obnetra.android.nwsignalling;

/**
 * This class defines all the constants that are used for signaling to the server
 */
public class SignallingProtocol {

    /*******************************
     * Element ids for ELEMENT_LOG_STRING
     ******************************/
    public static final int ELEMENT_LOG_STRING = 0x00;                    // 0

    /*******************************
     * Element ids for ELEMENT_LOG_STRING_BLOB
     ******************************/
    public static final int ELEMENT_LOG_STRING_BLOB = 0x00;                    // 0

    /*******************************
     * Element Ids for OPCODE_SESSION_START
     ******************************/
    public static final int ELEMENT_DEVICE_ID = 0x00;                // 0
    /**
     * Session-start element ids run consecutively from ELEMENT_DEVICE_ID at 0x00 to
     * ELEMENT_DEVICE_MODEL at 0x0E (14), so each id within that opcode is distinct.
     */
    public static final int ELEMENT_USER_PHONE = 0x01;                // 1
    public static final int ELEMENT_USER_CODE = 0x02;                // 2
    public static final int ELEMENT_CLIENT_SW_VERSION = 0x03;       // 3
    public static final int ELEMENT_CLIENT_PLATFORM = 0x04;     // 4
    public static final int ELEMENT_DOWNLOAD_URL = 0x05;            // 5
    public static final int ELEMENT_GENERIC_PARAM = 0x06;           // 6
    public static final int ELEMENT_SESSION_UUID = 0x07;        //7
    public static final int ELEMENT_CLIENT_APP_CYCLE = 0x08;   //8
    public static final int ELEMENT_CLIENT_CAPS = 0x09;         // 9
    public static final int ELEMENT_SERVER_CAPS = 0x0A;             // 10
    public static final int ELEMENT_DEVICE_UNIQUE_STRING = 0x0B;   // 11
    public static final int ELEMENT_USER_NAME = 0x0C;               // 12
    public static final int ELEMENT_DONT_INVALIDATE_SHORT_IDS = 0x0D; // 13
    public static final int ELEMENT_DEVICE_MODEL = 0x0E;               // 14

    /**
     * Audio element ids sit in the 0x30 range: codec 0x30, clock numerator 0x33, clock denominator
     * 0x34, aux data 0x35, channels 0x36 and sample rate 0x37; no constant here takes 0x31 or
     * 0x32.
     */
    public static final int ELEMENT_AUDIO_AUX_DATA = 0x35;    // 53
    public static final int ELEMENT_AUDIO_CHANNELS = 0x36;   // 54
    public static final int ELEMENT_AUDIO_SAMPLE_RATE = 0x37;   // 55

    public static final int ELEMENT_AUDIO_CLOCK_NUM = 0x33;    // 51
    /**
     * The three ELEMENT_AUDIO_CODEC_ constants hold values carried inside the ELEMENT_AUDIO_CODEC
     * element rather than element ids, which is why they restart at 0 and overlap ids such as
     * ELEMENT_DEVICE_ID.
     */
    public static final int ELEMENT_AUDIO_CODEC_AMR_NB = 0x00;
    public static final int ELEMENT_AUDIO_CODEC_AMR_WB = 0x01;
    public static final int ELEMENT_AUDIO_CODEC_AAC = 0x02;
    public static final int ELEMENT_AUDIO_CLOCK_DENUM = 0x34;
    public static final int ELEMENT_AUDIO_CODEC = 0x30;  // 48

    /**
     * Video element ids sit in the 0x20 range: codec 0x20, horizontal size 0x21 (33), vertical
     * size 0x22 (34), clock numerator 0x23 and denominator 0x24, aux data 0x25 and rotation angle
     * 0x28 (40).
     */
    public static final int ELEMENT_VIDEO_AUX_DATA = 0x25;    // 37
    public static final int ELEMENT_VIDEO_CLOCK_NUM = 0x23;    // 35
    public static final int ELEMENT_VIDEO_CLOCK_DENUM = 0x24;    // 36
    /**
     * Like the audio codecs, these are values of the ELEMENT_VIDEO_CODEC element; MPEG4, H263 and
     * H264 take 0, 1 and 2, while 3GPP is 0x1000 (4096), well apart from them.
     */
    public static final int ELEMENT_VIDEO_CODEC_MPEG4 = 0x0000;
    public static final int ELEMENT_VIDEO_CODEC_H263 = 0x0001;
    public static final int ELEMENT_VIDEO_CODEC_H264 = 0x0002;
    public static final int ELEMENT_VIDEO_CODEC_3GPP = 0x1000;
    public static final int ELEMENT_VIDEO_CODEC = 0x20;   // 32

    public static final int ELEMENT_VIDEO_HSIZE = 0x21; // 33
    public static final int ELEMENT_VIDEO_VSIZE = 0x22;
    public static final int ELEMENT_VIDEO_ROTATION_ANGLE = 0x28;

    /*******************************
     * Element Ids for OPCODE_STREAM_ATTRIBUTES
     ******************************/
    public static final int ELEMENT_STREAM_ID = 0x10;                // 16
    /**
     * Stream-attribute ids occupy 0x10 to 0x1c plus ELEMENT_EDIT_UUID at 0x50 (80). This keeps
     * them distinct from the session-start ids 0x00 to 0x0E and from the audio and video ids.
     */
    public static final int ELEMENT_STREAM_UUID = 0x11;               // 17
    public static final int ELEMENT_TIME = 0x12;                      // 18
    public static final int ELEMENT_TRANSMITTER_TZ = 0x13;            // 19
    public static final int ELEMENT_STREAM_ATTRIBUTE = 0x14;          // 20
    public static final int ELEMENT_CONTENT_TYPE = 0x1a;
    public static final int ELEMENT_FILE_NAME = 0x1c;                // 28
    /**
     * Declaration order does not follow value order here: ELEMENT_SHORT_ASSET_ID (0x1b, 27) falls
     * between ELEMENT_CONTENT_TYPE (0x1a, 26) and ELEMENT_FILE_NAME (0x1c), so compare values, not
     * positions, when checking for clashes.
     */
    public static final int ELEMENT_SHORT_ASSET_ID = 0x1b;                // 27
    public static final int ELEMENT_EDIT_UUID = 0x50;

    /**
     * 0x18 (24) and 0x19 (25) share the 0x10 to 0x1F block with the stream-attribute ids above,
     * and ELEMENT_NOT_LIVE_STREAM below takes 0x15 (21).
     */
    public static final int ELEMENT_STREAM_DELIVERY_REPORT = 0x18;    // 24
    public static final int ELEMENT_STREAM_PAUSE = 0x19;    // 25

    /**
     * Unlike the integer ids, these are text keys and values: KEY_RESPONSE, KEY_MESSAGE and
     * KEY_CODE name fields, and VALUE_OK and VALUE_ERROR are the two response values defined here.
     * VALUE_OK equals the "ok" status that VodApiCreateResponse checks.
     */
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CODE = "code";
    public static final String VALUE_OK = "ok";
    public static final String VALUE_ERROR = "error";
    public static final String NETWORK_ATTRIBUTE = "network";
    public static final String TWITTER_ATTRIBUTE = "twitter";

    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String TITLE_ATTRIBUTE = "title";
    public static final String TAG_ATTRIBUTE = "tag";
    public static final String ACTIVATION_ATTRIBUTE_EMAIL = "user_email";
    public static final String ACTIVATION_ATTRIBUTE_PASSWORD = "password";
    public static final String ACTIVATION_ATTRIBUTE_LOGIN = "login";
    public static final String ACTIVATION_ATTRIBUTE_PHONE_NUMBER = "phone_number";
    public static final String ACTIVATION_ATTRIBUTE_VALID_PHONE_NUMBER = "valid_phone_number";
    /**
     * ACTIVATION_ATTRIBUTE_METHOD is the "method" key, and the constants sharing its name as a
     * prefix are plain strings. ACTIVATION_ATTRIBUTE_METHOD_NETWORK holds the same "network" text
     * as NETWORK_ATTRIBUTE.
     */
    public static final String ACTIVATION_ATTRIBUTE_METHOD = "method";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_NEW_USER = "register_new_user";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_EXISTING_USER = "register_existing_user";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_AUTO = "auto";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_DELETE = "delete";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_NETWORK = "network";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE = "share";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SET_PRIVACY = "set_privacy";

    public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_LOCATION_PRECISION = "get_default_user_location_setting";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SET_LOCATION_PRECISION = "set_default_user_location_setting";

    public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_USER_INFO = "get_user_info";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_ALL_NETWORKS = "get_all_networks";

    /**
     * Privacy has the two values "all" and "self" defined here. STREAM_ATTRIBUTE_TITLE holds the
     * same "title" text as TITLE_ATTRIBUTE, so either constant yields an identical key.
     */
    public static final String STREAM_ATTRIBUTE_PRIVACY = "privacy";
    public static final String STREAM_ATTRIBUTE_PRIVACY_ALL = "all";
    public static final String STREAM_ATTRIBUTE_PRIVACY_SELF = "self";
    public static final String STREAM_ATTRIBUTE_TITLE = "title";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_EMAIL = "send_share_link_by_email";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_SMS = "send_share_link_by_sms";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_OPT_MESSAGE = "optMessage";
    public static final String KEY_USER_PROFILE_URL = "user_profile_url";
    /**
     * These element ids occupy 0x90 to 0x93 (144 to 147), above every other element id in this
     * class.
     */
    public static final int ELEMENT_BI_GSM_MCC = 0x90;                   // 144
    public static final int ELEMENT_BI_GSM_MNC = 0x91;                   // 145
    public static final int ELEMENT_BI_DATALINK_TYPE_STR = 0x92;         // 146
    public static final int ELEMENT_BI_DEVICE_OS_VERSION = 0x93;         // 147
    /**
     * File opcodes take 0x0c to 0x0e (12 to 14), the values just after
     * OPCODE_DELIVERY_REPORT_REQUEST at 0x0b.
     */
    public static final int OPCODE_FILE_START = 0x0c;                    //12
    public static final int OPCODE_FILE_STOP = 0x0d;                     // 13
    public static final int OPCODE_ADD_ASSET_TO_EDIT = 0x0e;                     // 14
    /**
     * ELEMENT_JSON_PARAMS is 1, the same number as ELEMENT_USER_PHONE, so it has meaning only
     * inside the opcode that carries it.
     */
    public static final int ELEMENT_JSON_PARAMS = 0x1;
    public static final int ELEMENT_NOT_LIVE_STREAM = 0x15;
    /*activation*/
    public static final int OPCODE_ACTIVATE = 0x07;
    /* report Opcodes */
    public static final int OPCODE_RES_OK = 0x8000;                // 32768
    /**
     * Every OPCODE_RES_ value has bit 0x8000 set, while every request opcode here stays at or
     * below 0x12. A test of code & 0x8000 therefore separates responses from requests; the low
     * bits run from 0 to 0x0d, and no constant takes 0x0a or 0x0b.
     */
    public static final int OPCODE_RES_AUTH_FAILED = 0x8001;                // 32769
    public static final int OPCODE_RES_UPDATE_REQUIRED = 0x8002;                // 32770L
    public static final int OPCODE_RES_INVALID_PROTOCOL = 0x8004;  //32772
    public static final int OPCODE_RES_ACTIVATION_FAILED = 0x8009;   //32777
    /**
     * Although listed among the response codes, OPCODE_SESSION_START is a request opcode without
     * the 0x8000 bit.
     */
    public static final int OPCODE_SESSION_START = 0x00;                // 0
    public static final int OPCODE_RES_STREAM_DOES_NOT_EXIST = 0x8003;                // 32771L
    public static final int OPCODE_RES_INVALID_OPCODE = 0x8005;                // 32773L
    public static final int OPCODE_RES_MALFORMED_PACKET = 0x8006;                // 32774
    public static final int OPCODE_RES_REQUEST_UNEXPECTED = 0x8007;                // 32775
    public static final int OPCODE_RES_SERVER_ERROR = 0x8008;                // 32776L
    public static final int OPCODE_RES_ASSET_INCOMPLETE = 0x800c;                // 32780
    public static final int OPCODE_RES_ASSET_DELETED = 0x800d;                // 32781

    /* capability bit flags exchanged with the server */
    public static final int CAPABILITY_SERVER_CAPS = 0x0001;
    /**
     * Each capability is a single bit, so a set is built with OR and tested with AND; for example,
     * CAPABILITY_SERVER_CAPS | CAPABILITY_PING is 0x0021. No constant here takes bit 0x0080.
     */
    public static final int CAPABILITY_EXPLICIT_MUTE = 0x0002;
    public static final int CAPABILITY_VIEWERS_CNT = 0x0004;
    public static final int CAPABILITY_SERVER_LIST = 0x0008;
    public static final int CAPABILITY_MEDIA_ACK = 0x0010;
    public static final int CAPABILITY_PING = 0x0020;
    public static final int CAPABILITY_USER_NAME = 0x0040;
    public static final int CAPABILITY_MEDIA_GRP_ACK = 0x0100;
    public static final int CAPABILITY_SERVER_TIME = 0x0400;
    /**
     * 0x0200 is lower than CAPABILITY_SERVER_TIME above it, so the list is not in bit order.
     */
    public static final int CAPABILITY_ASSET_COMPLETION_STATUS = 0x0200;
    public static final int CAPABILITY_CHAT_MSG = 0x0800;

    /**
     * Request opcodes range from 0x00 to 0x12; OPCODE_ANONYMOUS_GENERIC_MESSAGE is 0x10 (16) and
     * OPCODE_CLOSE_ASSET_CONDITIONALLY is 0x12 (18).
     */
    public static final int OPCODE_STREAM_START = 0x02;                // 2
    public static final int OPCODE_PING = 0x08;                // 8
    public static final int OPCODE_ANONYMOUS_GENERIC_MESSAGE = 0x10;                // 16
    public static final int OPCODE_GENERIC_MESSAGE = 0x09;                // 9
    public static final int OPCODE_UPDATE_AVAILABLE = 0x06;                     //6
    public static final int OPCODE_DEVICE_REPORT = 0x05;                     //5
    public static final int OPCODE_CLOSE_ASSET_CONDITIONALLY = 0x12;
    public static final int OPCODE_STREAM_END = 0x03;                // 3
    public static final int OPCODE_STREAM_ATTRIBUTES = 0x04;                // 4
    public static final int OPCODE_DELIVERY_REPORT_REQUEST = 0x0b;
    public static final int OPCODE_SESSION_END = 0x01;                // 1
    /**
     * The log opcodes share values 1 and 0 with OPCODE_SESSION_END and OPCODE_SESSION_START, so
     * these numbers alone do not say which opcode is meant.
     */
    public static final int OPCODE_LOG_STRING_EOL = 0x01;            // 1
    public static final int OPCODE_LOG_STRING = 0x00;            // 0
}
