/*
 * Handles the connecting step: entry tries to reach the edge through the service and picks the
 * next state from the result; disconnect or error returns to offline.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;

public class ConnectingState extends NetworkState {

	protected ConnectingState(NetworkStateMachine stateMachine, INetworkService service) {
		super(CONNECTING, stateMachine, service);
	}

	@Override
	void onExit() {
		QLog.v(TAG, "OnExit ConnectingState" );
	}

	@Override
	void onDestroy() {

	}

	@Override
	int onEvent(int event, Object data) {
		switch (event) {
		case REGISTER:
			break;
		case RECV:
			break;
		case CONNECT:
			break;
		case DISCONNECT:
			mStateMachine.setState(OFFLINE);
			break;
		case AUTHORIZED:
			break;
		case ERROR:
			mStateMachine.setState(OFFLINE);
			break;
		}
		return 0;
	}

	@Override
	void onEnter() {
		QLog.v(TAG, "OnEnter ConnectingState" );
		// setState only queues the change on the machine's single worker thread, so the move runs
		// after this callback returns.
		if (mService.connectEdge() != null) {
			mStateMachine.setState(AUTHORIZING);
		} else {
			mStateMachine.setState(OFFLINE);
		}
	}
}
