/*
 * A placeholder state that only logs entry and exit and ignores every event; it is state 0, from
 * which the machine allows only a move to offline.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;

public class FakeState extends NetworkState {

	protected FakeState(NetworkStateMachine stateMacine, INetworkService service) {
		super(FAKE, stateMacine, service);
	}

	@Override
	void onExit() {
		QLog.v("FakeState", "OnExit");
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
			break;
		}
		return 0;
	}

	@Override
	void onEnter() {
		QLog.v("FakeState", "OnEnter");
	}

}
