package com.obnetra.android.network;

public interface NetworkConstants {

	/**
	 * Outcome of sending a stream or file start request.
	 */
	enum StartStreamResult {
		OK,
		BAD_STREAM,
		NO_CONNECTION
	}
}
