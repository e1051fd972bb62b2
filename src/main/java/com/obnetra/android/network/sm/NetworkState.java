/*
 * Base for the network states: each keeps its id, the owning state machine and the network
 * service, and the machine calls its four callbacks on its executor thread.
 */
package com.obnetra.android.network.sm;

import com.obnetra.android.network.INetworkService;

public abstract class NetworkState {

    /**
     * Event codes and state ids share these ints and some coincide: DISCONNECT and OFFLINE are 1,
     * ERROR and CONNECTING 4, ONLINE, AUTHORIZED and ENDED 5.
     */
    public static final int CONNECT = 0;
    public static final int DISCONNECT = 1;
    public static final int REGISTER = 2;
    public static final int AUTHORIZING = 3;
    public static final int ERROR = 4;
    public static final int ONLINE = 5;
    public static final int AUTHORIZED = 5;
    
    public static final int OFFLINE = 1;
    public static final int CONNECTING = 4;

    public static final int EXIT = 2;
    public static final int RECV = 3;
    public static final int ENDED = 5;
    public static final int PROCESS = 6;
    /**
     * Sizes the machine's state array, so state ids must lie in 0 to 5.
     */
    public static final int TOTAL_STATES = 6;

    protected static final String TAG = "NetworkStateMachine";

    protected int mCurrentState;
    protected INetworkService mService;
    protected NetworkStateMachine mStateMachine;

    protected NetworkState(int _currentState, NetworkStateMachine _stateMachine,
                           INetworkService _networkService) {
        mCurrentState = _currentState;
        mStateMachine = _stateMachine;
        mService = _networkService;
    }
        
    final public int getStateId() {
        return mCurrentState;
    }

    abstract void onEnter();

    abstract int onEvent(int _event, Object _data);

    abstract void onExit();

    abstract void onDestroy();
}
