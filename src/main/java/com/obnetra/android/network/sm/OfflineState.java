/*
 * Represents the disconnected state: entering it stops the service's sender thread, and a CONNECT
 * event moves the machine to connecting when a device id is available.
 */
package com.obnetra.android.network.sm;

import com.obnetra.android.network.INetworkService;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

public class OfflineState extends NetworkState {

    protected OfflineState(NetworkStateMachine _stateMachine, INetworkService _networkService) {
        super(NetworkState.OFFLINE, _stateMachine, _networkService);
    }

    @Override
    void onEnter() {
        // The paused check only adds a log line; the sender thread stops either way.
        if (mService.allListenersOnPause()) {  // if ALL activities on pause
            QLog.v(TAG, "app paused ");
        }
        QLog.v(TAG, "OnEnter OfflineState");

        mService.stopSenderThread();
    }

    @Override
    int onEvent(int _event, Object _data) {
        switch (_event) {
            case CONNECT:
                QLog.v(TAG, "OfflineState OnEvent::CONNECT");
                // Without a device id the event is ignored and the machine stays offline, with no
                // reconnect scheduled.
                if (QikUtil.getDeviceId() != null) {
                    mStateMachine.setState(CONNECTING);
                }
                break;
        }
        return 0;
    }

    @Override
    void onExit() {
        QLog.v(TAG, "OnExit OfflineState");
    }

    @Override
    void onDestroy() {
        QLog.v(TAG, "OfflineState Destroy");
    }
}
