/*
 * Acts as state 1 of the network state machine, where the connection is down. Entering it tears
 * down the edge link, QoS and the sender thread, then either arms a one-shot reconnect timer or,
 * when every listener is paused and online mode is off, stops the service. When the timer fires, a
 * CONNECT event (code 0) moves the machine to state 4, but only if it is still in state 1 and a
 * device id exists. onDestroy cancels the timer and sets a flag so no further retry is scheduled.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class OfflineState extends NetworkState {

	private static int MAX_RETRY_INTERVAL = 30000;
	private static int NEXT_RETRY_INTERVAL = 5000;
	private static final Random generator = new Random(); 
	private static int RAND_BACKOFF = 3000;
	private Timer stateTimer = new Timer("OfflineState");
	private boolean isDestroyed; 
	
	protected OfflineState(NetworkStateMachine stateMachine, INetworkService service) {
		super(1, stateMachine, service);		
	}

	/**
	 * Runs on the timer thread, so it locks the state machine and re-checks the state; the machine
	 * may have left state 1 while the delay was pending.
	 */
	private void runTask() {
		QLog.v("NetworkStateMachine", "runTask");
		synchronized(mStateMachine) {
			if( 1 == mStateMachine.getState() ) {		
				onEvent(0, null);
			}
		}
	}
	
	private void requestConnectOnTimer() {
		
		if( !isDestroyed ) {
			QLog.v("NetworkStateMachine", "requestConnectOnTimer");
			if(stateTimer == null) {
				stateTimer = new Timer("OfflineState");
			}
			// linear backoff capped at MAX_RETRY_INTERVAL, plus a random jitter
			int ret = mReconnectAttempts * NEXT_RETRY_INTERVAL;
			if(ret > MAX_RETRY_INTERVAL) {
				ret = MAX_RETRY_INTERVAL;
			}
			// nextInt() % 3000 lies between -2999 and 2999, so the absolute value adds 0 to 2999
			// ms.
			ret += Math.abs(generator.nextInt() % RAND_BACKOFF); 
			
			QLog.d("NetworkStateMachine", "next request in: " + ret + " ms");
			stateTimer.schedule(new TimerTask() {  @Override
				public void run() {
					runTask();				
				}}, ret);
		}
	}
	
	@Override
	void onEnter() {
		// After more than 5 failed attempts while the app is paused, the service is stopped even
		// in online mode.
		if(mService.allListenersOnPause() && mReconnectAttempts > 5) {
			QLog.v("NetworkStateMachine", "stopping service");
			mService.stop();
		}

		if(mService.allListenersOnPause()) {
			QLog.v("NetworkStateMachine", "app paused ");
		} 
		
		QLog.v("NetworkStateMachine", "OnEnter OfflineState: " + mReconnectAttempts + " attempt");
		
		mService.disconnectEdge();
		mService.resetQoS();
		mService.stopSenderThread();
		
		if( mService.isOnlineMode() ) {
			requestConnectOnTimer();
		} else if( mService.allListenersOnPause() ){
			// reset the reconnect counter while in offline mode
			mReconnectAttempts = 0;
			QLog.v("NetworkStateMachine", "stopping service");
			mService.stop();
		} 
		// The counter is raised after the timer is armed, so each delay uses the count from before
		// this entry. The first retry after leaving OnlineState waits only the 0 to 2999 ms
		// jitter.
		mReconnectAttempts++;
	}

	@Override
	int onEvent(int eventCode, Object arg) {
		switch (eventCode) {
		case 0:
			QLog.v("NetworkStateMachine", "OfflineState OnEvent::CONNECT");
			// Without a device id, the machine stays in state 1.
			if (QikUtil.getDeviceId() != null) {
				mStateMachine.setState(4);
			}
			break;

		}
		return 0;
	}

	@Override
	void onExit() {
		QLog.v("NetworkStateMachine", "OnExit OfflineState");
	}

	@Override
	void onDestroy() {
		QLog.v("NetworkStateMachine", "OfflineState Destroy");
		isDestroyed = true; 
		if(stateTimer != null) {
			stateTimer.cancel();
			stateTimer = null;
		}		
	}

}
