/*
 * Tracks how connection attempts turn out and classifies the latest one so that reconnect timing
 * can depend on it. onConnectionSuccess records the time and clears the failure count and the
 * host-allocation flag. getConnectionStatus reads those three fields, and also counts a failure
 * each time it returns FAILED or HOST_ALLOCATION_ERROR. savePreviousConnectionStatus stores that
 * result and clears the success time, so the next attempt starts unmeasured.
 */
package com.obnetra.push;

public class ConnectionInfo {
    public enum ConnectionStatus {
        SUCCESSFULL, BAD_NETWORK, FAILED, HOST_ALLOCATION_ERROR, SWITCH_SERVER
    };
    
    /**
     * 60 000 ms: a connection must have lasted longer than this to count as SUCCESSFULL rather
     * than BAD_NETWORK.
     */
    private final long MIN_CONNECTION_TIME_FOR_SUCCESS = 60 * 1000;
    private final long MAX_UNSUCCESSFUL_COUNT = 7;

    private boolean hostAllocationError = false;
    private long connectionSuccessTime = -1;
    private int unsuccessfullCount = 0;
    private ConnectionStatus previousConnectionStatus = ConnectionStatus.SUCCESSFULL;
    
    public ConnectionStatus getConnectionStatus() {
        ConnectionStatus res;

        long now = System.currentTimeMillis();
        if (connectionSuccessTime != -1) {
            // Example: success recorded at t, checked at t+30 s gives BAD_NETWORK; checked at t+90
            // s gives SUCCESSFULL.
            if (now - connectionSuccessTime > MIN_CONNECTION_TIME_FOR_SUCCESS) {
                res = ConnectionStatus.SUCCESSFULL;
            } else {
                res = ConnectionStatus.BAD_NETWORK;
            }
        } else if (unsuccessfullCount > MAX_UNSUCCESSFUL_COUNT) {
            // The count starts at 0, so eight failing results raise it to 8 and the ninth call
            // lands here; it stays here until onConnectionSuccess or onServerSwitch resets the
            // count.
            res = ConnectionStatus.SWITCH_SERVER;
        } else {
            // Any call reaching this branch raises the count, so calling this method changes
            // state.
            ++unsuccessfullCount;
            // HOST_ALLOCATION_ERROR is never returned twice in a row; after it, FAILED follows.
            // The flag is cleared only by onConnectionSuccess.
            if (hostAllocationError && !ConnectionStatus.HOST_ALLOCATION_ERROR.equals(previousConnectionStatus)) {
                res = ConnectionStatus.HOST_ALLOCATION_ERROR;
            } else {
                res = ConnectionStatus.FAILED;
            }
        }
        return res;
    }
    
    public ConnectionStatus getPreviousConnectionStatus() {
        return previousConnectionStatus;
    }

    public void onServerSwitch() {
        unsuccessfullCount = 0;
    }
    
    public void onConnectionSuccess() {
        connectionSuccessTime = System.currentTimeMillis();
        unsuccessfullCount = 0;
        hostAllocationError = false;
    }
    
    public void onHostAllocationError() {
        hostAllocationError = true;
    }

    public void savePreviousConnectionStatus() {
        // This goes through getConnectionStatus, so it can raise the failure count again.
        previousConnectionStatus = getConnectionStatus();
        connectionSuccessTime = -1;
    }
}
