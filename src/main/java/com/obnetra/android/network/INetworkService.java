package com.obnetra.android.network;

public interface INetworkService {

    /**
     * @return - @true if user is currently in online mode
     */
    boolean isOnlineMode();

    /**
     * Thread starter.
     *
     * @return @true if socket opens
     */
    boolean connectEdge();

    /**
     * Signal to sender thread that it needs to stop
     */
    void stopSenderThread();

    /**
     * Signal to sender thread that it can start
     */
    void runSenderThread();

    /**
     * Processes intent after successful login process
     */
    boolean processIntentOnConnection();

    /**
     * Prepares dashboard on every session restore
     */
    void startSession();

    /**
     * Notifies all listeners that they are not active anymore
     *
     * @return @true if all was ok
     */
    boolean allListenersOnPause();

    /*
     * Sends usage statistics to server
     */
    void sendUsageStatistics();

    /**
     * Stops all current processes in the service to prepare it for the later removal
     */
    void stop();

    /**
     * Performs user info sync with server.
     */
    void requestUserInfo();
}
