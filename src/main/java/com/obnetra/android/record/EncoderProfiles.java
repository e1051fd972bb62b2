/*
 * Picks a recorder video codec, audio codec and container from a fixed table of five encoder
 * profiles, and exposes the matching file extension and signalling codec numbers. The constructor
 * chooses the starting index from the recording.codec_profile system property or the
 * QikUtil.support23() check. Callers can then step forward with hasNextProfile and nextProfile, or
 * set an index directly. Every getter reads the entry at the current index.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.media.MediaRecorder;

import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.HashMap;

public class EncoderProfiles {

	public static final String EXT_3GP = ".3gp";
	public static final String EXT_MP4 = ".mp4";
	
    private static final String TAG =
    	EncoderProfiles.class.getSimpleName();

    private class EncoderProfile {
    	final int mVideoCodec;
    	final int mAudioCodec;
    	final int mFileFormat;

    	EncoderProfile(int videoCodec, int audioCodec, int fileFormat) {
    		mVideoCodec = videoCodec;
    		mAudioCodec = audioCodec;
    		mFileFormat = fileFormat;
    	}

    	public final String getExtension() {
    		// Only THREE_GPP yields .3gp; every other container yields .mp4.
    		return mFileFormat == MediaRecorder.OutputFormat.THREE_GPP ? ".3gp" : ".mp4";
    	}
    }
    /**
     * Index order matters: the constructor maps setting names to indices 0 to 4, and nextProfile
     * walks toward the end, so from index 2 the sequence is MPEG4+AMR, then H.263, then the 3D
     * entry at 4.
     */
    final EncoderProfile[] ENCODER_PROFILES = {
        // H.264
        new EncoderProfile(
            MediaRecorder.VideoEncoder.H264,
            MediaRecorder.AudioEncoder.AAC,
            MediaRecorder.OutputFormat.MPEG_4),
        // MPEG4 + AAC
        new EncoderProfile(
            MediaRecorder.VideoEncoder.MPEG_4_SP,
            MediaRecorder.AudioEncoder.AAC,
            MediaRecorder.OutputFormat.MPEG_4),
        // MPEG4 + AMR
        new EncoderProfile(
            MediaRecorder.VideoEncoder.MPEG_4_SP,
            MediaRecorder.AudioEncoder.AMR_NB,
            MediaRecorder.OutputFormat.THREE_GPP),
        // H.263
        new EncoderProfile(
            MediaRecorder.VideoEncoder.H263,
            MediaRecorder.AudioEncoder.AMR_NB,
            MediaRecorder.OutputFormat.THREE_GPP),
        // 3D
        new EncoderProfile(
            MediaRecorder.VideoEncoder.H264,
            MediaRecorder.AudioEncoder.AAC,
            MediaRecorder.OutputFormat.MPEG_4)
    };
	int mEncoderProfile = 0;

	private static final String CODEC_PROFILE_H264     = "h264";
	private static final String CODEC_PROFILE_H263     = "h263";
	private static final String CODEC_PROFILE_MPEG_AAC = "mpeg_aac";
	private static final String CODEC_PROFILE_MPEG_AMR = "mpeg_amr";
	private static final String CODEC_PROFILE_3D = "3d";

	public boolean hasNextProfile() {
		// True while the index is below 4, the last table position.
		return mEncoderProfile < (ENCODER_PROFILES.length - 1);
		}

	private static final String RECORDING_PROFILE =
			"recording.codec_profile";

	/**
	 * Does no bounds check, so callers check hasNextProfile first to keep the getters inside the
	 * table.
	 */
	public void nextProfile() {
		++mEncoderProfile;
		QLog.d(TAG, "Switching to profile #" + mEncoderProfile);
		}

	public EncoderProfiles(final Context context) {
		String profile = System.getProperty(RECORDING_PROFILE);

		// "3d" takes priority over every other setting; otherwise support23 forces H.264 even when
		// h263 or an mpeg value is set. With the property unset on a device without support23, the
		// index falls to 2.
		if (CODEC_PROFILE_3D.equals(profile)) {
			mEncoderProfile = 4;
			}
		else if (CODEC_PROFILE_H264.equals(profile) || isH264Device()) {
			mEncoderProfile = 0;
			}
		else if (CODEC_PROFILE_H263.equals(profile)) {
			mEncoderProfile = 3;
			}
		else if (CODEC_PROFILE_MPEG_AMR.equals(profile)) {
			mEncoderProfile = 2;
			}
		else if (CODEC_PROFILE_MPEG_AAC.equals(profile)) {
			mEncoderProfile = 1;
			}
		else {
			mEncoderProfile = 2;
			QLog.w(TAG, "Warning! profile for recording.json var 'codec_profile' is not specified");
			}
		QLog.d(TAG, "Choosing profile " + mEncoderProfile);
		}

	public String getExtension() {
		return ENCODER_PROFILES[mEncoderProfile].getExtension();
		}

	@Override
	public String toString() {
		return "EncoderProfile: vc=" + ENCODER_PROFILES[mEncoderProfile].mVideoCodec
				+ " ac=" + ENCODER_PROFILES[mEncoderProfile].mAudioCodec
				+ " ff=" + ENCODER_PROFILES[mEncoderProfile].mFileFormat;
		}

	private boolean isH264Device() {
		return QikUtil.support23();
		}

	/**
	 * Only logs the current index; it changes no state.
	 */
	public void update() {
		QLog.v(TAG, "Using profile #" + mEncoderProfile);
		}

	public int getVideoCodec() {
		return ENCODER_PROFILES[mEncoderProfile].mVideoCodec;
		}

	public int getAudioCodec() {
		return ENCODER_PROFILES[mEncoderProfile].mAudioCodec;
		}

	public int getContainerType() {
		return ENCODER_PROFILES[mEncoderProfile].mFileFormat;
		}

	public int getSignallingVideoCodec() {
		// Maps the current recorder video codec through the signallingVideoCodec table below.
		return signallingVideoCodec.get(getVideoCodec()).intValue();
		}

	public int getSignallingAudioCodec() {
		return signallingAudioCodec.get(getAudioCodec()).intValue();
		}

	/**
	 * Must be 0 to 4 for the getters to index the table.
	 */
	void setProfile(int profile) {
		mEncoderProfile = profile;
		}

	// key/value pairs: recorder codec -> signalling codec
	public static final HashMap<Integer, Integer> signallingVideoCodec = CollectionUtils.newMap(new Integer[] {
			2,  2,
			3,  0,
			1,  1
			});

	/**
	 * Same recorder-to-signalling key/value layout as the video map above.
	 */
	public static final HashMap<Integer, Integer> signallingAudioCodec = CollectionUtils.newMap(new Integer[] {
			3, 2,
			1, 0
			});
	
	}
