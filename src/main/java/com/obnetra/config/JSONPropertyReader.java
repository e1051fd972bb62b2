package com.obnetra.config;

import java.util.Collection;

import org.json.JSONObject;

/**
 * Sets properties from the PROPERTIES object of a profile file, for the device's profiles; a file
 * may name its own reader class under READER.
 */
public interface JSONPropertyReader {

	/**
	 * @param properties the file's PROPERTIES object, keyed by profile name
	 * @param profiles the device's profiles
	 * @param prefix the file's PREFIX for the property names, or null
	 */
	void readProperties(JSONObject properties, Collection<String> profiles, String prefix);
}
