package com.obnetra.android.network.sm;

/**
 * Events that the sender and reader threads raise on the network state machine.
 */
public enum NetworkStateSignal {
    DISCONNECT(NetworkState.DISCONNECT),
    ERROR(NetworkState.ERROR);

    /** the event code handled by the states */
    public final int code;

    NetworkStateSignal(int code) {
        this.code = code;
    }
}
