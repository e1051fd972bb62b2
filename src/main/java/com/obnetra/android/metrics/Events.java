package com.obnetra.android.metrics;

public class Events {

	/**
	 * Synchronized on Events.class, so concurrent calls run one at a time.
	 */
	public static synchronized void register(String eventName) {
	}

	/**
	 * @return the events recorded since the last call as JSON, or null when there are none; as
	 *         register keeps nothing, there never are
	 */
	public static synchronized String getJsonDataAndClear() {
		return null;
	}
}
