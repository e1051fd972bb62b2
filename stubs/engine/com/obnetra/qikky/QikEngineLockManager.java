// Stand-in for the video-call engine's lock manager (com.obnetra.qikky is outside code).
package com.obnetra.qikky;

import android.content.Context;
import android.content.Intent;

/**
 * A screen's hold on the engine. The engine stays connected to the call service while any screen
 * holds a lock, and goes offline when the last one is released. Each manager holds at most one
 * lock, so a second unlock or clean does nothing.
 */
public class QikEngineLockManager {

	private static int locks;
	private boolean locked;

	/**
	 * @param intent the screen's intent; the stand-in needs nothing from it
	 */
	public QikEngineLockManager(Context context, Intent intent) {
	}

	public void lock() {
		synchronized (QikEngineLockManager.class) {
			if (!locked) {
				locked = true;
				if (locks++ == 0) {
					QikEngine.getInstance().connect();
				}
			}
		}
	}

	public void unlock() {
		synchronized (QikEngineLockManager.class) {
			if (locked) {
				locked = false;
				if (--locks == 0) {
					QikEngine.getInstance().disconnect();
				}
			}
		}
	}

	/** Releases the lock if it is still held. */
	public void clean() {
		unlock();
	}
}
