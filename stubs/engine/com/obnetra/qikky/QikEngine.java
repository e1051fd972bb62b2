// Stand-in for the native video-call engine (com.obnetra.qikky is outside code). It plays no media:
// it registers the signed-in user at the stub server's call service and carries conversations
// through it. Only the members the app calls are here.
package com.obnetra.qikky;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The video-call engine, one per process. While a {@link QikEngineLockManager} holds it, it keeps a
 * connection to the call service at Hosts.m2m_hosts()/m2m_ports() and is online (state 26) once
 * the service has registered the device's user. Listeners are called on the main thread; a net
 * status listener gets the current state as soon as it is added.
 * <p>
 * The call service speaks one JSON object per line. The engine sends {"cmd":"register",
 * "device_id"}, {"cmd":"call","conv","to"}, {"cmd":"accept","conv","token"} and {"cmd":"end",
 * "conv"}; the service answers {"cmd":"registered","user"} and {"cmd":"created","conv","result"}
 * (0, or 1 for an unknown user) and sends {"cmd":"update","conv","conv_state","party_state",
 * "reason","party"} as the conversation goes on.
 */
public class QikEngine {

	private static final String TAG = "QikEngine";

	public static final int STATE_OFFLINE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_REGISTERED = 26;

	/** The UI message that carries the result of creating a conversation in arg1 (0 = created). */
	public static final int MSG_CONVERSATION_CREATED = 44;

	private static final long RETRY_MILLIS = 3000;

	public static volatile int CONN_STATE = STATE_OFFLINE;

	public interface ConversationUpdateListener {
		void onConversationUpdate(String conversationId, int convType, int convState, String partyId, int convFlags,
				int convCount, String domainName, String myReqId, int partyState, String partyName, int partySubState);
	}

	/**
	 * Both forms are called on every change; a listener implements the one it needs.
	 */
	public interface onNetStatusChangedListener {
		default void onNetStateChanged(int state) {
		}

		default void onNetStateChanged(NativeNetworkState state) {
		}
	}

	private static QikEngine instance;
	/** UI handlers by slot. */
	private static final Map<Integer, Handler> uiHandlers = new LinkedHashMap<Integer, Handler>();

