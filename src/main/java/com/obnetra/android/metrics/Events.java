package com.obnetra.android.metrics;

public class Events {

	/**
	 * Synchronized on Events.class, so concurrent calls run one at a time.
	 */
	public static synchronized void register(String eventName) {
	}
}
