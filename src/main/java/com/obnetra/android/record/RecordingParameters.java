package com.obnetra.android.record;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import com.obnetra.android.record.parameters.RecordingParametersNew;
import com.obnetra.android.record.parameters.RecordingParametersNew.RecordingQuality;

/**
 * Recording parameters of one {@link Quality}: the {@link RecordingParametersNew} of the matching
 * recording quality, plus the decoder configuration (aux) last seen in a file of that quality.
 */
public class RecordingParameters {

	private static final String PREFIX = "recording.";

	private static final Map<Quality, String[]> aux = new HashMap<Quality, String[]>();

	private final Quality quality;

	private final RecordingParametersNew params;

	private RecordingParameters(Quality quality) {
		this.quality = quality;
		this.params = RecordingParametersNew.getRecordingParameters(toRecordingQuality(quality));
	}

	public static RecordingParameters getRecordingParameters(Quality quality) {
		return new RecordingParameters(quality);
	}

	static RecordingQuality toRecordingQuality(Quality quality) {
		switch (quality) {
		case FFC:
			return RecordingQuality.FFC;
		case C3D:
			return RecordingQuality.C3G;
		case HD:
			return RecordingQuality.HIGH;
		default:
			return RecordingQuality.MEDIUM;
		}
	}

	private String property(String key) {
		return System.getProperty(PREFIX + RecordingParametersNew.QualityPrefix(params.getType()) + key);
	}

	/**
	 * @return true when the device profile turns this quality off ("recording.<quality>.disabled")
	 */
	public boolean isQualityDisabled() {
		return Boolean.parseBoolean(property("disabled"));
	}

	/**
	 * @return true when the device profile gives no video settings for this quality
	 */
	public boolean isQualityUnspecified() {
		return property("video") == null;
	}

	/**
	 * Keeps the video and audio decoder configuration (Base64) and rotation of the latest file
	 * recorded in this quality, for a live stream that starts before its file is finished.
	 */
	public static synchronized void updateAux(Quality quality, String videoAux, String audioAux, int rotation) {
		aux.put(quality, new String[] { videoAux, audioAux, String.valueOf(rotation) });
	}

	/**
	 * @return the video decoder configuration kept by {@link #updateAux}, or null
	 */
	public byte[] getVideoAux() {
		return getAux(0);
	}

	public byte[] getAudioAux() {
		return getAux(1);
	}

	private byte[] getAux(int index) {
		String[] kept;
		synchronized (RecordingParameters.class) {
			kept = aux.get(quality);
		}
		return kept == null || kept[index] == null ? null : Base64.decode(kept[index], Base64.DEFAULT);
	}

	public int getWidth() {
		return params.getWidth();
	}

	public int getHeight() {
		return params.getHeight();
	}

	public int getBitrate() {
		return params.getBitrate();
	}

	public int getFramerate() {
		return params.getFramerate();
	}

	public int getDisplayOrientation() {
		return params.getDisplayOrientation();
	}

	public Map<String, String> getCustom() {
		return params.getCustom();
	}
}
