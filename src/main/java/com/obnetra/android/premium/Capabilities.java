/*
 * Holds the feature flags and upload counters read from one JSON document, and keeps the raw text
 * so toString returns it unchanged. Instances come only from the two static builders: build parses
 * a string, and buildClean keeps the field defaults, with every flag off except limited, and both
 * counts at zero. The only code that sets the fields is parse, which only build calls, so a built
 * instance does not change afterwards.
 */
package com.obnetra.android.premium;

import org.json.JSONException;
import org.json.JSONObject;

public class Capabilities {
	
	private boolean videoMail = false;
	private boolean cameraRollEnabled = false;
	private int currentCount = 0;
	private int maxLimit = 0;
	/**
	 * Defaults to true, so a clean instance, or a document without video_upload_options, reads as
	 * limited.
	 */
	private boolean limited = true;
	private boolean uploadingAllowed = false;
	private boolean hdVideoRecording = false;
	
	/**
	 * Left false unless the free_premium_used object is present; each is then true when its key
	 * exists and is not null, whatever its value.
	 */
	private boolean docomoPremium;
	private boolean sprintPremium;
	
	private String json = null;
	
	private static final String FREE_PREMIUM_USED_KEY      = "free_premium_used";
	private static final String VIDEO_MAIL_KEY             = "video_mail";
	private static final String CAMERA_ROLL_USAGE_KEY      = "camera_roll_usage";
	private static final String VIDEO_UPLOAD_OPTIONS_KEY   = "video_upload_options";
	private static final String CURRENT_VIDEOS_COUNT_KEY   = "current_count";
	private static final String VIDEO_UPLOAD_LIMIT_KEY     = "max_limit";
	private static final String VIDEO_UPLOADING_LIMITED_KEY= "is_limited";
	private static final String UPLOADING_ALLOWED_KEY      = "video_upload";
	private static final String HD_VIDEO_RECORDING_KEY     = "hd_video_recording";
	private static final String DOCOMO_KEY      = "docomo";
	private static final String SPRINT_KEY      = "sprint";


	//{
	//	"video_mail": false,
	//	"camera_roll_usage": true
	//	"video_upload_options":
	//		{
	//		"current_count": 1,
	//		"is_limited": false,
	//		"max_limit": 1000
	//		}
	//}
	
	//
	// constructors & builders
	//
	private Capabilities() { }
	
	/**
	 * Throws JSONException on malformed text, or when video_mail or camera_roll_usage is missing
	 * or not a boolean, so a partly filled instance is never returned.
	 */
	public static Capabilities build(String json) throws JSONException {
		Capabilities caps= new Capabilities();
		caps.parse(json);
		return caps;
	}
	
	/**
	 * toString on this instance returns null, since no text was ever stored.
	 */
	public static Capabilities buildClean() {
		Capabilities caps= new Capabilities();
		return caps;
	}

	//
	// parsing
	//
	private void parse(String json) throws JSONException {
		// Stored before parsing; if parsing throws, build passes the exception on and the instance
		// is discarded.
		this.json= json;
		JSONObject root = new JSONObject(json);
		videoMail = root.getBoolean(VIDEO_MAIL_KEY);
		cameraRollEnabled = root.getBoolean(CAMERA_ROLL_USAGE_KEY);
		if (!root.isNull(VIDEO_UPLOAD_OPTIONS_KEY)) {
			JSONObject voo =root.getJSONObject(VIDEO_UPLOAD_OPTIONS_KEY);
			// Inside video_upload_options, current_count and is_limited are required, while
			// max_limit may be absent or null, which leaves maxLimit at 0.
			currentCount = voo.getInt(CURRENT_VIDEOS_COUNT_KEY);
			limited = voo.getBoolean(VIDEO_UPLOADING_LIMITED_KEY);
			if (!voo.isNull(VIDEO_UPLOAD_LIMIT_KEY)) {
				maxLimit = voo.getInt(VIDEO_UPLOAD_LIMIT_KEY);
			}
		}
		if (!root.isNull(UPLOADING_ALLOWED_KEY)) {
			uploadingAllowed = root.getBoolean(UPLOADING_ALLOWED_KEY);
		}
		
		if (!root.isNull(HD_VIDEO_RECORDING_KEY)) {
			hdVideoRecording = root.getBoolean(HD_VIDEO_RECORDING_KEY);
		}
		if (!root.isNull(FREE_PREMIUM_USED_KEY)) {
			JSONObject voo =root.getJSONObject(FREE_PREMIUM_USED_KEY);
			docomoPremium = !voo.isNull(DOCOMO_KEY);
			sprintPremium = !voo.isNull(SPRINT_KEY);
		}
	}
	
	//
	// trivial getters
	//

	public boolean isVideoMailSupported() {
		return videoMail;
	}
	
	public int getCurrentCount() {
		return currentCount;
	}
	
	public int getMaxLimit() {
		return maxLimit;
	}
	
	public boolean isLimited() {
		return limited;
	}
	
	boolean isDocomoPremiumUsed() {
        return docomoPremium;
    }
    
    public boolean isSprintPremiumUsed() {
        return sprintPremium;
    }
	
	public boolean isCameraRollEnabled() {
		return cameraRollEnabled;
	}
	
	public boolean isUploadingAllowed() {
		return uploadingAllowed;
	}
	
    public boolean isHDRecordingAllowed() {
        return hdVideoRecording;
    }
	
	public String toString() {
		return json;
	}
}
