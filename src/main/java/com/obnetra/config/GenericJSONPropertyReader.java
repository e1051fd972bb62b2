/*
 * Flattens the chosen profiles of a JSON properties object into system properties. Profile names
 * are taken in the order given, and each one the object contains has its nested objects walked.
 * Every string leaf is set through DeviceProfile.setProperty under a dotted key, so a later
 * profile overrides an earlier one for the same key.
 */
package com.obnetra.config;

import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

public class GenericJSONPropertyReader implements JSONPropertyReader {
	private static final String TAG = "GenericJSONPropertyReader";
	String keyPrefix;
	int lastLevel = 0;
	
	private void readPropertiesFromObject(JSONObject object, String keyPrefix) {
		
		Iterator<String> iterator = object.keys();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				Object value = object.get(key); 
			
				String localKey = (keyPrefix == null)? key : keyPrefix+"."+key;
				
				// With prefix cam, {"video":{"fps":"30"}} yields cam.video.fps = 30; numbers,
				// booleans and arrays are skipped, since only strings are set.
				if (value instanceof JSONObject) {
					readPropertiesFromObject((JSONObject)value, localKey);					
				} else if (value instanceof String) {
					DeviceProfile.setProperty(localKey, (String)value);
				}
			} catch (Exception ex) {
				Log.e(TAG,"error parsing "+key);
			}
		}
	}
		
	public void readProperties(JSONObject object,
			Collection<String> keys, String keyPrefix) {
		if (object == null) return;
		
		try {
			for (String key : keys) {
				if (object.has(key)) {
					try {
						readPropertiesFromObject(object.getJSONObject(key), keyPrefix);
					} catch (Exception ex) {
						Log.e(TAG, "Error parsing profile: " + key + ", skipped!" );
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error parsing property file");
		}
	}
	
}
