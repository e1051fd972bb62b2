// Stand-in for Samsung's display image engine API (com.samsung.api is a vendor library): no effect.
package com.samsung.api;

/**
 * The vendor's video picture enhancement, switched on for the call screen. Other devices have
 * none, and neither has this stand-in.
 */
public class DNIE {

	public void startDNIE() {
	}

	public void stopDNIE() {
	}
}
