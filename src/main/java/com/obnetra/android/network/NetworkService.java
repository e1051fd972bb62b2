package com.obnetra.android.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.Status;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.metrics.Events;
import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.network.sm.NetworkStateSignal;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatus;
import com.obnetra.android.premium.PremiumStatusStorage;
import com.obnetra.android.record.ChatMessage;
import com.obnetra.android.utilities.Constants;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Version;

/**
 * Main service class
 */
public class NetworkService extends Service implements INetworkService, ServerPacketHandler.INetworkEventsHandler, SenderThread.SenderCallback {

	/**
	 * NetworkService commands
	 */
	public static final int STREAM_UUID = 200;
	public static final int MEMORY_FULL = 800;

	public static final int VERSION_BLOCKED = 666;
	public static final int SHOW_UPDATE_MESSAGE = 667;
	public static final int YOU_ARE_LIVE = 668;
	public static final int CHAT_MESSAGE = 99;
	public static final int CONNECTION_PROGRESS = 300;
	public static final int CONNECTION_ONLINE = 301;
	public static final int CONNECTION_OFFLINE = 302;

	/**
	 * The intent with this action has the service fetch the capabilities again;
	 * CAPS_RECEIVED_FILTER matches the broadcast that follows once they are stored.
	 */
	private static final String ACTION_UPDATE_CAPABILITIES = "com.obnetra.android.intent.UPDATE_CAPABILITIES";
	private static final String ACTION_CAPS_RECEIVED = "com.obnetra.android.intent.CAPS_RECEIVED";
	private static final String EXTRA_FORCE = "force";
	public static final IntentFilter CAPS_RECEIVED_FILTER = new IntentFilter(ACTION_CAPS_RECEIVED);

	private static final String NOTIFICATION_CHANNEL = "network";
	/**
	 * How long the session start waits for the server's answer before the connection counts as
	 * failed, in ms
	 */
	private static final int SESSION_TIMEOUT = 30000;
	
	/**
	 * Used for qLog debugging
	 */
	private static final String TAG = "NetworkService";
	/**
	 * Used as Event manager
	 */
	private static NetworkEventDispatcher eventDispatcher;
	/**
	 * Instance of NetworkMonitor, only created when we are connected to edge server
	 */
	private NetworkMonitor mNetworkMonitor;
	private volatile SenderThread mSenderThread;
	private ServerPacketHandler mPacketHandler;
	
	private PackageManager mPackageManager;
	private int mRunCount = 0;

	private ConnectionContext mConnectionContext;

	private VideoCameraCallback mVideoCamera;

	private SignallingClient mSignallingClient = new SignallingClient();

	private NetworkServiceBinder mBinder;

	private final NetworkServiceInfo mServiceInfo = new NetworkServiceInfo();

	/**
	 * The intent that arrived while offline; processIntentOnConnection runs it once online.
	 */
	private volatile Intent mDeferredIntent;

	private final Terminator sessionTerminator = new Terminator(SESSION_TIMEOUT, 1);
	private volatile Terminator.Mark mSessionMark;
	private final Runnable sessionTimeout = new Runnable() {
		public void run() {
			QLog.w(TAG, "No answer to the session start");
			mStateMachine.onEvent(NetworkStateSignal.ERROR);
		}
	};

	private NetworkStateMachine mStateMachine;


	private int shortId = 0;


	/**
	 * This class receives information about connectivity state
	 * 
	 */
	private class ConnectivityStateReceiver extends BroadcastReceiver {
		private boolean isRegistered = false;

		/**
		 * isRegistered lets unregister be called safely without a prior register.
		 */
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(this, intentFilter);
			isRegistered = true;
		}

