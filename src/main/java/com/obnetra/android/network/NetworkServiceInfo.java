/*
 * Holds per-session network values (mcc, session id, local precision and the stream-start fields)
 * behind getters and setters. It also keeps a map from a stream start request's refId to the local
 * stream id. Only the map methods are synchronized; the plain fields have no locking.
 */
package com.obnetra.android.network;

import java.util.HashMap;

public class NetworkServiceInfo {

    private String mcc;
    private int streamStartForStreamId;
    private int streamStartRefId;
    private String localPrecision;
    private String sessionId;
    /**
     * Stream start refId → local streamId, so a start reply can be matched to its stream.
     */
    private final HashMap<Integer, Integer> refIdToStreamId = new HashMap<Integer, Integer>();

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public int getStreamStartForStreamId() {
        return streamStartForStreamId;
    }

    public void setStreamStartForStreamId(int streamStartForStreamId) {
        this.streamStartForStreamId = streamStartForStreamId;
    }

    public int getStreamStartRefId() {
        return streamStartRefId;
    }

    public void setStreamStartRefId(int streamStartRefId) {
        this.streamStartRefId = streamStartRefId;
    }

    public String getLocalPrecision() {
        return localPrecision;
    }

    public void setLocalPrecision(String localPrecision) {
        if (this.localPrecision == null || !this.localPrecision.equals(localPrecision)) {
            this.localPrecision = localPrecision;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A second call with the same refId replaces the stream id stored earlier.
     */
    public synchronized void addRefAndStreamId(int refId, int streamId) {
        refIdToStreamId.put(refId, streamId);
    }

    /**
     * @return the streamId whose start request had this refId, or null
     */
    public synchronized Integer getStreamIdForRefId(int refId) {
        // Returns null, not 0, for an unknown refId, so callers must check before unboxing.
        return refIdToStreamId.get(refId);
    }
}
