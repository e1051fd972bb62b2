/*
 * Turns raw bytes from the server into commands and routes them. onDataReceived decodes the text,
 * splits it into JSON objects and dispatches each one by its command field to the handler
 * subscribed for that name. onConnected and onDisconnected notify every handler. Handlers are held
 * weakly, so subscribing doesn't keep them alive, and a collected handler just leaves its command
 * unhandled.
 */
package com.obnetra.proto;

import com.obnetra.utils.JSONTextParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandParser {

	private static final Logger logger = LoggerFactory.getLogger("QikEngineService");
	private final JSONTextParser parser = new JSONTextParser();

	/**
	 * One handler per command name; subscribing again for the same name replaces the earlier
	 * handler.
	 */
	private Map<String, WeakReference<ServerCommandHanlder>> handlers = new HashMap<String, WeakReference<ServerCommandHanlder>>();

	public void onDataReceived(byte[] data, int size) {
		// process data only if [size]>0
		if (size <= 0)
			return;

		// Decodes with the platform default charset.
		String dataStr = new String(data, 0, size);

		logger.info("server: " + dataStr);

		List<JSONObject> commands = parser.parse(dataStr);
		for (JSONObject jsonobject : commands) {
			try {
				// An object without a command field throws here and is logged, and the rest of the
				// batch is still dispatched.
				String cmd = jsonobject.getString("command");
				logger.info("command: " + cmd);
				onServerCommand(cmd, jsonobject);

			} catch (JSONException e) {
				logger.error("JSON exception", e);
			}
		}
	}

	public void onServerCommand(String command, JSONObject jsonobject) {
		WeakReference<ServerCommandHanlder> reference;
		synchronized (this) {
			// Only the lookup is locked; the handler runs outside the lock, so it may subscribe or
			// unsubscribe while handling.
			reference = handlers.get(command);
		}
		ServerCommandHanlder handler = (reference != null) ? reference.get() : null;
		if (handler != null) {
			handler.onServerCommand(jsonobject);
		} else {
			logger.info("command: " + command + " unhandled");
		}
	}

	public void onConnected() {
		// A handler subscribed under several command names appears once per name and is notified
		// that many times.
		for (WeakReference<ServerCommandHanlder> reference : references()) {
			ServerCommandHanlder handler = (reference != null) ? reference.get() : null;
			if (handler != null) {
				handler.onConnected();
			}
		}
	}

	public void onDisconnected() {
		for (WeakReference<ServerCommandHanlder> reference : references()) {
			ServerCommandHanlder handler = (reference != null) ? reference.get() : null;
			if (handler != null) {
				handler.onDisconnected();
			}
		}
	}

	/** A copy of the handlers, so that subscribing while they are notified cannot break the loop. */
	private synchronized List<WeakReference<ServerCommandHanlder>> references() {
		return new ArrayList<WeakReference<ServerCommandHanlder>>(handlers.values());
	}

	public synchronized void subscribeHandler(String command,
			ServerCommandHanlder handler) {
		handlers.put(command, new WeakReference<ServerCommandHanlder>(handler));
	}

	public synchronized void unsubscribeAll() {
		handlers.clear();
	}
	
	

}
