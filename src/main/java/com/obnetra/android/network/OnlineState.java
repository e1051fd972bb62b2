/*
 * Acts as state 5, the connected state. Entering it clears the reconnect counter and starts QoS,
 * the user-info request, usage statistics and the sender thread.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;

public class OnlineState extends NetworkState {

	protected OnlineState(NetworkStateMachine stateMachine, INetworkService service) {
		super(5, stateMachine, service);		
	}

	@Override
	void onEnter() {
		QLog.v("NetworkStateMachine", "OnEnter OnlineState");
		mReconnectAttempts = 0;
		mService.startQoS();
		mService.requestUserInfo();
		mService.sendUsageStatistics();
		mService.runSenderThread();		
	}

	@Override
	int onEvent(int eventCode, Object arg) {
		// Events 1 and 4 both fall back to the offline state 1. Any other code is ignored, and 0
		// is always returned.
		switch(eventCode) {
		case 1:
		case 4:
			mStateMachine.setState(1);
			break;		
		}
		return 0;
	}

	@Override
	void onExit() {
		QLog.v("NetworkStateMachine", "OnExit OnlineState");
	}
	
	@Override
	void onDestroy() {
		
	}
}
