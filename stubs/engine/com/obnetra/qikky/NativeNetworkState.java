// Stand-in for the video-call engine's network states (com.obnetra.qikky is outside code).
package com.obnetra.qikky;

/**
 * The engine's connection to the call service, as told to net status listeners.
 */
public enum NativeNetworkState {
	OFFLINE, CONNECTING, ONLINE
}
