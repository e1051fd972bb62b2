/*
 * Handles the authorizing step: entry starts a session on the service, then a disconnect or error
 * returns the machine to offline and an authorized event moves it on.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;

public class AuthorizingState extends NetworkState {

	protected AuthorizingState(NetworkStateMachine stateMacine, INetworkService service) {
		super(AUTHORIZING, stateMacine, service);
	}

	@Override
	void onExit() {
		QLog.v(TAG, "OnExit AuthorizingState" );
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
			QLog.v(TAG, "OnEvent Disconnect, setting state to Offline" );
			mStateMachine.setState(OFFLINE);
			break;
		// AUTHORIZED shares value 5 with ONLINE, the only non-offline target the machine allows
		// from this state.
		case AUTHORIZED:
			mStateMachine.setState(AUTHORIZED);
			break;
		case ERROR:
			QLog.v(TAG, "OnEvent Error, setting state to Offline" );
			mStateMachine.setState(OFFLINE);
			break;
		}
		return 0;
	}

	@Override
	void onEnter() {
		QLog.v(TAG, "OnEnter AuthorizingState" );
		mService.startSession();
		
	}

}
