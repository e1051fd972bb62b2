package com.obnetra.android.network.vod;

import android.content.Context;

import com.obnetra.android.database.DB;
import com.obnetra.android.utilities.QLog;

/**
 * Prepares a stream for playback: asks the VOD server to create the asset, then polls its status
 * while it is transcoded, and hands the playable URL to the callback handler.
 */
public class VodClient {

    private static final String TAG = VodClient.class.getSimpleName();

    /**
     * What the client reports while it works. It may be called from the client's thread.
     */
    public interface VodClientCallbackHandler {

        enum ErrorType { CLIENT, SERVER_ERROR, HTTP_EXCEPTION, NOT_FOUND }

        void waitingForResponse();

        /**
         * @param estimation milliseconds the server expects the transcoding still to take
         */
        void waitingForTranscoding(int estimation);

        void error(ErrorType error);

        void ready(String url);
    }

    private final VodClientCallbackHandler handler;
    private final VodFacade facade;

    public VodClient(Context context, VodClientCallbackHandler handler, VodFacade facade) {
        this.handler = handler;
        this.facade = facade;
    }

    /**
     * Runs until the video is ready, an error is reported or the thread is interrupted.
     * <b>NOTE: the method blocks the current thread.</b>
     */
    public void start(String uuid) {
        handler.waitingForResponse();
        VodResponse response = facade.createRequest(uuid);
        while (response.getState() == VodResponse.State.OK && response.isInProgress()) {
            int estimation = response.getEstimation();
            handler.waitingForTranscoding(estimation);
            try {
                // Polls no later than the server expects, and at least once a second.
                Thread.sleep(Math.max(100, Math.min(estimation, 1000)));
            } catch (InterruptedException e) {
                QLog.d(TAG, "Stopped while waiting for " + uuid);
                return;
            }
            response = facade.statusRequest(uuid, response.getProfile());
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        switch (response.getState()) {
            case OK:
                if (response.getUrl() == null) {
                    handler.error(VodClientCallbackHandler.ErrorType.SERVER_ERROR);
                } else {
                    // The inbox keeps the URL, so a message that was played once plays at once.
                    DB.getInstance().updateVodUrlForInbox(uuid, response.getUrl());
                    handler.ready(response.getUrl());
                }
                break;
            case NOT_FOUND:
                handler.error(VodClientCallbackHandler.ErrorType.NOT_FOUND);
                break;
            case SERVER_ERROR:
                handler.error(VodClientCallbackHandler.ErrorType.SERVER_ERROR);
                break;
            case HTTP_EXCEPTION:
                handler.error(VodClientCallbackHandler.ErrorType.HTTP_EXCEPTION);
                break;
            default:
                handler.error(VodClientCallbackHandler.ErrorType.CLIENT);
                break;
        }
    }
}