	private final CopyOnWriteArrayList<ConversationUpdateListener> conversationListeners = new CopyOnWriteArrayList<ConversationUpdateListener>();
	/** The net status listeners, each with the state it was told last. */
	private final Map<onNetStatusChangedListener, Integer> netListeners = new LinkedHashMap<onNetStatusChangedListener, Integer>();
	/** Writes to the call service, off the caller's thread. */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "qik-engine-writer");
		thread.setDaemon(true);
		return thread;
	});
	/** Lines sent while not registered; they go out once the user is registered. */
	private final List<String> pending = new ArrayList<String>();
	/** Counts connect and disconnect calls, so that a connection loop of an earlier one stops. */
	private int generation;
	private boolean wanted;
	private Socket socket;
	private String activeConversation;

	public static synchronized boolean checkInstance() {
		return instance != null;
	}

	public static synchronized QikEngine getInstance() {
		if (instance == null) {
			instance = new QikEngine();
		}
		return instance;
	}

	/**
	 * Sets the handler of a slot; a null handler empties the slot.
	 */
	public static void setUIHandler(Handler handler, int slot) {
		synchronized (uiHandlers) {
			if (handler == null) {
				uiHandlers.remove(slot);
			} else {
				uiHandlers.put(slot, handler);
			}
		}
	}

	/** Removes this handler from whatever slot holds it, and no other. */
	public static void removeUIHandler(Handler handler) {
		synchronized (uiHandlers) {
			uiHandlers.values().removeIf(h -> h == handler);
		}
	}

	public static String getStateName(int state) {
		switch (state) {
		case STATE_OFFLINE:
			return "OFFLINE";
		case STATE_CONNECTING:
			return "CONNECTING";
		case STATE_REGISTERED:
			return "REGISTERED";
		default:
			return "STATE_" + state;
		}
	}

	/**
	 * Reads an int setting that a preference screen may have stored as text.
	 */
	public static int getPrefInt(SharedPreferences prefs, String key, int defaultValue) {
		try {
			return prefs.getInt(key, defaultValue);
		} catch (ClassCastException e) {
			try {
				return Integer.parseInt(prefs.getString(key, ""));
			} catch (NumberFormatException n) {
				return defaultValue;
			}
		}
	}

	public int getConnectionState() {
		return CONN_STATE;
	}

	// Connection, driven by QikEngineLockManager

	synchronized void connect() {
		if (!wanted) {
			wanted = true;
			final int run = ++generation;
			Thread thread = new Thread(() -> run(run), "qik-engine");
			thread.setDaemon(true);
			thread.start();
		}
	}

	synchronized void disconnect() {
		wanted = false;
		generation++;
		pending.clear();
		activeConversation = null;
		close(socket);
		setState(STATE_OFFLINE);
	}

	private synchronized boolean current(int run) {
		return wanted && run == generation;
	}

	private void run(int run) {
		for (int attempt = 0; setState(run, STATE_CONNECTING); attempt++) {
			String[] hosts = Hosts.m2m_hosts();
			int[] ports = Hosts.m2m_ports();
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(hosts[attempt % hosts.length], ports[attempt % ports.length]), 10000);
				synchronized (this) {
					if (!current(run)) {
						break;
					}
					socket = s;
				}
				write(s, message("register", "device_id", QikUtil.getDeviceId()));
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					handle(run, s, new JSONObject(line));
				}
			} catch (IOException | JSONException e) {
				QLog.d(TAG, "call service: " + e);
			} finally {
				close(s);
			}
			synchronized (this) {
				if (socket == s) {
					socket = null;
				}
				if (!setState(run, STATE_OFFLINE)) {
					return;
				}
				activeConversation = null;
			}
			try {
				Thread.sleep(RETRY_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void handle(int run, Socket s, JSONObject m) {
		String cmd = m.optString("cmd");
		final String conv = m.optString("conv");
		if (!current(run)) {
			return;
		}
		if ("registered".equals(cmd)) {
			synchronized (this) {
				if (setState(run, STATE_REGISTERED)) {
					for (String line : pending) {
						send(s, line);
					}
					pending.clear();
				}
			}
		} else if ("created".equals(cmd)) {
			int result = m.optInt("result");
			if (result != 0) {
				endOf(conv);
			}
			List<Handler> handlers;
			synchronized (uiHandlers) {
				handlers = new ArrayList<Handler>(uiHandlers.values());
			}
			for (Handler h : handlers) {
				h.sendMessage(h.obtainMessage(MSG_CONVERSATION_CREATED, result, 0, conv));
			}
		} else if ("update".equals(cmd)) {
			final int convState = m.optInt("conv_state");
			final int partyState = m.optInt("party_state");
			final int reason = m.optInt("reason");
			final String party = m.optString("party");
			if ((partyState & 0xC0) != 0 || (convState >= 4 && convState <= 6)) {
				endOf(conv);
			}
			onMain(() -> {
				for (ConversationUpdateListener l : conversationListeners) {
					l.onConversationUpdate(conv, 0, convState, party, 0, 2, "", "", partyState, party, reason);
				}
			});
		}
	}

	private synchronized void endOf(String conv) {
		if (conv.equals(activeConversation)) {
			activeConversation = null;
		}
	}

	/**
	 * Sets the state unless the connection loop is an earlier one.
	 *
	 * @return whether the loop is current
	 */
	private synchronized boolean setState(int run, int state) {
		if (current(run)) {
			setState(state);
			return true;
		}
		return false;
	}

	private void setState(int state) {
		if (CONN_STATE != state) {
			CONN_STATE = state;
			onMain(() -> {
				List<onNetStatusChangedListener> listeners;
				synchronized (netListeners) {
					listeners = new ArrayList<onNetStatusChangedListener>(netListeners.keySet());
				}
				for (onNetStatusChangedListener l : listeners) {
					tell(l);
				}
			});
		}
	}

	/** Tells the listener the current state, unless that is what it was told last. */
	private void tell(onNetStatusChangedListener l) {
		int state = CONN_STATE;
		synchronized (netListeners) {
			Integer told = netListeners.get(l);
			if (told == null || told == state) {
				return;
			}
			netListeners.put(l, state);
		}
		l.onNetStateChanged(state);
		l.onNetStateChanged(state == STATE_REGISTERED ? NativeNetworkState.ONLINE
				: state == STATE_CONNECTING ? NativeNetworkState.CONNECTING : NativeNetworkState.OFFLINE);
	}

	private static void onMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// Conversations

	/**
	 * Calls the user; the result of creating the conversation comes as UI message 44.
	 *
	 * @return the new conversation's id
	 */
	public String createConversation(String userName) {
		String conv = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			activeConversation = conv;
		}
		send(message("call", "conv", conv, "to", userName));
		return conv;
	}

	/** Accepts the incoming conversation the call service announced with this token. */
	public void joinConversation(String conv, String token) {
		synchronized (this) {
			activeConversation = conv;
		}
		send(message("accept", "conv", conv, "token", token));
	}

	/** Hangs up, cancels or refuses the conversation. */
	public void endConversation(String conv) {
		endOf(conv);
		send(message("end", "conv", conv));
	}

	/** Hangs up the conversation in progress, if any. */
	public void stopCall() {
		String conv;
		synchronized (this) {
			conv = activeConversation;
		}
		if (conv != null) {
			endConversation(conv);
		}
	}

	private synchronized void send(String line) {
		if (CONN_STATE == STATE_REGISTERED && socket != null) {
			send(socket, line);
		} else if (wanted) {
			pending.add(line);
		}
	}

	private void send(final Socket s, final String line) {
		writer.execute(() -> {
			try {
				write(s, line);
			} catch (IOException e) {
				close(s);
			}
		});
	}

	private static void write(Socket s, String line) throws IOException {
		OutputStream out = s.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String message(String cmd, String... keysAndValues) {
		JSONObject m = new JSONObject();
		try {
			m.put("cmd", cmd);
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				m.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return m.toString();
	}

	private static void close(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException ignored) {
		}
	}

	// Listeners

	public void setOnConversationUpdateListener(ConversationUpdateListener listener) {
		conversationListeners.addIfAbsent(listener);
	}

	public void removeOnConversationUpdateListener(ConversationUpdateListener listener) {
		conversationListeners.remove(listener);
	}

	public void addOnNetStatusChangedListener(onNetStatusChangedListener listener) {
		synchronized (netListeners) {
			if (!netListeners.containsKey(listener)) {
				netListeners.put(listener, -1);
			}
		}
		tell(listener);
	}

	public void removeOnNetStatusChangedListener(onNetStatusChangedListener listener) {
		synchronized (netListeners) {
			netListeners.remove(listener);
		}
	}

	// Media: the stand-in has none.

	public boolean getAecEnabled() {
		return false;
	}

	public void setTestMode(boolean testMode) {
	}

	public void setHeadSetOn(boolean on) {
	}

	public void startAudioTrace(int mode, int seconds) {
	}

	public void stopAudioTrace() {
	}

	public void startAudioPlayback() {
	}

	public void stopAudioPlayback() {
	}

	public void startAudioCapture() {
	}

	public void stopAudioCapture() {
	}

	public void startVideoPlayback() {
	}

	public void stopVideoPlayback() {
	}

	public void startVideoCapture() {
	}

	public void stopVideoCapture() {
	}

	public void startPreview() {
	}

	public void stopPreview() {
	}

	public void setPlayerSurface(Surface surface, int width, int height) {
	}

	public void lockVideoHardware() {
	}

	public void releaseVideoHardware() {
	}

	public void cameraRotate(int orientation) {
	}
}
