package com.obnetra.android.network;

import android.os.SystemClock;

import com.obnetra.android.utilities.QLog;

import java.util.LinkedHashMap;

/**
 * Keeps the pings sent to the edge server that are still unanswered. A new ping may go out when
 * none is waiting, or when the last one has waited PING_RETRY ms. Once started, a listener hears
 * of too many unanswered pings or of one waiting longer than PING_TIMEOUT ms.
 */
public class QoS {
	private static final String TAG = "QoS";
	static final long PING_RETRY = 5000;
	static final long PING_TIMEOUT = 20000;
	static final int MAX_UNANSWERED = 4;

	private final QoSListener mListener;
	private boolean mStarted;
	/** refId of each waiting ping and when it was sent, oldest first */
	private final LinkedHashMap<Integer, Long> mPending = new LinkedHashMap<Integer, Long>();
	private long mLastRequest;

	public QoS() {
		this(null);
	}

	public QoS(QoSListener listener) {
		mListener = listener;
	}

	/**
	 * Lets the listener hear of lost pings from now on.
	 */
	public synchronized void start() {
		mStarted = true;
	}

	/**
	 * Forgets all waiting pings and stops reporting until the next start.
	 */
	public synchronized void clear() {
		mPending.clear();
		mStarted = false;
	}

	public synchronized boolean canMakePingRequest() {
		long now = SystemClock.uptimeMillis();
		if (mPending.isEmpty()) {
			return true;
		}
		long oldest = now - mPending.values().iterator().next();
		if (mStarted && mListener != null && oldest > PING_TIMEOUT) {
			QLog.w(TAG, "ping unanswered for " + oldest + " ms");
			mPending.clear();
			mListener.pingTimoutExceeded(oldest);
			return false;
		}
		return now - mLastRequest >= PING_RETRY;
	}

	public synchronized void registerPingRequest(int refId) {
		mLastRequest = SystemClock.uptimeMillis();
		mPending.put(refId, mLastRequest);
		if (mStarted && mListener != null && mPending.size() > MAX_UNANSWERED) {
			QLog.w(TAG, mPending.size() + " pings unanswered");
			int count = mPending.size();
			mPending.clear();
			mListener.pingCountExceeded(count);
		}
	}

	/**
	 * Any reply with a waiting ping's refId answers it; other refIds are ignored.
	 */
	public synchronized void registerPingResponse(int refId) {
		mPending.remove(refId);
	}

	public void schedulePing(int refId) {
		registerPingRequest(refId);
	}

	public void registerPing(int refId) {
		registerPingResponse(refId);
	}
}
