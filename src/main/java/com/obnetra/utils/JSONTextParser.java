package com.obnetra.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits text read from a socket into whole JSON objects. A chunk may end inside an object: that
 * tail is kept and completed by the next call. Text between objects is skipped.
 */
public class JSONTextParser {

	private final Logger logger;

	private String tail = "";

	public JSONTextParser() {
		this("JSONTextParser");
	}

	public JSONTextParser(String tag) {
		logger = LoggerFactory.getLogger(tag);
	}

	/**
	 * @return the objects completed by this chunk, in order; a complete one that is not valid
	 *         JSON is logged and dropped
	 */
	public synchronized List<JSONObject> parse(String chunk) {
		String text = tail + chunk;
		List<JSONObject> objects = new ArrayList<JSONObject>();
		int depth = 0;
		int start = -1;
		boolean inString = false;
		boolean escaped = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (inString) {
				if (escaped) {
					escaped = false;
				} else if (c == '\\') {
					escaped = true;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = depth > 0;
			} else if (c == '{') {
				if (depth++ == 0) {
					start = i;
				}
			} else if (c == '}' && depth > 0 && --depth == 0) {
				String object = text.substring(start, i + 1);
				try {
					objects.add(new JSONObject(object));
				} catch (JSONException e) {
					logger.warn("Not a JSON object: " + object, e);
				}
			}
		}
		tail = depth > 0 ? text.substring(start) : "";
		return objects;
	}
}
