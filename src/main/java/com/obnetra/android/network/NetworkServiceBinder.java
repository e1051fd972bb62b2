/*
 * A Binder that forwards each call to the NetworkService given at construction. The listener calls
 * are the exception: they go to the static dispatcher returned by
 * NetworkService.getEventDispatcher(). Holders of the binder can query and control the service
 * without a direct reference to it.
 */
package com.obnetra.android.network;

import android.os.Binder;

public class NetworkServiceBinder extends Binder {

    private NetworkService mService;

    public NetworkServiceBinder(final NetworkService mService) {
        this.mService = mService;
    }

    public boolean isConnected() {
        return mService.isConnected();
    }

    public boolean isOnlineMode() {
        return mService.isOnlineMode();
    }

    public int hasPendingStreams() {
        return mService.hasPendingStreams();
    }

    public boolean isVersionBlocked() {
        return mService.isVersionBlocked();
    }

    public void setVideoCameraCallback(VideoCameraCallback cameraCallback) {
        mService.setVideoCameraCallback(cameraCallback);
    }

    public int getShortIdForNewStream() {
        return mService.getShortIdForNewStream();
    }

    public void signOff() {
        mService.signOff();
    }

    public void stop() {
        mService.stop();
    }

    public void switchOffline() {
        mService.switchOffline();
    }

    public void switchOnline() {
        mService.switchOnline();
    }

    public int getAVPacketMaximumLength() {
        return mService.getAVPacketMaximumLength();
    }

    /**
     * Registers with the shared static dispatcher rather than with mService, so the listener gets
     * whatever is pushed to that dispatcher.
     */
    public void addEventListener(NetworkEventListener l) {
        NetworkService.getEventDispatcher().addListener(l);
    }
    
    public void removeEventListener(NetworkEventListener l) {
        NetworkService.getEventDispatcher().removeListener(l);
    }
}