		public void unregister() {
			if (isRegistered)
				unregisterReceiver(this);
			isRegistered = false;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			QLog.v("ConnDeb", "===============================");
			QLog.v("ConnDeb", "Connectivity has changed:");
			QLog.v("ConnDeb", "	failover: 	" + intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false));
			QLog.v("ConnDeb", "	reason: 	" + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
			QLog.v("ConnDeb", "	network info: 	" + intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
			QLog.v("ConnDeb", "	no connectivity: 	" + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Only a connected network triggers action; loss of connectivity is not handled here.
			if (info.isConnected()) {
				switchOnline();	
			}
		}
	}

	private ConnectivityStateReceiver connRes = new ConnectivityStateReceiver();

	public NetworkService() {
		eventDispatcher = new NetworkEventDispatcher(this);
	}

	private DB getDB() {
		return DB.getInstance();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		processIntent(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		processIntent(intent);
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Process incoming Intent
	 * @param i intent
	 */
	private void processIntent( Intent i ) {
		// Intents without extras are ignored. A "phone" extra takes precedence over "network".
		if (i == null)
			return;
		if (ACTION_UPDATE_CAPABILITIES.equals(i.getAction())) {
			updateCapabilities(i.getBooleanExtra(EXTRA_FORCE, false));
			return;
		}
		Bundle b = i.getExtras();
		if ( b == null )
			return;
		// Without a session the request cannot be sent: it waits, and the service goes online.
		if (!isConnected()) {
			mDeferredIntent = i;
			switchOnline();
			return;
		}
		if ( b.containsKey("phone") ) {
			String phoneNumber = b.getString("phone");
			if( !QikUtil.isEmpty(phoneNumber) ) {
				sendODRRequest(phoneNumber);
				requestUserInfo();
			}
		} else if ( b.containsKey("network") ) {
			String network = b.getString("network");
			if ( "twitter".equals(network) ) {
				String login = b.getString("login");
				String password = b.getString("password");
				QLog.i(TAG, "Authorizing twitter account...");
				authorizeTwitterAccount(login, password);
			}
			
		}
	}

	/**
	 * Runs the intent that arrived while offline.
	 *
	 * @return true if there was one
	 */
	@Override
	public boolean processIntentOnConnection() {
		Intent intent = mDeferredIntent;
		mDeferredIntent = null;
		if (intent == null)
			return false;
		processIntent(intent);
		return true;
	}

	/**
	 * Fetches the capabilities again, stores them and broadcasts what CAPS_RECEIVED_FILTER
	 * matches.
	 *
	 * @param force true to skip the throttle of recent requests
	 */
	private void updateCapabilities(final boolean force) {
		new Thread("UpdateCapabilities") {
			public void run() {
				PremiumStatus premiumStatus = new PremiumStatus(new Hosts(), new HttpClient());
				if (force) {
					premiumStatus.resetRequestTime();
				}
				try {
					Capabilities capabilities = premiumStatus.capabilities();
					if (capabilities != null) {
						new PremiumStatusStorage(NetworkService.this).save(capabilities);
						sendBroadcast(new Intent(ACTION_CAPS_RECEIVED).setPackage(getPackageName()));
					}
				} catch (Exception e) {
					QLog.e(TAG, "Capabilities update failed: " + e);
				}
			}
		}.start();
	}

	/**
	 * Has the service fetch the capabilities again.
	 */
	public static void sendUpdateCapabilitiesIntent() {
		sendUpdateCapabilitiesIntent(false);
	}

	/**
	 * @param force true to fetch even if they were fetched a moment ago
	 */
	public static void sendUpdateCapabilitiesIntent(boolean force) {
		Context context = QikApp.context();
		Intent intent = new Intent(context, NetworkService.class).setAction(ACTION_UPDATE_CAPABILITIES);
		intent.putExtra(EXTRA_FORCE, force);
		context.startService(intent);
	}

	/**
	 * Creates the app's notification channel if needed and gives a builder that posts to it.
	 */
	static Notification.Builder notificationBuilder(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
				context.getString(R.string.network_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
		return new Notification.Builder(context, NOTIFICATION_CHANNEL);
	}

	public void InitNetworkService()
	{
		mBinder = new NetworkServiceBinder(this);
		mStateMachine = new NetworkStateMachine(this);
	}

	/**
	 * This method actually connecting to server employing Connector class
	 * 
	 * @return false if connection was unsuccessfull
	 */
	@Override
	public boolean connectEdge() {
		// When offline, the camera sees a progress message followed by offline, then false is
		// returned.
		if ( !QikUtil.isConnected() ) {
			sendEmptyMessage(CONNECTION_PROGRESS);
			sendEmptyMessage(CONNECTION_OFFLINE);
			QLog.v(TAG, "We are not connected to network, so it's impossible to establish connection");
			return false;
		}
		if (mPacketHandler == null) {
			mPacketHandler = new ServerPacketHandler(this);
		}
		// Any earlier connection is closed before the version check. A blocked version therefore
		// ends up with no connection.
		disconnectEdge();
		if (isVersionBlocked()) {
			sendEmptyMessage(VERSION_BLOCKED);
			return false;
		}
		sendEmptyMessage(CONNECTION_PROGRESS);
		mConnectionContext = Connector.connectEdge(Status.InStageMode(), this.getApplicationContext());
		if (mConnectionContext != null) {
			// The monitor is created only once the connection succeeds.
			mNetworkMonitor = new NetworkMonitor(mConnectionContext, mPacketHandler, mStateMachine);
			mNetworkMonitor.start();
			QLog.v(TAG, "CONNECTION ESTABLISHED");
		}
		return mConnectionContext != null;
	}

	/**
	 * Dropped when there is no camera or the camera has no handler.
	 */
	private void sendEmptyMessage(int messageType) {
		if (mVideoCamera != null && mVideoCamera.getHandler() != null) {
			mVideoCamera.getHandler().sendEmptyMessage(messageType);
		}
	}

	/**
	 * Disconnecting from edge server
	 */
	public void disconnectEdge() {
		stopSessionTimeout(false);
		if (mConnectionContext != null) {
			mConnectionContext.close();
			mConnectionContext = null;
			QLog.v(TAG, "DISCONNECTION DONE");
		}
		sendEmptyMessage(CONNECTION_OFFLINE);
	}

	/**
	 * Retrieves version of current build (not server protocol compatibility
	 * version!)
	 * 
	 * @return Current build version
	 */
	public String getClientVersion() {
		String version = null;
		try {
			PackageInfo info = mPackageManager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			QLog.e(TAG, "Get client version failed: " + e);
		}
		return version;
	}

	/**
	 * Retrieves client model info
	 */
	private String getModel() {
		return Build.MODEL;
	}

	/**
	 * Yields a short id above every pending stream's shortId and above any id handed out before.
	 * Example: shortId 0 and pending ids 3 and 7 give 4, then 8, and 9 is returned; with the ids
	 * in the order 7, 3 the result is also 9.
	 */
	public int getShortIdForNewStream() {
		Stream[] streams = getDB().getStreamsToUpload();
		if (streams != null) {
			for (Stream s : streams) {
				if (s.shortId > shortId) {
					shortId = s.shortId + 1;
				}
			}
		}

		return ++shortId;
	}

	/**
	 * @return true if current state is marked as online mode, false otherwise
	 */
	@Override
	public boolean isOnlineMode() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		return prefs.getBoolean("online", true);
	}

	/**
	 * @return true if connected, false otherwise
	 */
	public boolean isConnected() {
		// Connected means the state machine reports state 5, whether or not a socket is open.
		return mStateMachine.getState() == 5;
	}

	/**
	 * @return number of pending streams
	 */
	public int hasPendingStreams() {
		Stream[] streams = getDB().getStreamsToUpload();
		return streams != null ? streams.length : 0;
	}

	public boolean isVersionBlocked() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		// Blocks only when the stored blocked version equals this build's versionName exactly; the
		// empty default never matches a real version.
		String blockedVersion = prefs.getString("blockedVersion", "");
		return blockedVersion.equals(getClientVersion());
	}

	/**
	 * Sends message to videocamera (UI) handler (if exists!)
	 * 
	 * @param msgNo Message to send
	 * @see VideoCameraCallback
	 */

	private void sendMessageToVideoCamera(Message msgNo) {
		if (mVideoCamera != null && mVideoCamera.getHandler() != null) {
			mVideoCamera.getHandler().sendMessage(msgNo);
		}
	}

	/**
	 * Called on activation result event
	 * 
	 * @see ServerPacketHandler
	 */
	@Override
	public void onActivationResult(boolean isOk, String msg, int msgNo) {
		// Messages whose lower-case text holds both "twitter" and "account" become Twitter login
		// results. All others are localized by msgNo and also shown in the camera chat.
		if (msg != null) {
			String lowerCase = msg.toLowerCase();
			if (StringUtils.containsAll(lowerCase, "twitter", "account")) {
				eventDispatcher.pushEvent(NetworkEvent.createTwitterLoginEvent(isOk, msg));
			} else {
				msg = MsgLocalizer.getMessage(this, msgNo, msg);
				eventDispatcher.pushEvent(NetworkEvent.createTextEvent(NetworkEventDispatcher.NetworkEvents.ACTIVATION_RESULT, msg));
				Message msgToSend = new Message();
				msgToSend.what = CHAT_MESSAGE;
				msgToSend.obj = new ChatMessage(null, msg);
				sendMessageToVideoCamera(msgToSend);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		QLog.v(TAG, "onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		QLog.v(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onChatMessage(String userName, String msg) {
		Message msgNo = new Message();
		msgNo.what = CHAT_MESSAGE;
		msgNo.obj = new ChatMessage(userName, msg);
		sendMessageToVideoCamera(msgNo);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		QLog.v(TAG, "Qik network service created");
		mPackageManager = getPackageManager();
		InitNetworkService();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getSimOperator();
		// The SIM operator string starts with the three-digit MCC, followed by the MNC. Anything
		// that is not three digits leaves the MCC unset.
		if (networkOperator != null && networkOperator.length() >= 3) {
			String mcc = networkOperator.substring(0, 3);
			if (mcc.matches("^[0-9]{3}$")) {
				QLog.v(TAG, "Client MCC = " + mcc);
				mServiceInfo.setMcc(mcc);
			}
		}
		// The dispatcher is static, so getEventDispatcher works without a service reference. Each
		// new dispatcher replaces the previous one.
		eventDispatcher = new NetworkEventDispatcher(this);
		connRes.register();
		// No sticky connectivity broadcast arrives, so the service starts connecting itself.
		switchOnline();
	}

	/**
	 * @return common network event dispatcher
	 */
	public static NetworkEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}



	@Override
	public void onDeliveryReport(int streamId, int assetType, byte[] data) {
		SenderThread sender = mSenderThread;
		if (sender != null) {
			sender.onDeliveryReport(streamId, assetType, data);
		}
	}

	@Override
	public void onDeliveryReport(String streamUUID, int assetType, byte[] data) {
		SenderThread sender = mSenderThread;
		if (sender != null) {
			sender.onDeliveryReport(streamUUID, assetType, data);
		}
	}

	@Override
	public void onDestroy() {
		mStateMachine.onDestroy();
		if (mNetworkMonitor != null) {
			mNetworkMonitor.stopMonitor();
		}
		QLog.v(TAG, "Qik network service destroyed");
		stopSenderThread();
		connRes.unregister();
		super.onDestroy();
	}



	@Override
	public void onNetworkError(String errorMessage) {
		eventDispatcher.pushError(errorMessage);
	}

	@Override
	public void onNetworkErrorAssetDeleted(int refId) {
		// Asset-deleted errors apply only to the reply to a stream start.
		Integer streamId = mServiceInfo.getStreamIdForRefId(refId);
		if (streamId == null) {
			QLog.v(TAG, "AssetDeleted(" + refId + ") skip, is not a stream start");
			return;
		}
		QLog.v(TAG, "AssetDeleted(" + refId + ") delete stream " + streamId);
		getDB().deleteStreamPackets(streamId);
	}

	@Override
	public void onNetworkErrorAssetDoesNotExist(int streamId) {
		Stream stream = getDB().getStream(streamId);
		if (stream != null) {
			// A missing asset is applied to the stream as an empty report, so all is sent again.
			getDB().onAVPacketReport(stream.streamId, ParsedRLE.getEmpty());
		}
	}

	@Override
	public void onNetworkErrorAuthenticationFailed() {
		QLog.w(TAG, "Authentication failed");
		QikUtil.dropDeviceId();
		eventDispatcher.pushEvent(NetworkEvent.createSimpleEvent(NetworkEventDispatcher.NetworkEvents.AUTH_FAILED));
		mStateMachine.onEvent(4, null);
	}



	@Override
	public void onProfileURL(String profileURL, String isPhoneVerified, String phoneVerificationURL) {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_profile_url", profileURL);
		// Verification fields are written only when both are present; otherwise the stored values
		// are kept.
		if ((phoneVerificationURL != null) && (isPhoneVerified != null)) {
			editor.putString("user_phone_verification_url", phoneVerificationURL);
			editor.putBoolean("user_has_verified_phone", isPhoneVerified.equals("true"));
			QLog.v(TAG, "onProfileURL:" + profileURL + " isVerified:" + isPhoneVerified);
		}
		editor.commit();
	}

	@Override
	public void onServerTime(int serverTimeUTC) {
		getDB().onServerUTC(serverTimeUTC);
	}

	@Override
	public void onSessionStart(String sessionID) {
		mServiceInfo.setSessionId(sessionID);
		QLog.v(TAG, "onSessionStart [" + sessionID + "]");
		stopSessionTimeout(true);
		mStateMachine.onEvent(5, null);
		sendEmptyMessage(CONNECTION_ONLINE);
	}

	@Override
	public void onSessionStart(String sessionID, String sharedRefID) {
		mServiceInfo.setSessionId(sessionID);
		stopSessionTimeout(true);
		mStateMachine.onEvent(5, null);
		sendEmptyMessage(CONNECTION_ONLINE);
	}

	@Override
	public void onStreamStart(String streamUUID, UuidElement uuidElement, int refId) {
		Integer streamId = mServiceInfo.getStreamIdForRefId(refId);
		if (streamId == null) {
			QLog.v(TAG, "onStreamStart(" + streamUUID + ",," + refId + ") skip, is not a stream start");
			return;
		}
		QLog.v(TAG, "onStreamStart(" + streamUUID + ",," + refId + ") got UID for stream " + streamId);
		getDB().setStreamAvailable(streamId, streamUUID);
		sendEmptyMessage(STREAM_UUID);
	}

	@Override
	public void onUpdateAvailable(String changeLog, String clientVersion, boolean clientAutoUpdate) {
		QLog.v(TAG, "onUpdateAvailable: " + clientVersion);
		try {
			Version current = Version.parseVersion(getClientVersion());
			Version available = Version.parseVersion(clientVersion);
			// Returns when the running version is the same or newer. If the versions cannot be
			// parsed, it falls through and the update may still be offered.
			if (current.equals(available) || !current.isOlder(available)) {
				return;
			}
		} catch (Exception e) {
			QLog.e(TAG, "Couldn't compare versions: " + e);
		}
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		String updateVersion = prefs.getString("updateVersion", "");
		int mCurrentRunCount = prefs.getInt(Constants.EConstants.RUN_COUNT.name(), 0);
		// Offered at most once per run count, and never when the stored updateVersion equals the
		// running version.
		if (!updateVersion.equals(getClientVersion()) && mRunCount != mCurrentRunCount) {
			String updateUrl = "market://details?id=" + getPackageName();
			QikApp context = (QikApp) this.getApplication();
			context.setUpdateAvailable(clientAutoUpdate, updateUrl);
			mRunCount = mCurrentRunCount;
		}
	}

	@Override
	public void onResOk(int refid) {
		SenderThread sender = mSenderThread;
		if (sender != null) {
			sender.registerPing(refid);
		}
	}

	@Override
	public boolean allListenersOnPause() {
		return !eventDispatcher.hasActiveListeners();
	}

	/**
	 * Called by the sender thread when it ends, after it closed the connection
	 */
	@Override
	public void onSenderStop() {
		// A sender that a newer one replaced ends unnoticed.
		if (Thread.currentThread() != mSenderThread)
			return;
		mSenderThread = null;
		// The service stops itself only when no listener is active and no stream is left to
		// upload.
		if(allListenersOnPause() && hasPendingStreams() == 0) {
			QLog.v(TAG, "run, StopSelf!!!");
			stopSelf();
		}
	}

	private boolean authorizeTwitterAccount(String login, String password) {
		boolean result = false;
		QLog.v(TAG, "Need to authorize in Twitter");
			try {
				if (mConnectionContext != null) {
					mSignallingClient.createNetworkAccountRequest("twitter", login, password).write(mConnectionContext.getSocketOutput());
					QLog.v(TAG, "Twitter: logged in as " + login );
					requestSharingNetworks();
					result = true;
				}
			} catch (Exception e) {
				QLog.e(TAG, "Send autosharing request failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		return result;
	}

	private void sendODRRequest(String phoneNumber) {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		String login = prefs.getString("username", null);
		String password = prefs.getString("password", null);
		String email = prefs.getString("email", null);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		try {
			QLog.w("VerificationDebug", "Sending ODR request for number: " + phoneNumber);
			String imei = null;
			try {
				imei = tm.getDeviceId();
			} catch (SecurityException e) {
				QLog.w(TAG, "IMEI may not be read: " + e);
			}
			mSignallingClient.createODRRequest(imei, phoneNumber, email, login, password, true).write(mConnectionContext.getSocketOutput());
			// phone_approved becomes 2 only after the request has been written.
			prefEditor.putInt("phone_approved", 2);
			prefEditor.commit();
		} catch (Exception e) {
			QLog.e(TAG, "Send ODR request failed: " + e);
			e.printStackTrace();
		}
	}

	@Override
	public void sendUsageStatistics() {
		String json = Events.getJsonDataAndClear();
		QLog.v(TAG, "Sending performance report:");
		if(json != null && !"".equals(json)) {
			Packet uploadPerfomanceDataRequest = mSignallingClient.createUploadPerfomanceDataRequest(json);
			try {
				if (mConnectionContext != null) {
					uploadPerfomanceDataRequest.write(mConnectionContext.getSocketOutput());
					QLog.v(TAG, "Performance report uploaded successfully");
				}
			} catch (Exception e) {
				QLog.e(TAG, "Performance report - sending failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
	}

	@Override
	public void onLocationPrecision(String precision) {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		// Falls back to "city" when no precision is stored.
		String locFineness = prefs.getString("precision", "city");
		QLog.v(TAG, "'Location precision' received from server: " + precision);
		if (!locFineness.equals(precision)) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("precision", precision);
			// Updating the service info's precision together with the preference keeps a value that
			// came from the server from being sent back to it.
			mServiceInfo.setLocalPrecision(precision);
			prefEditor.commit();
		}
	}

	@Override
	public void startSession() {
		if (mConnectionContext != null) {
			try {
				int[] shortids = getDB().getValidShortIds();
				Packet requestSessionPacket = mSignallingClient.createSessionStartRequest(QikUtil.getDeviceId(), getClientVersion(), Version.getPlatform(), getModel(), shortids);
				mSessionMark = sessionTerminator.pin(sessionTimeout);
				requestSessionPacket.write(mConnectionContext.getSocketOutput());
			} catch (Exception e) {
				QLog.e(TAG, "Session start failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
	}

	/**
	 * Ends the wait for the session start's answer
	 *
	 * @param answered true when the server answered, which teaches the timeout
	 */
	private void stopSessionTimeout(boolean answered) {
		Terminator.Mark mark = mSessionMark;
		mSessionMark = null;
		if (mark != null) {
			sessionTerminator.unpin(mark, answered);
		}
	}

	/**
	 * Checks if sender thread runs or not
	 * 
	 * @return true if sender is started (sending of network packets), false
	 *         otherwise
	 */
	public boolean isSenderThreadRunning() {
		return mSenderThread != null;
	}

	/**
	 * Starts sender thread (processing of updates and sending of network
	 * packets)
	 */
	@Override
	public void runSenderThread() {
		QLog.v(TAG, "Starting sender thread");
		mSenderThread = new SenderThread(this, mConnectionContext, mServiceInfo, this, mSignallingClient,
				mStateMachine, eventDispatcher, mVideoCamera, this);
		mSenderThread.start();
	}

	/**
	 * Tells the sender thread to end; without one, closes the connection itself
	 */
	@Override
	public synchronized void stopSenderThread() {
		QLog.v(TAG, "Stopping sender thread");
		SenderThread sender = mSenderThread;
		if (sender != null) {
			sender.stopSender();
		} else {
			disconnectEdge();
		}
	}

	@Override
	public void onNetworkAvailability(String network, int days) {
		if (network != null) {
			QLog.v(TAG, "Network availability: " + network + "=" + days);
			SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt(network, days);
			prefEditor.commit();
			// A day count above -1 means the network is available.
			eventDispatcher.pushEvent(NetworkEvent.createNetworkAvailabilityEvent(network.toLowerCase(), days > -1));
		}
	}

	public void requestSharingNetworks() {
		if (mConnectionContext != null) {
			try {
				QLog.i(TAG, "Request available networks");
				QLog.d("NetworksDebug","Polling server for available networks");
				mSignallingClient.createGenericRequest("method", "get_all_networks").write(mConnectionContext.getSocketOutput());
			} catch (Exception e) {
				QLog.e(TAG, "Request activation code failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
	}

	/**
	 * Stops sender thread, clears the database and exits the service
	 */
	public void signOff() {
		stopSenderThread();
		// Clearing the thread reference makes isSenderThreadRunning report false right away.
		mSenderThread = null;
		getDB().clear();
		QLog.v(TAG, "signoff, StopSelf!!!");
		stopSelf();
	}

	/**
	 * Stops sender thread and exits the service
	 */
	@Override
	public void stop() {
		stopSenderThread();
		mSenderThread = null;
		QLog.v(TAG, "stop, StopSelf!!!");
		stopSelf();
	}

	/**
	 * Retrieve maximum size of av packet supported by us
	 * 
	 * @return maximum size of packet
	 */
	public int getAVPacketMaximumLength() {
		return 32 * 1024;
	}

	/**
	 * Marks online state and notifies sender of change
	 */
	public void switchOnline() {
		// notifyAll must be called while holding this monitor; it wakes the sender's offline wait.
		if (isOnlineMode()) {
			synchronized (this) {
				notifyAll();
				mStateMachine.onEvent(0, null);
			}
			QLog.v(TAG, "Switching online");
		}
	}

	/**
	 * Marks offline state and notifies sender of change
	 */
	public void switchOffline() {
		if (!isOnlineMode()) {
			synchronized (this) {
				mStateMachine.onEvent(1, null);
			}
			QLog.v(TAG, "Switching offline");
		}
	}

	/**
	 * Injects video camera context
	 * 
	 * @param videoCamera
	 *            Instance of video camera class
	 */
	public void setVideoCameraCallback(VideoCameraCallback videoCamera) {
		QLog.v(TAG, "setVideoCameraCallback " + videoCamera);
		mVideoCamera = videoCamera;
		SenderThread sender = mSenderThread;
		if (sender != null) {
			sender.setCameraCallback(videoCamera);
		}
	}

	@Override
	public void requestUserInfo() {
		if (mConnectionContext != null) {
			try {
				QLog.i(TAG, "Request user info");
				mSignallingClient.createGenericRequest("method", "get_user_info").write(mConnectionContext.getSocketOutput());
			} catch (Exception e) {
				QLog.e(TAG, "Request user info failed: " + e);
			}
		}
	}
}
