/*
 * Routes each packet from the network reader by its application-protocol number and turns
 * mobile-signalling replies into calls on the events handler passed to the constructor. For mobile
 * signalling, the packet is counted, then its opcode either reports an error at once, parses a
 * chat message, parses an update demand, or parses an OK reply. An OK reply is read in two passes:
 * its elements are first collected into local variables, then one branch picks which callbacks to
 * fire. Mobile-query packets are only logged, and nothing from them reaches the handler.
 */
package com.obnetra.android.network;

import android.util.Log;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.QLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ServerPacketHandler implements NetworkReader.iNetworkReaderPacketProcessor {
    /**
     * Advanced for each media and mobile-signalling packet; it is read only by the signalling log
     * line, so it numbers replies in the log.
     */
    private int _serverPacketNumber;
    public static final String TAG = "Handler";

    /**
     * Set once in the constructor and never null-checked, so a null handler makes the first
     * callback that is dispatched throw NullPointerException.
     */
    private INetworkEventsHandler networkEventsHandler;

    /**
     * Receives what the server's mobile-signalling packets carry.
     */
    public interface INetworkEventsHandler {
        void onChatMessage(String author, String text);

        void onServerTime(int serverTimeUTC);

        /**
         * Used when an OK reply with a delivery report also named a stream; assetIncomplete is 1
         * only for opcode 32780 and 0 otherwise.
         */
        void onDeliveryReport(String streamUuid, int assetIncomplete, byte[] report);

        /**
         * Used for a delivery report that names no stream but has an asset_id; the id is the short
         * element's value.
         */
        void onDeliveryReport(int shortId, int assetIncomplete, byte[] report);

        /**
         * Fired for an OK reply that has a stream_id but no delivery report, passing both the
         * element's string form and the element itself.
         */
        void onStreamStart(String streamUuid, UuidElement uuidElement, int refId);

        void onSessionStart(String sessionId);

        /**
         * Chosen over the one-argument form when the same reply also carried a device_id element.
         */
        void onSessionStart(String sessionId, String deviceId);

        /**
         * Both strings come raw from the reply's map, and either may be null; the verification URL
         * has already been URL-decoded as UTF-8.
         */
        void onProfileURL(String profileUrl, String isPhoneVerified, String phoneVerificationUrl);

        void onLocationPrecision(String precision);

        /**
         * isOk is true for map result "success" and false for "failure"; errorCode is 0 when
         * "errorcode" is absent or empty.
         */
        void onActivationResult(boolean isOk, String message, int errorCode);

        /**
         * Called once per network, then once with (null, 0) after the last one.
         */
        void onNetworkAvailability(String network, int status);

        /**
         * mandatory is true only from an UPDATE_REQUIRED reply; an update URL in an OK reply is
         * passed as optional.
         */
        void onUpdateAvailable(String updateUrl, String version, boolean mandatory);

        /**
         * Called last for every OK or asset-incomplete reply, with the request's refId.
         */
        void onResOk(int refId);

        void onNetworkErrorAuthenticationFailed();

        void onNetworkErrorAssetDoesNotExist(int refId);

        void onNetworkErrorAssetDeleted(int refId);

        /**
         * Receives only the fixed texts "server error" or "activation failure", so the exact error
         * opcode cannot be recovered from it.
         */
        void onNetworkError(String errorMessage);
    }

    public ServerPacketHandler(INetworkEventsHandler networkEventsHandler) {
        super();
        this.networkEventsHandler = networkEventsHandler;
    }

    private void handleCAPABILITIESPacket(Packet p) {
    }

    private void handleAUTHPacket(Packet p) {
    }

    private void handleSIGNALLINGPacket(Packet p) {
    }

    private void handleMRCONTROLPacket(Packet p) {
    }

    private void handleMOBILE_LOGGINGPacket(Packet p) {
    }
    
    private void handleMOBILE_MEDIAPacket(Packet p) {
    }
    
    /**
     * Only logs the opcode and, for a notify, each element; no callback fires for any mobile-query
     * packet.
     */
    private void handleMOBILE_QUERYPacket(Packet p) {
        QLog.d(TAG, "handleMOBILE_QUERYPacket(len = " + p.getLength() + ")");

        switch (p.getOpcode()) {
            
            case 2: // OPCODE_SUBSCRIBE
                QLog.d(TAG, "MOBILE_QUERY: OPCODE_SUBSCRIBE");        
                break;
                
            case 16: // OPCODE_NOTIFY_OBJ
                QLog.d(TAG, "MOBILE_QUERY: OPCODE_NOTIFY_OBJ");

                // loop through elements applying params
                for (Element element : p.getElements()) {

                    switch (element.getName()) {

                        // A known element name with an unexpected element class logs nothing,
                        // because the class check fails and the case simply breaks.
                        case 16: // ELEMENT_OBJECT_QUERY
                            if (element instanceof StringElement) {
                                StringElement strEl = (StringElement) element;

                                QLog.d(TAG, "MOBILE_QUERY:       ELEMENT_OBJECT_QUERY = '" + strEl.getValue() + "'");
                            }
                            break;

                        case 32: // ELEMENT_OBJECT_VERSION
                            if (element instanceof IntegerElement) {
                                IntegerElement integerEl = (IntegerElement) element;

                                QLog.d(TAG, "MOBILE_QUERY:       ELEMENT_OBJECT_VERSION (" + integerEl.getValue() + ")");
                            }
                            break;

                        default:
                            QLog.d(TAG, "MOBILE_QUERY:       ELEMENT_UNKNOWN! (" + element.getName() + "), type = " + element.getType() + ", size = " + element.getPayloadSize());
                            break;
                    }
                }
                break;

            case 0: // OPCODE_GET_DIFF
                QLog.d(TAG, "MOBILE_QUERY: OPCODE_GET_DIFF");
                break;

            case 32768: // OPCODE_RES_OK
                QLog.d(TAG, "MOBILE_QUERY: OPCODE_RES_OK");        
                break;

            default:
                QLog.d(TAG, "MOBILE_QUERY: OPCODE_UNKNOWN (" + p.getOpcode() + ")");        
                break;

        }

    }

    private void handleMEDIAPacket(Packet p) {
        _serverPacketNumber++;
        
    }


    /**
     * Collects command, author and text from the packet's MapElement pairs and skips every other
     * element kind. Each pair's key and value are cast to StringElement, so a pair of another type
     * throws ClassCastException out to the dispatcher.
     */
    private void onMobileSignalling_GenericMessage(Packet packet) {
        List<Element> elements = packet.getElements();
        String command = null;
        String author = null;
        boolean hasAuthored = false;
        String text = null;
        for (Element element : elements) {
            if (element instanceof MapElement) {
                MapElement mapElement = (MapElement) element;
                String key = ((StringElement)mapElement.getKey()).getValue();
                String value = ((StringElement)mapElement.getValue()).getValue();
                QLog.d(TAG, "listener: generic msg: key=" + key + ", value=" + value);
                // When a key repeats, the later pair overwrites the earlier one.
                if ("command".equals(key)) {
                    command = value;
                }
                else if ("author".equals(key)) {
                    author = value;
                    hasAuthored = true;
                }
                else if ("text".equals(key)) {
                    text = value;
                }
            }
        }
        // hasAuthored records that an author pair was present at all, so the chat callback can
        // fire with a null author value or a null text.
        if ("comment".equals(command) && hasAuthored) {
            networkEventsHandler.onChatMessage(author, text);
        }
    }

    /**
     * Decides which callbacks fire with a fixed precedence: delivery report, then stream start,
     * then session start, then the map. Server time and the update notice are reported
     * independently of that branch, and onResOk always comes last. A cast failure in the first
     * pass aborts the method before any callback runs.
     */
    private void onMobileSignalling_Ok(Packet packet) {
        // -1 marks the time as absent, so a server time of exactly -1 is never reported.
        int serverTime = -1;
        
        String streamId = null;
        UuidElement streamIdElement = null;
        String sessionId = null;
        String deviceId = null;
        ShortElement assetId = null;
        BlobElement deliveryReport = null;
        String swVersion = null;
        String updateUrl = null;
        Hashtable<String, String> map = null;

        // With no parameters every local stays unset, and only onResOk is called.
        if (packet.getParamCount() >= 1) {
            List<Element> params = packet.getElements();
            QLog.d(TAG, "listener: Elements:" + Integer.toString(params.size()));
            Iterator<Element> i = params.iterator();
            while (i.hasNext()) {
                Element element = i.next();
                // Each recognised name is cast to its expected element class; only the map branch
                // catches a failed cast.
                if (element.getName() == 3) { // sw_version
                    swVersion = ((StringElement) element).getValue();
                    QLog.d(TAG, "listener: sw_version:" + swVersion);
                } else if (element.getName() == 5) { // update_url
                    updateUrl = ((StringElement) element).getValue();
                    QLog.d(TAG, "listener: update_url:" + updateUrl);
                } else if (element.getName() == 7) { // session_id
                    // session_id and stream_id are taken through toString(), not getValue(), so
                    // their text is whatever those element classes print.
                    sessionId = element.toString();
                    QLog.d(TAG, "listener: session_id:" + sessionId);
                } else if (element.getName() == 0) { // device_id
                    deviceId = ((StringElement) element).getValue();
                    QLog.d(TAG, "listener: device_id:" + deviceId);
                } else if (element.getName() == 17) { // stream_id
                    streamIdElement = (UuidElement) element;
                    streamId = element.toString();
                    QLog.d(TAG, "listener: stream_id:" + streamId);
                } else if (element.getName() == 27) { // asset_id
                    assetId = (ShortElement) element;
                } else if (element.getName() == 24) { // delivery_report
                    deliveryReport = (BlobElement) element;
                    QLog.d(TAG, "listener: delivery_report");
                } else if (element.getName() == 18) { // time
                    serverTime = ((IntegerElement) element).getValue();
                    QLog.d(TAG, "listener: time: " + serverTime);
                } else if (element.getName() == 6) { // map
                    // A single bad map entry is logged and skipped while the other entries are
                    // kept. Hashtable rejects null keys and values, and that exception is caught
                    // here too.
                    try {
                        if (map == null) {
                            map = new Hashtable<String, String>();
                        }
                        String key = ((StringElement) ((MapElement) element).getKey()).getValue();
                        String value = ((StringElement) ((MapElement) element).getValue()).getValue();
                        map.put(key, value);
                        QLog.d(TAG, "listener: map:" + key + "," + value);
                    } catch (Exception ex) {
                        QLog.d(TAG, "ERROR: listener: map:" + ex.toString());
                    }
                } else {
                    QLog.d(TAG, "listener: Unexpected packet element name=" + element.getName() + ":" + element.toString());
                }
            }
        }

        // The time goes out before any other callback from this reply.
        if(serverTime != -1)
          networkEventsHandler.onServerTime(serverTime);

        if (deliveryReport != null) {
            int assetIncomplete;
            // The dispatcher routes only opcodes 32768 and 32780 here, so any opcode other than
            // 32780 means a complete asset.
            switch (packet.getOpcode()) {
            case 32780: // asset incomplete
                assetIncomplete = 1;
                break;
            default:
                assetIncomplete = 0;
                break;
            }
            // When a reply carries both a stream_id and an asset_id, the stream form wins.
            if (streamId != null) {
                networkEventsHandler.onDeliveryReport(streamId,assetIncomplete,deliveryReport.getData());
            }
            else if (assetId != null) {
                networkEventsHandler.onDeliveryReport(assetId.getValue(),assetIncomplete,deliveryReport.getData());
            }
            else {
                QLog.d(TAG, "listener: delivery report ignored");
            }
        }
        else if (streamId != null) {
            networkEventsHandler.onStreamStart(streamId, streamIdElement, packet.getRefId());
        }
        else if (sessionId != null) {
            if (deviceId != null) {
                networkEventsHandler.onSessionStart(sessionId,deviceId);
            }
            else {
                networkEventsHandler.onSessionStart(sessionId);
            }
        }
        else if (map != null) {

            // Taken before the branches but read only by the network-availability loop below.
            Enumeration<String> keys = map.keys();
            // The profile keys take priority over location_setting, and both take priority over
            // the result and response keys.
            if (map.containsKey("user_profile_url")) {        
                String url = (String) map.get("user_profile_url");
                String phoneUrl = (String) map.get("user_phone_verification_url");
                if (phoneUrl != null) {
                    try {
                        // If decoding fails, the URL is passed on as it was received.
                        phoneUrl = URLDecoder.decode(phoneUrl, "UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        uee.printStackTrace();
                    }
                }
                String verified = (String) map.get("user_has_verified_phone");
                networkEventsHandler.onProfileURL(url, verified, phoneUrl);
            }
            else if (map.containsKey("location_setting")) {
                String setting = (String) map.get("location_setting");
                networkEventsHandler.onLocationPrecision(setting);
            }
            else {
                String result = (String) map.get("result");
                // For success the message is read from "code" and falls back to "message". For
                // example, code absent, message "done" and errorcode "" give
                // onActivationResult(true, "done", 0). A non-numeric errorcode throws
                // NumberFormatException, which skips onResOk.
                if ("success".equals(result)) {
                    String message = (String) map.get("code");
                    String errorCodeStr = (String) map.get("errorcode");
                    int errorCode = (errorCodeStr != null && errorCodeStr.length() > 0) ? Integer.parseInt(errorCodeStr) : 0;
                    if (message == null) {
                        message = (String) map.get("message");
                    }
                    networkEventsHandler.onActivationResult(true, message, errorCode);
                }
                else if ("failure".equals(result)) {
                    String message = (String) map.get("message");
                    String errorCodeStr = (String) map.get("errorcode");
                    int errorCode = (errorCodeStr != null && errorCodeStr.length() > 0) ? Integer.parseInt(errorCodeStr) : 0;
                    networkEventsHandler.onActivationResult(false, message, errorCode);
                }
                else if ("ok".equals((String) map.get("response"))) {
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        if (!"response".equals(key)) {
                            try {
                                int value = Integer.parseInt((String) map.get(key));
                                networkEventsHandler.onNetworkAvailability(key, value);
                            } catch (Exception ex) {
                                QLog.d(TAG, "listener: sharing settings " + ex);
                            }
                        }
                    }
                    networkEventsHandler.onNetworkAvailability(null,0);
                }
            }
        }

        // The optional-update notice fires whatever branch ran above.
        if (updateUrl != null) {
            networkEventsHandler.onUpdateAvailable(updateUrl,swVersion,false);
        }

        // Reached for both OK and asset-incomplete replies, provided no cast or parse exception
        // escaped earlier.
        networkEventsHandler.onResOk(packet.getRefId());
    }
    
    /**
     * Reads only sw_version and update_url and fires the mandatory update only when a URL arrived;
     * the version may be null. Unlike an OK reply, this path does not call onResOk.
     */
    private void onMobileSignalling_UpdateRequired(Packet packet) {
        String swVersion = null;
        String updateUrl = null;
        if (packet.getParamCount() >= 1) {
            List<Element> params = packet.getElements();
            QLog.d(TAG, "listener: Elements:" + Integer.toString(params.size()));
            Iterator<Element> i = params.iterator();
            while (i.hasNext()) {
                Element element = i.next();
                if (element.getName() == 3) { // sw_version
                    swVersion = ((StringElement) element).getValue();
                    QLog.d(TAG, "listener: sw_version:" + swVersion);
                } else if (element.getName() == 5) { // update_url
                    updateUrl = ((StringElement) element).getValue();
                    QLog.d(TAG, "listener: update_url:" + updateUrl);
                } else {
                    QLog.d(TAG, "listener: Unexpected packet element name=" + element.getName() + ":" + element.toString());
                }
            }
        }
        if (updateUrl != null) {
            networkEventsHandler.onUpdateAvailable(updateUrl,swVersion,true);
        }

    }
    
    /**
     * Opcodes missing from the switch produce no callback and no onResOk, but they are still
     * counted.
     */
    private void handleMOBILE_SIGNALINGPacket(Packet p) {
        _serverPacketNumber++;
        QLog.d(TAG, "listener: sig: response#" + _serverPacketNumber +   ", opcode:" + p.getOpcode() +  ", refId:" + p.getRefId() );
        switch (p.getOpcode()) {
            case 32768: // OK
                QLog.d(TAG, "listener: server said ok");
                onMobileSignalling_Ok(p);
                break;
            case 32769: // AUTH_FAILED
                QLog.d(TAG, "listener: server said AUTH_FAILED");
                networkEventsHandler.onNetworkErrorAuthenticationFailed();
                break;
            case 32770: // UPDATE_REQUIRED
            	QLog.d(TAG, "listener: server requires client update");
            	onMobileSignalling_UpdateRequired(p);
            	break;
            // Shares the OK parsing, which checks the opcode again to set the asset-incomplete
            // flag on delivery reports.
            case 32780: // ASSET_INCOMPLETE_OK
                QLog.d(TAG, "listener: server said asset incomplete");
                onMobileSignalling_Ok(p);
                break;
            case 32771: // ASSET_DOES_NOT_EXIST_ERROR
                Log.d(TAG, "listener: stream does not exists, delivery report is zero");
         	    networkEventsHandler.onNetworkErrorAssetDoesNotExist(p.getRefId());
                break;
            case 32781: // ASSET_DELETED_ERROR
                QLog.d(TAG, "listener: asset deleted");
                networkEventsHandler.onNetworkErrorAssetDeleted(p.getRefId());
                break;
            case 32776: // ERROR
                QLog.d(TAG, "listener: server reports error");
                networkEventsHandler.onNetworkError("server error");
                break;
            case 32777: // ACTIVATION_FAILED
                QLog.d(TAG, "listener: activation failure");
                networkEventsHandler.onNetworkError("activation failure");
                break;

            case 9: // GENERIC_MESSAGE
                QLog.d(TAG, "listener: generic message");
                onMobileSignalling_GenericMessage(p);
                break;
                
            // ERROR and the three INVALID opcodes all report the same "server error" text.
            case 32774: // INVALID_MALFORMED
                QLog.d(TAG, "listener: malformed packet");
                networkEventsHandler.onNetworkError("server error");
                break;
            case 32772: // INVALID_PROTOCOL
                QLog.d(TAG, "listener: invalid protocol");
                networkEventsHandler.onNetworkError("server error");
                break;
            case 32773: // INVALID_OPCODE
                QLog.d(TAG, "listener: invalid opcode");
                networkEventsHandler.onNetworkError("server error");
                break;
        }
    }

    /**
     * Protocol numbers outside the switch are dropped silently. Only protocols 5 and 8 reach code
     * that logs or calls the handler, and protocol 4 only advances the packet counter.
     */
    @Override
    public void onNetworkReaderPacketReady(Packet p) {
        switch (p.getApplicationProtocol()) {

            case 0: // capabilities
                this.handleCAPABILITIESPacket(p);
                break;

            case 1: // auth
                this.handleAUTHPacket(p);
                break;

            case 2: // signalling
                this.handleSIGNALLINGPacket(p);
                break;

            case 3: // mr control
                this.handleMRCONTROLPacket(p);
                break;

            case 4: // media
                this.handleMEDIAPacket(p);
                break;            
                
            case 5: // mobile signalling
                this.handleMOBILE_SIGNALINGPacket(p);
                break;
                
            case 7: // mobile media
                this.handleMOBILE_MEDIAPacket(p);
                break;
                
            case 8: // mobile query
                this.handleMOBILE_QUERYPacket(p);
                break;
            case 6: // mobile logging
                this.handleMOBILE_LOGGINGPacket(p);
                break;                

        }
        
    }
    
 }
