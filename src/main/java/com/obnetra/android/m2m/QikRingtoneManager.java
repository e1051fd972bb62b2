package com.obnetra.android.m2m;

import android.content.Context;
import android.media.MediaPlayer;

import com.obnetra.android.utilities.QLog;

/**
 * Plays a ring from res/raw over and over while a call rings.
 */
public class QikRingtoneManager {

	private static final String TAG = "QikRingtoneManager";

	private final Context context;
	private final int ring;
	private MediaPlayer player;

	/**
	 * @param ring the raw resource of the ring
	 */
	public QikRingtoneManager(Context context, int ring) {
		this.context = context;
		this.ring = ring;
	}

	/**
	 * Loads the ring. A ring that can't be played leaves the call silent.
	 */
	public void init() {
		player = MediaPlayer.create(context, ring);
		if (player == null) {
			QLog.w(TAG, "The ring can't be played");
		} else {
			player.setLooping(true);
		}
	}

	public void play() {
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	public void stop() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void shutdown() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
