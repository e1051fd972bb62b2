/*
 * Runs the network connection through offline, connecting, authorizing and online states, doing
 * every event dispatch, state switch and reconnect on one single-thread scheduled executor so
 * state callbacks never overlap. States react to posted events by calling setState, which queues
 * the switch, checks it against the transition table, then calls onExit on the old state and
 * onEnter on the new one. Connecting and online failures schedule reconnects whose delay grows per
 * attempt until the online state resets it.
 */
package com.obnetra.android.network.sm;

import android.util.Log;

import com.obnetra.android.database.DB;
import com.obnetra.android.network.INetworkService;
import com.obnetra.android.utilities.QLog;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkStateMachine {
    private static final String TAG = "NetworkStateMachine";

    /**
     * Becomes null in onDestroy, after which events, state requests and reconnects are no longer
     * queued.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Indexed by state id; only slots 1, 3, 4 and 5 are filled, so slots 0 and 2 stay null.
     */
    private NetworkState[] mStates;
    /**
     * Volatile because it is written on the executor thread and read by the state queries on
     * caller threads.
     */
    private volatile int mCurrentState;
    /**
     * Latest requested target, or -1 once a queued switch has consumed it; a repeated equal
     * request queues nothing.
     */
    private int mLastAskedState = -1;

    private HashMap<Integer, Integer[]> mStateMap;
    private ReconnectScheduler mReconnectScheduler;
    
    public NetworkStateMachine(INetworkService _networkService) {
        mReconnectScheduler = new ReconnectScheduler();
        mStateMap = new HashMap<Integer, Integer[]>();
        mStates = new NetworkState[NetworkState.TOTAL_STATES];
        mStateMap.put(NetworkState.OFFLINE, new Integer[]{NetworkState.OFFLINE, NetworkState.CONNECTING});
        mStateMap.put(NetworkState.CONNECTING, new Integer[]{NetworkState.OFFLINE, NetworkState.REGISTER, NetworkState.AUTHORIZING});
        mStateMap.put(NetworkState.REGISTER, new Integer[]{NetworkState.OFFLINE, NetworkState.AUTHORIZED});
        mStateMap.put(NetworkState.AUTHORIZING, new Integer[]{NetworkState.OFFLINE, NetworkState.AUTHORIZED});
        mStateMap.put(NetworkState.AUTHORIZED, new Integer[]{NetworkState.OFFLINE});

        mStates[NetworkState.OFFLINE] = new OfflineState(this, _networkService);
        mStates[NetworkState.CONNECTING] = new ConnectingState(this, _networkService);
        mStates[NetworkState.AUTHORIZING] = new AuthorizingState(this, _networkService);
        mStates[NetworkState.AUTHORIZED] = new OnlineState(this, _networkService);
        
        mCurrentState = NetworkState.OFFLINE;
    }

    public String getStateName(int _stateId) {
        switch (_stateId) {
            case NetworkState.OFFLINE:
                return "Offline";
            case NetworkState.CONNECTING:
                return "Connecting";
            case NetworkState.AUTHORIZING:
                return "Authorizing";
            case NetworkState.AUTHORIZED:
                return "Online";
            case NetworkState.REGISTER:
                return "Register";
        }
        return "Undefined";
    }
    
    /**
     * Example: from AUTHORIZING only OFFLINE (1) and AUTHORIZED (5) pass; OFFLINE is the only
     * state whose list includes itself.
     */
    private boolean isTransitionAllowed(final int _stateId) {
        boolean result = false;
        Integer[] allowedStates = mStateMap.get(mCurrentState);
        for (Integer i : allowedStates) {
            if (_stateId == i) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * The event reaches whichever state is current when the task runs, after any switches queued
     * before it; the catch only sees failures to queue.
     */
    public synchronized void onEvent(final int evt, final Object data) {
        try {
            if (executor != null) {
                executor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                QLog.d("trpool", "<enter onEvent");
                                mStates[getState()].onEvent(evt, data);
                                QLog.d("trpool", ">exit onEvent");
                            }
                        });
            }

        } catch (Exception e) {
            QLog.d(TAG, "Failed to handle event..");
        }
    }

    public int getState() {
        return mCurrentState;
    }

    public void onEvent(NetworkStateSignal signal) {
        onEvent(signal.code, null);
    }

    public boolean isConnected() {
        return getState() == NetworkState.AUTHORIZED;
    }

    /**
     * Both connecting and authorizing count as reconnecting.
     */
    public boolean isReconnecting() {
        return getState() == NetworkState.CONNECTING || getState() == NetworkState.AUTHORIZING;
    }

    public boolean isDisconnected() {
        return getState() == NetworkState.OFFLINE;
    }

    /**
     * The queued task prefers the latest request over the one it was queued with, so requests made
     * in quick succession collapse to the last.
     */
    synchronized void setState(final int state) {
        if (mLastAskedState != state) {
            mLastAskedState = state;
            try {
                if (executor != null) {
                    executor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                QLog.d("trpool", "<enter setState" + getStateName(state));
                                int target = state;
                                // Example: offline, then setState(CONNECTING) and
                                // setState(OFFLINE) before either runs; the first task takes the
                                // allowed OFFLINE as target, clears the request and changes
                                // nothing, and the second sees -1 and also stays offline. purge
                                // drops cancelled tasks from the queue.
                                if (isTransitionAllowed(mLastAskedState) || (mLastAskedState == mCurrentState)) {
                                    target = mLastAskedState;
                                    executor.purge();
                                    mLastAskedState = -1;
                                }
                                if (mCurrentState != target) {
                                    QLog.v("NetworkSM", "at state: " + getStateName(mCurrentState) + "; requesting state: " + getStateName(target));
                                    // The exception is thrown on the worker thread, aborting only
                                    // this switch and leaving the state unchanged; the caller's
                                    // catch never sees it.
                                    if (!isTransitionAllowed(target)) {
                                        IllegalArgumentException e = new IllegalArgumentException(String.format(
                                                "Transition from state %s to state %s is failed", mStates[mCurrentState].getClass().getName(),
                                                mStates[target].getClass().getName()));
                                        Log.e(TAG, "illegal state", e);
                                        throw e;
                                    }
                                    // onEnter runs after the id changes, so getState inside it
                                    // already returns the new state.
                                    mStates[mCurrentState].onExit();
                                    mCurrentState = target;
                                    mStates[mCurrentState].onEnter();
                                    QLog.d("trpool", ">exit setState");
                                }
                            }
                        });
                }
            } catch (Exception e) {
                QLog.d(TAG, "Failed to switch state..");
            }

        }
    }
    
    /**
     * Queued tasks, including the states' onDestroy calls, still run after shutdown, but no new
     * work is accepted.
     */
    public synchronized void onDestroy() {
        try {
            if (executor != null) {
                executor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                QLog.d("trpool", "<enter onDestroy");
                                for (NetworkState st : mStates) {
                                    if (st != null) {
                                        st.onDestroy();
                                    }
                                }
                                QLog.d("trpool", ">exit onDestroy");
                            }
                        });
            }

        } catch (Exception e) {
            QLog.d(TAG, "Failed to handle event..");
        }

        executor.shutdown();
        executor = null;
    }

    /**
     * Fetching the delay also counts one attempt; when the task fires it reconnects only if the
     * machine is not online and the database reports data to send.
     */
    void scheduleReconnect() {
        try {
            if (executor != null) {
                executor.schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                QLog.v(TAG, "<enter onReconnect");
                                boolean haveDataToSend = DB.getInstance().haveDataToSend();
                                boolean isRegistered = (getState() == NetworkState.AUTHORIZED);
                                if ((!isRegistered) && haveDataToSend) {
                                    QLog.d(TAG, "reconnecting");
                                    setState(NetworkState.CONNECTING);
                                } else {
                                    QLog.v(TAG, String.format("reconnect skip: already online: %b, have work: %b", isRegistered, haveDataToSend));
                                }
                                QLog.d(TAG, ">exit onReconnect");
                            }
                        }, mReconnectScheduler.getNextConnectTime(), TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException e) {
            QLog.d(TAG, "Failed to schedule reconnect");
        }
    }

    /**
     * Called on entering online, so the next failure starts again from the shortest delay.
     */
    void resetReconnectHandler() {
        mReconnectScheduler.reset();
    }
}
