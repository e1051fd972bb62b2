package com.obnetra.android.record;

import android.os.Handler;
import android.os.Looper;

/**
 * The camera screen's handler, on its UI thread: the network service and the sender thread send
 * it the connection states, stream uuids and chat lines (NetworkService's message codes).
 */
public class CameraHandler extends Handler {

    public CameraHandler(Looper looper) {
        super(looper);
    }
}
