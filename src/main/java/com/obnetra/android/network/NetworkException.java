package com.obnetra.android.network;

/**
 * Sending to the edge server failed; the connection is to be dropped and made again.
 */
public class NetworkException extends Exception {
	private static final long serialVersionUID = 1L;
}
