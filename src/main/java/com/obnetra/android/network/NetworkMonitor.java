package com.obnetra.android.network;

import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.network.sm.NetworkStateSignal;
import com.obnetra.android.utilities.QLog;

/**
 * Reader thread of an edge connection: hands each packet from the server to the processor. When
 * the server closes the connection or reading fails, the state machine gets ERROR, unless the
 * monitor was stopped or the connection closed on this side first.
 */
public class NetworkMonitor extends Thread {
	private static final String TAG = "NetworkMonitor";

	private final ConnectionContext mConnectionContext;
	private final NetworkReader mReader;
	private final NetworkStateMachine mStateMachine;
	private volatile boolean mStopped;

	public NetworkMonitor(ConnectionContext connectionContext,
	                      NetworkReader.iNetworkReaderPacketProcessor processor,
	                      NetworkStateMachine stateMachine) {
		super(TAG);
		mConnectionContext = connectionContext;
		mStateMachine = stateMachine;
		mReader = new NetworkReader(processor);
		mReader.init(connectionContext);
	}

	@Override
	public void run() {
		try {
			while (!mStopped) {
				if (mReader.isReady()) {
					mReader.doWork();
				}
			}
		} catch (Exception e) {
			if (!mStopped && !mConnectionContext.isClosed()) {
				QLog.w(TAG, "edge connection lost: " + e);
				mStateMachine.onEvent(NetworkStateSignal.ERROR);
			}
		} finally {
			mReader.close();
		}
	}

	public void stopMonitor() {
		mStopped = true;
		interrupt();
	}
}
