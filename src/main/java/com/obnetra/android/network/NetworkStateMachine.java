/*
 * Runs the network states on a single background thread: state objects sit in an array indexed by
 * id, a map lists the ids each state may move to, and every event, transition and teardown is
 * queued to the executor in order. Transitions call onExit on the old state, then onEnter on the
 * new one.
 */
package com.obnetra.android.network;

import android.util.Log;

import com.obnetra.android.utilities.QLog;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class NetworkStateMachine {

	private static final String TAG = "NetworkStateMachine";	

	private NetworkState[] mStates;
	/**
	 * Changed only inside queued tasks after construction but read by getState from any thread,
	 * hence volatile.
	 */
	private volatile int mCurrentState;
	/**
	 * Latest id passed to setState that no queued task has consumed yet; -1 means none.
	 */
	private int mLastAskedState;

	private HashMap<Integer, Integer[]> mStateMap;
    private ScheduledThreadPoolExecutor executor;

	public NetworkStateMachine(INetworkService service) {      
		executor= new ScheduledThreadPoolExecutor(1);
		mLastAskedState = -1;
		mStateMap = new HashMap<Integer, Integer[]>();
		// allowed transitions from each state
		mStateMap.put(FAKE, new Integer[]{OFFLINE});
		mStateMap.put(OFFLINE, new Integer[]{OFFLINE, CONNECTING});
		mStateMap.put(CONNECTING, new Integer[]{OFFLINE, REGISTER, RECV});
		mStateMap.put(REGISTER, new Integer[]{OFFLINE, ONLINE});
		mStateMap.put(RECV, new Integer[]{OFFLINE, ONLINE});
		mStateMap.put(ONLINE, new Integer[]{OFFLINE});

		mStates = new NetworkState[TOTAL_STATES];
		mStates[FAKE]       = new FakeState(this, service);
		mStates[OFFLINE]    = new OfflineState(this, service);
		mStates[CONNECTING] = new ConnectingState(this, service);
		mStates[RECV]       = new AuthorizingState(this, service);
		mStates[ONLINE]     = new OnlineState(this, service);

		mCurrentState = OFFLINE;
	}

    private String getStateName(int state) {
    	String result = "Undefined";
    	switch (state) {
    	case FAKE    : result = "Fake"      ; break;
    	case OFFLINE   : result = "Offline"   ; break;
    	case REGISTER : result = "Register" ; break;
    	case AUTHORIZING    : result = "Authorizing"    ; break;
    	case CONNECTING: result = "Connecting"; break;
    	case AUTHORIZED   	    : result = "Online"   ; break;
    	}
    	return result;
    }
    
	private boolean isTransitionAllowed(int state) {
		Integer[] allowedStates = mStateMap.get(mCurrentState);

		for(int s : allowedStates) {
			if(state == s)
				return true;
		}

		return false;
	}

	public synchronized void onEvent(final int evt, final Object data) {
		try{
			if(executor!=null){
				executor.execute(new Runnable() {
					public void run() {
						QLog.d("trpool", "<enter onEvent");
						// The state is looked up when the task runs, so an event posted after a
						// queued transition reaches the new state.
						mStates[getState()].onEvent(evt, data);
						QLog.d("trpool", ">exit onEvent");
					}
				});
			}
		}catch(Exception e){
			QLog.d(TAG, "Failed to handle event..");
		}
	}

	public int onEvent(int event) {
		return 0;
	}

	public int getState() {
		return mCurrentState;
	}

	synchronized void setState(final int state) {
		if (mLastAskedState == state) {
			return;
		}
		mLastAskedState = state;

		try{
			if(executor!=null){
				executor.execute(new Runnable() {
					public void run() {

						QLog.d("trpool", "<enter setState");
						int requestedState = state;

						// After setState(A) then setState(B) are queued, the first task sees B; if
						// B is allowed from the current state it goes straight there and clears
						// the field, and the second task, finding -1, keeps B and returns since B
						// is current.
						if(isTransitionAllowed(mLastAskedState) || mLastAskedState == mCurrentState) {
							requestedState = mLastAskedState;
							executor.purge();
							mLastAskedState = -1;
						}

						if (mCurrentState == requestedState)
							return;					

						QLog.v("NetworkSM", "at state: " + getStateName(mCurrentState) + "; requesting state: " + getStateName(requestedState));

						// E.g. from OFFLINE (1) a request for CONNECTING (4) is listed, so
						// OfflineState exits and ConnectingState enters.
						if (isTransitionAllowed(requestedState)) {
							mStates[mCurrentState].onExit();
							mCurrentState = requestedState;
							mStates[mCurrentState].onEnter();
						} else {
							IllegalArgumentException iae = new IllegalArgumentException(String.format(
									"Transition from state %s to state %s is failed",
									mStates[mCurrentState].getClass().getName(),
									mStates[requestedState].getClass().getName()
							));
							Log.e(TAG, "illegal state", iae);
							// This throws on the executor thread, not to the caller of setState;
							// the outer catch only sees failures from execute itself.
							throw iae;
						}
						QLog.d("trpool", ">exit setState");
					}
				});
			}
		}catch(Exception e){
			QLog.d(TAG, "Failed to switch state..");
		}
	}

	public synchronized void onDestroy() {
		try{
			if(executor!=null){
				executor.execute(new Runnable() {
					public void run() {
						QLog.d("trpool", "<enter onDestroy");
						for (NetworkState state: mStates)
							if (state != null)
								state.onDestroy();
						QLog.d("trpool", ">exit onDestroy");
					}
				});
			}
		}catch(Exception e){
			QLog.d(TAG, "Failed to handle event..");
		}
	    // shutdown still lets the queued destroy task run; clearing the field makes later onEvent
	    // and setState calls skip queuing.
	    executor.shutdown(); 
		executor = null;
	}
}
