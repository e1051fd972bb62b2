/*
 * Waits for session authorization: entering asks the network service to start a session, and the
 * result comes back as events. An AUTHORIZED event moves the machine online, while ERROR or
 * DISCONNECT send it offline; unlike connecting and online, an error here schedules no reconnect.
 */
package com.obnetra.android.network.sm;

import com.obnetra.android.network.INetworkService;
import com.obnetra.android.utilities.QLog;

public class AuthorizingState extends NetworkState {

    protected AuthorizingState(NetworkStateMachine _stateMachine, INetworkService _networkService) {
        super(NetworkState.AUTHORIZING, _stateMachine, _networkService);
    }

    @Override
    void onEnter() {
        QLog.v(TAG, "OnEnter AuthorizingState");
        // start authorization
        mService.startSession();
    }

    @Override
    int onEvent(int _event, Object _data) {
        switch (_event) {
            case ERROR:
                QLog.v(TAG, "OnEvent Error, setting state to Offline");
                mStateMachine.setState(OFFLINE);
                break;
            case DISCONNECT:
                QLog.v(TAG, "OnEvent Disconnect, setting state to Offline");
                mStateMachine.setState(OFFLINE);
                break;
            case AUTHORIZED:
                mStateMachine.setState(AUTHORIZED);
                break;
        }
        // The returned value is always 0 and the state machine ignores it.
        return 0;
    }

    @Override
    void onExit() {
        QLog.v(TAG, "OnExit AuthorizingState");
    }

    @Override
    void onDestroy() {

    }
}
