/*
 * Keeps a set of NetworkEventListener objects and passes events, error messages and update offers
 * to each of them. Every method synchronizes on the set, so registration and delivery from
 * different threads do not interleave. Listeners are called on the pushing thread while that lock
 * is held.
 */
package com.obnetra.android.network;

import java.util.HashSet;

public class NetworkEventDispatcher {

    public static enum NetworkEvents {
        ACTIVATION_RESULT,
        AUTH_FAILED,
        AUTH_SUCCESSFUL,
        UPDATE_AVALABLE,
        UPLOAD_FINISHED,
        UPLOAD_STARTED,
        UPLOADING,
        TWITTER_LOGIN,
        NETWORK_AVAILABILITY,
    }

    /**
     * Adding the same listener twice registers it once, and the order of delivery is unspecified.
     * The set is also the lock for every method.
     */
    private HashSet<NetworkEventListener> listeners = new HashSet<NetworkEventListener>();

    public NetworkEventDispatcher(NetworkService ns) {
    }

    public void addListener(NetworkEventListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(NetworkEventListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    // notify listeners about event
    public void pushEvent(NetworkEvent event) {
        // Listeners must not add or remove listeners from inside the callback: that would change
        // the set during iteration, and the HashSet iterator then throws
        // ConcurrentModificationException.
        synchronized (listeners) {
            for (NetworkEventListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }

    public void pushError(int type) {
    }

    // notify listeners about error
    public void pushError(String errorMessage) {
        synchronized (listeners) {
            for (NetworkEventListener listener : listeners) {
                listener.onError(errorMessage);
            }
        }
    }

    // notify listeners about event
    public void pushUpdate(String url, String newVersion, Boolean mandatory) {
        pushEvent(new NetworkEvent.UpdateAvailable(url, newVersion, mandatory));
    }

    /**
     * True if at least one listener reports active, false when there are none. Every listener is
     * asked, even after one has returned true.
     */
    public boolean hasActiveListeners() {
        synchronized (listeners) {
            boolean active = false;
            for (NetworkEventListener listener : listeners) {
                active |= listener.isActive();
            }
            return active;
        }
    }
}
