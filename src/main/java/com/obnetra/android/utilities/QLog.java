package com.obnetra.android.utilities;

import java.util.LinkedList;

import android.util.Log;

/**
 * The app's log: writes to android.util.Log and keeps the latest lines queued so that the upload
 * service can send them to the server (popLine).
 */
public class QLog {

	private static final int MAX_LINES = 200;

	private static final QLog instance = new QLog();

	private final LinkedList<String> lines = new LinkedList<String>();

	public static QLog getInstance() {
		return instance;
	}

	/**
	 * @return the oldest queued log line, or null when none is left
	 */
	public synchronized String popLine() {
		return lines.poll();
	}

	private synchronized void push(String level, String tag, String msg, Throwable tr) {
		lines.add(level + "/" + tag + ": " + msg + (tr == null ? "" : " " + Log.getStackTraceString(tr)));
		if (lines.size() > MAX_LINES) {
			lines.removeFirst();
		}
	}

	public static void v(String tag, String msg) {
		v(tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable tr) {
		instance.push("V", tag, msg, tr);
		Log.v(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		instance.push("D", tag, msg, tr);
		Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable tr) {
		instance.push("I", tag, msg, tr);
		Log.i(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		instance.push("W", tag, msg, tr);
		Log.w(tag, String.valueOf(msg), tr);
	}

	/**
	 * A warning that the crash reporter would also be told of.
	 */
	public static void w_hoptoad(String tag, String msg, Throwable tr) {
		w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		instance.push("E", tag, msg, tr);
		Log.e(tag, String.valueOf(msg), tr);
	}
}
