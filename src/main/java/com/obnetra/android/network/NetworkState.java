/*
 * Base class for the network states: it stores each state's id, owning machine and service, and
 * the machine drives subclasses through onEnter, onExit, onEvent and onDestroy.
 */
package com.obnetra.android.network;

public abstract class NetworkState {
	protected static final String TAG = "NetworkStateMachine";

	/**
	 * State ids also index the machine's state array, so they must stay within 0 to TOTAL_STATES -
	 * 1.
	 */
	public static final int FAKE       = 0;
	public static final int OFFLINE    = 1;
	public static final int REGISTER   = 2;
	public static final int AUTHORIZING   = 3;
	public static final int CONNECTING = 4;
	public static final int AUTHORIZED = 5;
	public static final int ONLINE     = 5;

	/**
	 * Event ids reuse the state-id numbers, so ERROR equals CONNECTING and RECV equals
	 * AUTHORIZING.
	 */
	public static final int ENDED 	   = 5;
	public static final int ERROR 	   = 4;
	public static final int RECV       = 3;
	public static final int EXIT       = 2;
	public static final int DISCONNECT = 1;
	public static final int CONNECT    = 0;
	public static final int PROCESS    = 6;

	public static final int TOTAL_STATES = 6;

    protected int mCurrentState;
    protected INetworkService mService;
    protected NetworkStateMachine mStateMachine;
    protected static int mReconnectAttempts;

	protected NetworkState(int state, NetworkStateMachine stateMachine, INetworkService service) {
		mCurrentState = state;
		mStateMachine = stateMachine;
		mService = service;
	}

	abstract int onEvent(int event, Object data);
	abstract void onEnter();
	abstract void onExit();
	abstract void onDestroy();
	
	public final int getStateId() {
		return mCurrentState;
	}
}
