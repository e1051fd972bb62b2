package com.obnetra.android.network;

public class NetworkServiceInfo {

    private String mcc;
    private int streamStartForStreamId;
    private int streamStartRefId;
    private String localPrecision;
    private String sessionId;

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
}
