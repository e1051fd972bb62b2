package com.obnetra.android.metrics.cdr;

/**
 * Why a video call ended, as the call records log it.
 */
public final class CallFinishReasons {

	/** The user ended the call, cancelled it while it rang, or declined it. */
	public static final int USER_HANGUP = 10;
	/** The other party ended or refused the call. */
	public static final int REMOTE_END = 11;
	/** An incoming call rang unanswered. */
	public static final int NO_ANSWER = 12;
	/** The engine lost the call service. */
	public static final int NETWORK_OFFLINE = 13;
	/** Another app took the audio for good. */
	public static final int AUDIO_FOCUS_LOST = 15;
	/** The call was dropped from outside the call screen. */
	public static final int CALL_DROP = 16;
	/** The call screen was destroyed. */
	public static final int SCREEN_CLOSED = 30;

	private CallFinishReasons() {
	}

	public static String toString(int code) {
		switch (code) {
		case USER_HANGUP:
			return "user hang-up";
		case REMOTE_END:
			return "remote end";
		case NO_ANSWER:
			return "no answer";
		case NETWORK_OFFLINE:
			return "network offline";
		case AUDIO_FOCUS_LOST:
			return "audio focus lost";
		case CALL_DROP:
			return "call dropped";
		case SCREEN_CLOSED:
			return "screen closed";
		default:
			return "reason " + code;
		}
	}
}
