/*
 * Holds an event name and a timestamp, which only same-package code can set through the
 * constructors or setters, and renders them as debug text or a JSON object string.
 */
package com.obnetra.android.metrics;

public final class Event {
	private String name;
	private long timestamp;

	Event(final String name, final long timestamp) {
		this.timestamp = timestamp;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Leaves name null and timestamp 0 until the package-private setters fill them in.
	 */
	Event() {
	}
	
	void setName(final String name) {
		this.name = name;
	}
	
	void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Event (name = ");
		sb.append(name);
		sb.append("; timestamp = ");
		sb.append(timestamp);
		sb.append(")");
		return sb.toString();
	}

	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"event\": \"");
		// A null name is appended as the text null, so it is written as "null" inside quotes; for
		// example, name click and timestamp 5 give {"event": "click", "timestamp": 5}.
		sb.append(name);
		sb.append("\", \"timestamp\": ");
		sb.append(timestamp);
		sb.append("}");
		return sb.toString();
	}
}
