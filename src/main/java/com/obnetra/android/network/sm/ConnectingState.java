/*
 * Opens the connection to the edge as soon as the state is entered, then hands over to authorizing
 * on success or drops to offline with a timed reconnect on failure.
 */
package com.obnetra.android.network.sm;

import com.obnetra.android.network.INetworkService;
import com.obnetra.android.utilities.QLog;

public class ConnectingState extends NetworkState {

    protected ConnectingState(NetworkStateMachine _stateMachine, INetworkService _networkService) {
        super(NetworkState.CONNECTING, _stateMachine, _networkService);
    }

    @Override
    void onEnter() {
        QLog.v(TAG, "OnEnter ConnectingState");
        // connectEdge runs synchronously on the state machine's executor thread; the setState it
        // triggers is queued and takes effect only after onEnter returns.
        if (mService.connectEdge()) {
            mStateMachine.setState(AUTHORIZING);
        } else {
            mStateMachine.setState(OFFLINE);
            mStateMachine.scheduleReconnect();
        }
    }

    @Override
    int onEvent(int _event, Object _data) {

        switch (_event) {
            case ERROR:
                QLog.v(TAG, "ConnectingState OnEvent::ERROR");
                mStateMachine.setState(OFFLINE);
                mStateMachine.scheduleReconnect();
                break;
            // A disconnect goes offline without scheduling a reconnect, unlike ERROR.
            case DISCONNECT:
                QLog.v(TAG, "ConnectingState OnEvent::DISCONNECT");
                mStateMachine.setState(OFFLINE);
                break;
        }
        return 0;
    }

    @Override
    void onExit() {
        QLog.v(TAG, "OnExit ConnectingState");
    }

    @Override
    void onDestroy() {

    }
}
