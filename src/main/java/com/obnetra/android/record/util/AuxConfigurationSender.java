package com.obnetra.android.record.util;

import android.hardware.Camera;
import android.util.Base64;

import com.obnetra.android.record.Quality;
import com.obnetra.android.utilities.QLog;

/**
 * Reports, on developer devices, the configuration that a recording of one quality came out with:
 * camera parameters, rotation and decoder configuration. It goes to the app's log, which the
 * upload service sends to the server.
 */
public class AuxConfigurationSender {

	private static final String TAG = "AuxConfiguration";

	private final Quality quality;
	private Camera.Parameters cameraParameters;
	private byte[] videoAux;
	private byte[] audioAux;
	private int rotation;

	public AuxConfigurationSender(Quality quality) {
		this.quality = quality;
	}

	public void setCameraParameters(Camera.Parameters cameraParameters) {
		this.cameraParameters = cameraParameters;
	}

	public void setVideoAux(byte[] videoAux) {
		this.videoAux = videoAux;
	}

	public void setAudioAux(byte[] audioAux) {
		this.audioAux = audioAux;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void send() {
		QLog.i(TAG, "quality=" + quality + " rotation=" + rotation
				+ " video_aux=" + Base64.encodeToString(videoAux, Base64.NO_WRAP)
				+ " audio_aux=" + Base64.encodeToString(audioAux, Base64.NO_WRAP)
				+ " camera=" + cameraParameters.flatten());
	}
}
