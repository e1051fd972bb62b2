/*
 * Represents the authorized, connected state: entering it resets the reconnect backoff, runs the
 * service's connection work and starts the sender thread, and ERROR or DISCONNECT return the
 * machine to offline.
 */
package com.obnetra.android.network.sm;

import com.obnetra.android.network.INetworkService;
import com.obnetra.android.utilities.QLog;

public class OnlineState extends NetworkState {
    protected OnlineState(NetworkStateMachine _stateMachine, INetworkService _networkService) {
        // ONLINE and AUTHORIZED are both 5, so this id matches the slot the machine stores this
        // state in.
        super(NetworkState.ONLINE, _stateMachine, _networkService);
    }

    @Override
    void onEnter() {
        QLog.v(TAG, "OnEnter OnlineState");
        // reset reconnect Count (when we are online )
        mStateMachine.resetReconnectHandler();

        // post any deferred intent
        mService.processIntentOnConnection();

        // request user info
        mService.requestUserInfo();

        // send usage statistics
        mService.sendUsageStatistics();
        
        // start sender
        mService.runSenderThread();
    }

    @Override
    int onEvent(int _event, Object _data) {
        switch (_event) {
            // An error also schedules a reconnect, while a disconnect goes offline and schedules
            // none.
            case ERROR:
                QLog.v(TAG, "OnlineState OnEvent::ERROR");
                mStateMachine.setState(OFFLINE);
                mStateMachine.scheduleReconnect();
                break;
            case DISCONNECT:
                QLog.v(TAG, "OnlineState OnEvent::DISCONNECT");
                mStateMachine.setState(OFFLINE);
                break;
        }
        return 0;
    }

    @Override
    void onExit() {
        QLog.v(TAG, "OnExit OnlineState");
    }

    @Override
    void onDestroy() {

    }
}
