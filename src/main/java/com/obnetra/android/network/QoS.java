package com.obnetra.android.network;

import android.os.SystemClock;

import java.util.LinkedHashMap;

/**
 * Keeps the pings sent to the edge server that are still unanswered. A new ping may go out when
 * none is waiting, or when the last one has waited PING_RETRY ms.
 */
public class QoS {
	static final long PING_RETRY = 5000;

	/** refId of each waiting ping and when it was sent, oldest first */
	private final LinkedHashMap<Integer, Long> mPending = new LinkedHashMap<Integer, Long>();
	private long mLastRequest;

	/**
	 * Forgets all waiting pings.
	 */
	public synchronized void clear() {
		mPending.clear();
	}

	public synchronized boolean canMakePingRequest() {
		if (mPending.isEmpty()) {
			return true;
		}
		return SystemClock.uptimeMillis() - mLastRequest >= PING_RETRY;
	}

	public synchronized void registerPingRequest(int refId) {
		mLastRequest = SystemClock.uptimeMillis();
		mPending.put(refId, mLastRequest);
	}

	/**
	 * Any reply with a waiting ping's refId answers it; other refIds are ignored.
	 */
	public synchronized void registerPingResponse(int refId) {
		mPending.remove(refId);
	}
}
