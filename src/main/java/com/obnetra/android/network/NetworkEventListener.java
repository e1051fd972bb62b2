package com.obnetra.android.network;

/**
 * Hears what the network service reports through its NetworkEventDispatcher.
 */
public interface NetworkEventListener {

    void onEvent(NetworkEvent event);

    void onError(String errorMessage);

    /**
     * @return true while the listener is shown to the user; the service then tells it of a
     *         finished upload instead of notifying, and keeps the connection up
     */
    boolean isActive();
}
