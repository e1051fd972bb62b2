package com.obnetra.util.stat;

/**
 * A traffic statistic of the edge connection: a running total and count of reported values, or
 * of interval durations in milliseconds.
 */
public class Factor {

	public static final Factor edgeDataReceived = new Factor();
	public static final Factor edgeSenderDuration = new Factor();
	public static final Factor edgePacketDuration = new Factor();
	public static final Factor edgePacketsFailed = new Factor();

	private final ThreadLocal<Long> intervalStart = new ThreadLocal<Long>();

	private long total;

	private long count;

	public synchronized void report(long value) {
		total += value;
		count++;
	}

	/**
	 * Starts timing an interval on the calling thread.
	 */
	public void startInterval() {
		intervalStart.set(System.currentTimeMillis());
	}

	/**
	 * Reports the time since this thread's startInterval; does nothing without one.
	 */
	public void stopInterval() {
		Long start = intervalStart.get();
		if (start != null) {
			intervalStart.remove();
			report(System.currentTimeMillis() - start);
		}
	}
}
