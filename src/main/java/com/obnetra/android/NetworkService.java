package com.obnetra.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.CellId;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Location;
import com.obnetra.android.database.Property;
import com.obnetra.android.database.Sharing;
import com.obnetra.android.database.Stream;
import com.obnetra.android.metrics.Events;
import com.obnetra.android.network.ConnectionContext;
import com.obnetra.android.network.Connector;
import com.obnetra.android.network.INetworkService;
import com.obnetra.android.network.MsgLocalizer;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.network.NetworkException;
import com.obnetra.android.network.NetworkMonitor;
import com.obnetra.android.network.NetworkServiceBinder;
import com.obnetra.android.network.NetworkStateMachine;
import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.network.QoS;
import com.obnetra.android.network.QoSListener;
import com.obnetra.android.network.ServerPacketHandler;
import com.obnetra.android.network.VideoCameraCallback;
import com.obnetra.android.nwmedia.MediaStreamClient;
import com.obnetra.android.nwprotocols.EsdElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.record.ChatMessage;
import com.obnetra.android.utilities.Constants;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;

/**
 * Main service class
 */
public class NetworkService extends Service implements Runnable, INetworkService, ServerPacketHandler.INetworkEventsHandler, QoSListener {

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
	private volatile boolean mStopSender;
	private Thread mSenderThread;
	private ServerPacketHandler mPacketHandler;
	
	private PackageManager mPackageManager;
	private int mRunCount = 0;

	private QoS mQoS;

	private ConnectionContext mConnectionContext;

	private String mCurrentSessionId;

	private VideoCameraCallback mVideoCamera;

	private RandomAccessFile mFileToUpload = null;
	private FileChannel mFileToUploadChannel;
	private String mFileNameToUpload = null;

	private MediaStreamClient mMediaStreamClient = new MediaStreamClient(0);

	private SignallingClient mSignallingClient = new SignallingClient();

	private boolean mUpdateProfileURL;
	private boolean mUpdateSharingNetworks;

	private boolean mRichObjectsUpdated = false;

	private NetworkServiceBinder mBinder;

	/**
	 * Set to the number of streams when delivery reports are requested. Each onDeliveryReport
	 * lowers it by one.
	 */
	private int mDeliveryReportArrived;

	private String mLocalPrecision = null;

	private String mMcc = null;
	private int avPacketsInSessionNum;// amount of sent packets in this session

	/**
	 * refId of the stream-start request still waiting for an answer, or -1 for none. onStreamStart
	 * and onNetworkErrorAssetDeleted act only on replies carrying this refId; startStream sets it
	 * and startSession resets it.
	 */
	private int mStreamStartRefId = -1;
	private int mStreamStartForStreamId;

	private NetworkStateMachine mStateMachine;

	private NotificationManager mNotificationManager;


	/**
	 * Starts true, so no upload-finished notice is given before an upload has begun.
	 */
	private boolean readyNotificationSent = true;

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
		Bundle b = i.getExtras();
		if ( b == null )
			return;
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

	public void InitNetworkService()
	{
		mBinder = new NetworkServiceBinder(this);
		mStateMachine = new NetworkStateMachine(this);
	}

	/**
	 * This method actually connecting to server employing Connector class
	 * 
	 * @return null if connection was unsuccessfull
	 */
	@Override
	public ConnectionContext connectEdge() {
		// When offline, the camera sees a progress message followed by offline, then null is
		// returned.
		if ( !QikUtil.isConnected() ) {
			sendEmptyMessage(CONNECTION_PROGRESS);
			sendEmptyMessage(CONNECTION_OFFLINE);
			QLog.v(TAG, "We are not connected to network, so it's impossible to establish connection");
			return null;
		}
		if (mPacketHandler == null) {
			mPacketHandler = new ServerPacketHandler(this);
		}
		// Any earlier connection is closed before the version check. A blocked version therefore
		// ends up with no connection.
		disconnectEdge();
		if (isVersionBlocked()) {
			sendEmptyMessage(VERSION_BLOCKED);
			return null;
		}
		sendEmptyMessage(CONNECTION_PROGRESS);
		mConnectionContext = Connector.connectEdge(Status.InStageMode(this), this.getApplicationContext());
		if (mConnectionContext != null) {
			// The monitor is created only once the connection succeeds.
			mNetworkMonitor = new NetworkMonitor(mConnectionContext, mPacketHandler);
			mNetworkMonitor.start();
			QLog.v(TAG, "CONNECTION ESTABLISHED");
		}
		return mConnectionContext;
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
	 * Delete file if user has corresponding settings
	 * 
	 * @param fileName
	 *            short file name
	 */
	private void deleteFileOnComplete(String fileName) {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		// Files are kept unless "keep_files" is explicitly false.
		if (!prefs.getBoolean("keep_files", true)) {
			new File(fileName).delete();
		}
	}

	/**
	 * Disconnecting from edge server
	 */
	@Override
	public void disconnectEdge() {
		if (mConnectionContext != null) {
			mConnectionContext.close();
			mConnectionContext = null;
			QLog.v(TAG, "DISCONNECTION DONE");
		}
		sendEmptyMessage(CONNECTION_OFFLINE);
	}

	@Override
	public void resetQoS() {
		mQoS.clear();
	}

	@Override
	public void startQoS() {
		mQoS.start();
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
		Stream[] streams = getDB().getPendingStreams();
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
	 * @return Currently logged in user name
	 */
	private String getUsername() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		String username = prefs.getString("username", null);
		return username;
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

	public boolean isPublic() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		return prefs.getBoolean(getString(R.string.View_Finder_Redraw_Txt_public), true);
	}

	/**
	 * @return number of pending streams
	 */
	public int hasPendingStreams() {
		Stream[] streams = getDB().getPendingStreams();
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
	 * Notifies user (by system notification) about upload finished event
	 */
	private void notifyUploadFinished() {
		// With no active listener the user gets a system notification that opens the profile.
		// Otherwise the UI is told through an event.
		if (!eventDispatcher.hasActiveListeners()) {
			Intent intent = new Intent();
			intent.setClass(this, OpenProfile.class);
			intent.putExtra("com.obnetra.android.ProfileURL", new Hosts(getApplicationContext()).profile() + getUsername());
			// The PendingIntent replaces any earlier one and can be used once.
			PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
			Notification readyNotification = new Notification(R.drawable.qik_status_bar_icon, getString(R.string.qtn_upload_finished_ticker), System.currentTimeMillis());
			readyNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			readyNotification.setLatestEventInfo(this, getString(R.string.qtn_upload_finished_ticker), getString(R.string.qtn_upload_finished_text), activity);
			// The string resource id is used as the notification id, so each new notice replaces
			// the previous one.
			mNotificationManager.notify(R.string.qtn_upload_finished_ticker , readyNotification);
		} else {
			eventDispatcher.pushEvent(NetworkEvent.createSimpleEvent(NetworkEventDispatcher.NetworkEvents.UPLOAD_FINISHED));
		}
	}

	/**
	 * Sends message to videocamera (UI) handler (if exists!)
	 * 
	 * @param msgNo Message to send
	 * @see VideoCameraCallback
	 */

	private void sendMessageToVideoCamera(Message msgNo) {
		if (mVideoCamera != null) {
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
				msg = MsgLocalizer.GetMessage(this, msgNo, msg);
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
		mQoS = new QoS(this);
		mPackageManager = getPackageManager();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		InitNetworkService();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getSimOperator();
		// The SIM operator string starts with the three-digit MCC, followed by the MNC. Anything
		// that is not three digits leaves mMcc null.
		if (networkOperator != null && networkOperator.length() >= 3) {
			String mcc = networkOperator.substring(0, 3);
			if (mcc.matches("^[0-9]{3}$")) {
				QLog.v(TAG, "Client MCC = " + mcc);
				mMcc = mcc;
			}
		}
		// The dispatcher is static, so getEventDispatcher works without a service reference. Each
		// new dispatcher replaces the previous one.
		eventDispatcher = new NetworkEventDispatcher(this);
		connRes.register();
	}

	/**
	 * @return common network event dispatcher
	 */
	public static NetworkEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}



	@Override
	public void onDeliveryReport(int streamId, int assetType, byte[] data) {
		Stream[] streams = getDB().getPendingStreams();
		if (streams != null) {
			for (Stream stream : streams) {
				if (streamId == stream.shortId) {
					switch (assetType) {
					// Asset type 1 carries an RLE report of what the server holds. Type 0 closes
					// the asset: its packets are removed and the file is deleted unless the user
					// keeps files.
					case 1:
						ParsedRLE parsedRLE = ParsedRLE.parse(data);
						// Parsing received report in RLE parsed report
						// converting original packets list to the new
						// <RefId,Flags> packets list

						getDB().onAVPacketReport(stream.streamId, parsedRLE);
						break;
					case 0:
						getDB().deleteStreamPackets(stream.streamId);
						deleteFileOnComplete(stream.streamFile);
						break;
					}
					break;
				}
			}
		}
		// The counter drops even when no pending stream matches the report.
		mDeliveryReportArrived--;
	}

	@Override
	public void onDeliveryReport(String streamUUID, int assetType, byte[] data) {
		Stream[] streams = getDB().getPendingStreams();
		if (streams != null) {
			for (Stream stream : streams) {
				if (streamUUID.equals(stream.streamUuid)) {
					switch (assetType) {
					case 1:
						ParsedRLE parsedRLE = ParsedRLE.parse(data);
						getDB().onAVPacketReport(stream.streamId, parsedRLE);
						break;
					case 0:
						getDB().deleteStreamPackets(stream.streamId);
						deleteFileOnComplete(stream.streamFile);
						break;
					}
					break;
				}
			}
		}
		mDeliveryReportArrived--;
	}

	@Override
	public void onDestroy() {
		mStateMachine.onDestroy();
		if (mNetworkMonitor != null) {
			mNetworkMonitor.stopMonitor();
		}
		QLog.v(TAG, "Qik network service destroyed");
		mStopSender = true;
		connRes.unregister();
		super.onDestroy();
	}



	@Override
	public void onNetworkError(String errorMessage) {
		eventDispatcher.pushError(errorMessage);
	}

	@Override
	public void onNetworkErrorAssetDeleted(int refId) {
		// Asset-deleted errors apply only to the stream start still waiting for an answer.
		if (refId != mStreamStartRefId) {
			QLog.v(TAG, "AssetDeleted(" + refId + ") skip, is not stream " + mStreamStartForStreamId + " with refId " + mStreamStartRefId);
			return;
		}
		QLog.v(TAG, "AssetDeleted(" + refId + ") delete stream " + mStreamStartForStreamId);
		getDB().deleteStreamPackets(mStreamStartForStreamId);
	}

	@Override
	public void onNetworkErrorAssetDoesNotExist(int streamId) {
		Stream stream = getDB().getStream(streamId);
		if (stream != null) {
			// A missing asset is applied to the stream as an empty parsed report.
			getDB().onParsedPacketReport(stream.streamId, ParsedRLE.getEmpty());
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
		mCurrentSessionId = sessionID;
		QLog.v(TAG, "onSessionStart [" + sessionID + "]");
		mStateMachine.onEvent(5, null);
		sendEmptyMessage(CONNECTION_ONLINE);
	}

	@Override
	public void onSessionStart(String sessionID, String sharedRefID) {
		mCurrentSessionId = sessionID;
		mStateMachine.onEvent(5, null);
		sendEmptyMessage(CONNECTION_ONLINE);
	}

	@Override
	public void onStreamStart(String streamUUID, UuidElement uuidElement, int refId) {
		if (refId != mStreamStartRefId) {
			QLog.v(TAG, "onStreamStart(" + streamUUID + ",," + refId + ") skip, is not stream " + mStreamStartForStreamId + " with refId " + mStreamStartRefId);
			return;
		}
		QLog.v(TAG, "onStreamStart(" + streamUUID + ",," + refId + ") got UID for stream " + mStreamStartForStreamId);
		getDB().onStreamUuid(mStreamStartForStreamId, streamUUID);
		sendEmptyMessage(STREAM_UUID);
	}

	@Override
	public void onRichObject(String name, int size, EsdElement esd) {
		QLog.i(TAG, "onRichObject:" + size + ":'" + name + "'");
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			esd.write(new DataOutputStream(bos));
			getDB().setRichObject(name, bos.toByteArray());
		} catch (Exception e) {
			QLog.e(TAG, "onRichObject failed: " + e);
		}
		mRichObjectsUpdated = true;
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
		mQoS.registerPing(refid);
	}

	private boolean pingEdge() {
		// Pings only with an open context and when QoS allows another request.
		if (mConnectionContext != null && mQoS.canMakePingRequest()) {
			QLog.v(TAG, "Ping Edge");
			if (mConnectionContext == null || !mConnectionContext.isClosed()) {
				try {
					
					Packet pingRequest = mSignallingClient.createPingRequest();
					// The ping is registered with QoS before it is written, so the answer,
					// reported through onResOk, finds it.
					mQoS.schedulePing(pingRequest.getRefId());
					pingRequest.write(mConnectionContext.getSocketOutput());
					mConnectionContext.getSocketOutput().flush();
					return true;
				} catch (Exception e) {
					mStateMachine.onEvent(4, null);
					return false;
				}
			} else {
				mStateMachine.onEvent(4, null);
			}
		}
		return false;
	}

	private void requestDeliveryReport(Stream stream) {
		QLog.v(TAG, "Requesting delivery report for " + stream);
		// Once a stream reaches 30 restore cycles, its packets are deleted instead of asking
		// again.
		if (stream.restoreCycles >= 30) {
			QLog.v(TAG, "Maximum number of restoring cycles reached. Stream is deleted.");
			getDB().deleteStreamPackets(stream.streamId);
		} else if (mConnectionContext != null) {
			QLog.v(TAG, "DR: session exists");
			try {
				int packetsCount = getDB().getParsedPacketsCount(stream.streamId) + getDB().getAVPacketsCount(stream.streamId);
				QLog.v(TAG, "DR: packets number: " + packetsCount);
				// No request is sent for a stream with no stored packets left.
				if (packetsCount != 0) {
					Packet requestPacket;
					if (stream.streamUuid != null) {
						QLog.v(TAG, "DR: I know this stream's UUID: " + stream.streamUuid);
						ParsedRLE rle = ParsedRLE.getEmpty();
						QLog.v(TAG, "DR: filling up RLE");
						// Protocol 2 builds the RLE from the stored AV refIds and protocol 3 from
						// the file size. Any other protocol sends the empty RLE.
						switch (stream.protocol) {
						case 2:
							QLog.v(TAG, "DR: getting av refids");
							int[] avPacketsRefIds = getDB().getAVPacketsRefIds(stream.streamId);
							rle = ParsedRLE.fromIntArray(avPacketsRefIds);
							break;
						case 3:
							QLog.v(TAG, "DR: getting av refids");
							int fileSize = getDB().getStreamSize(stream.streamId);
							rle = ParsedRLE.fromOffsets(fileSize);
							break;
						}
						QLog.v(TAG, "DR: rle is filled");
						// A stream with a known UUID is addressed by a UUID element of type 17;
						// otherwise it is addressed by its shortId.
						requestPacket = mSignallingClient.createCloseAssetConditionallyRequest(new UuidElement(17, stream.streamUuid), rle);
					} else {
						QLog.v(TAG, "DR: I don't known this stream's UUID");
						ParsedRLE rle = ParsedRLE.getEmpty();
						switch (stream.protocol) {
						case 2:
							QLog.v(TAG, "DR: getting av refids");
							int[] avPacketsRefIds = getDB().getAVPacketsRefIds(stream.streamId);
							rle = ParsedRLE.fromIntArray(avPacketsRefIds);
							break;
						case 3:
							QLog.v(TAG, "DR: getting av refids");
							int fileSize = getDB().getStreamSize(stream.streamId);
							rle = ParsedRLE.fromOffsets(fileSize);
							break;
						}
						requestPacket = mSignallingClient.createCloseAssetConditionallyRequest(stream.shortId, rle);
					}
					// The request refId is the local streamId, so the answer maps straight back to
					// the stream.
					requestPacket.setRefId(stream.streamId);
					getDB().onRestore(stream.streamId);
					requestPacket.write(mConnectionContext.getSocketOutput());
					QLog.v(TAG, "DR: request has been sent with refId = " + stream.streamId);
				} else {
					QLog.v(TAG, "DR: no packets");
				}
			} catch (Exception e) {
				QLog.e(TAG, "Request delivery report failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
	}
	
	@Override
	public boolean allListenersOnPause() {
		return !eventDispatcher.hasActiveListeners();
	}

	@Override
	public void run()
	{
		QLog.e(TAG, "run " );
		int inactivityCounter = 0;
		int networkLoopCounter = 0;
		boolean offline = false;
		while (!isSenderStopped()) {
			if (eventDispatcher.hasActiveListeners()) {
				inactivityCounter = 0;
			}
			try {
				// Pings go out on every second counted iteration, starting at the second: with
				// networkLoopCounter at 2, 4, 6 a ping is tried, never at 0. Because offline
				// passes use continue, they skip the increment at the end of the body.
				if (networkLoopCounter > 0 && networkLoopCounter % 2 == 0) {
					pingEdge();
				}
				// The service winds itself down after more than 25 counted online passes in a row
				// with no DB update, no pending stream and no active listener. Setting the flag
				// does not end this pass; the loop stops at its next condition check.
				if (allListenersOnPause() && inactivityCounter > 25) {
					QLog.e(TAG, "exit on inactivity");
					mStopSender = true;
					mSenderThread = null;
				}
				if ( !isOnlineMode() || !isConnected()) {
					offline = true;
					synchronized(this)
					{
						QLog.e(TAG, "Offline, waiting "
						+ "isOnlineMode" + isOnlineMode()
						+ "; isConnected="+ isConnected());
						// Offline waiting lasts at most 10 waits of 500 ms, about 5 s, and then
						// rechecks. switchOnline calls notifyAll on the same monitor, which ends
						// the wait early, and the stop flag is checked between waits.
						int wait = 10;
						try {
							while(!isSenderStopped())
							{
								if (wait-- <= 0)
									break;

								this.wait(500);
							}
						} catch (InterruptedException e) {
							// an interrupted wait ends the sender loop
							break;
						}
					}
					// offline iterations are not counted for pinging
					continue;
				}
				else
				{
					// On the first online pass after being offline, pending streams, or else
					// pending metadata, are flushed at once.
					if (offline) {
						handleOnlineMode(false);
						offline = false;
					}
					//Initiate upload if database has updates!!!
					int dbupdateResult;
					sendPendingLogs();
					checkPendingAutoSharings();
					syncronizeLocationPrecision();
					if (mUpdateSharingNetworks == true) {
						mUpdateSharingNetworks = false;
						requestSharingNetworks();
					}
					// Any nonzero result resets the inactivity counter, even a code no case below
					// handles.
					dbupdateResult = DB.dbMonitor.hasDBUpdates(1000);
					if (dbupdateResult != 0) {
						inactivityCounter = 0;
						QLog.v(TAG, "updateDB result = "
								+ dbupdateResult);
						
						switch (dbupdateResult) {
						case 1: {
							// Code 1 is popped before the streams are sent; the other codes are
							// popped after their handler ran.
							DB.dbMonitor.popUpdate(dbupdateResult);

							Stream[] streams = getDB().getPendingStreams();
							if (streams != null) {
								// Only the first live stream found is streamed live.
								// handleLiveStream does nothing when none is found.
								Stream live = null;
								for (Stream stream : streams) {
									if (stream.live) {
										live = stream;
										break;
									}								
								}
								handleLiveStream(live);
								handlePendingStreams(streams);
							}
							inactivityCounter = 0;

						}
							break;
						case 2:
							checkPendingProperties();
							DB.dbMonitor.popUpdate(dbupdateResult);
							inactivityCounter = 0;
							break;
						case 3:
							checkPendingLocations();
							DB.dbMonitor.popUpdate(dbupdateResult);
							inactivityCounter = 0;
							break;
						case 4:
							checkPendingCellIds();
							DB.dbMonitor.popUpdate(dbupdateResult);
							inactivityCounter = 0;
							break;
						case 6:
							checkPendingSharings();
							DB.dbMonitor.popUpdate(dbupdateResult);
							inactivityCounter = 0;
							break;

						}
					} else {
						inactivityCounter++;
					}
					// Pending streams are rechecked on every online pass, whatever the DB monitor
					// reports. Any leftover stream keeps the service from timing out.
					Stream[] streams = getDB().getPendingStreams();
					if (streams != null && streams.length > 0) {
						inactivityCounter = 0;
						handlePendingStreams(streams);
					}
					if (mVideoCamera != null) {
						mVideoCamera.setRestoringNotificationEnabled(false);
					}
					// Reports the finished upload once, then disarms until handlePendingStreams
					// arms it again.
					if(!readyNotificationSent) {
						readyNotificationSent = true;
						notifyUploadFinished();
					}
				}
			} catch (NetworkException e) {
				QLog.e(TAG, "Network unreachable", e);
				mStateMachine.onEvent(4, null);
			}
			networkLoopCounter++;
		}
		// Shutdown order: the session end goes out while the connection is still open, then the
		// socket is closed, the database is closed and the upload file is released.
		QLog.v(TAG, "Exiting from NetworkService Loop");
		resetQoS();
		stopSession();
		disconnectEdge();
		getDB().closeDatabase();
		mFileNameToUpload = null;
		if (mFileToUpload != null) {
			try {
				mFileToUpload.close();
			} catch (Exception e) {
				QLog.w(TAG, "Failed to close file", e);
			}
			mFileToUpload = null;
		}
		QLog.e(TAG, "Thread is finished");
		// The service stops itself only when no listener is active and no stream is left to
		// upload.
		if(allListenersOnPause() && hasPendingStreams() == 0) {
			QLog.v(TAG, "run, StopSelf!!!");
			stopSelf();
		}
	}

	private HashSet<Integer> streamsToIds(Stream[] streams) {
		// Duplicate stream ids collapse into one entry.
		HashSet<Integer> ids = new HashSet<Integer>(streams.length);
		for (int i = 0; i < streams.length; i++) {
			ids.add(streams[i].streamId);
		}
		return ids;
	}

	/**
	 * Metadata is flushed only when no streams are pending; that path ends with a 1 s sleep.
	 */
	private void handleOnlineMode(boolean updateDb) throws NetworkException {
		Stream[] streams = getDB().getPendingStreams();
		if (streams != null) {
			Stream live = null;
			for (Stream stream : streams) {
				if (stream.live) {
					live = stream;
					break;
				}
			}
			handleLiveStream(live);
			handlePendingStreams(streams);
		} else {
			checkPendingProperties();
			checkPendingLocations();
			checkPendingCellIds();
			checkPendingSharings();
			checkPendingAutoSharings();
			updateLocationPrecision();
			if (mUpdateProfileURL == true) {
				mUpdateProfileURL = false;
			}
			if (mRichObjectsUpdated == true) {
				mRichObjectsUpdated = false;
			}
			if (mUpdateSharingNetworks == true) {
				mUpdateSharingNetworks = false;
				requestSharingNetworks();
			}
			if (mVideoCamera != null) {
				mVideoCamera.setRestoringNotificationEnabled(false);
			}
			if(!readyNotificationSent) {
				readyNotificationSent = true;
				notifyUploadFinished();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				QLog.e(TAG, "Sender has been interrupted: " + e);
			}
		}
	}

	private void handlePendingStreams(Stream[] streams) throws NetworkException {
		// Pending streams are handled only in the connected state and only with external storage
		// mounted.
		if (streams.length != 0 && isConnected() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			QLog.v(TAG, "Handling other streams: " + streams.length);
			boolean noAvAtAll = true;
			for (Stream stream : streams) {
				AVPacket[] packets = getDB().getPendingAVPackets(stream.streamId);
				if (packets != null) {
					noAvAtAll = false;
					break;
				}
			}
			// Delivery reports are requested only when no pending stream has AV packets left to
			// send. Otherwise the streams are uploaded and no report is asked for.
			if (noAvAtAll) {
				QLog.v(TAG, "Request delivery report for streams required");
				mDeliveryReportArrived = streams.length;
				for (Stream stream : streams) {
					requestDeliveryReport(stream);
				}
				int timeout = 0;
				while (timeout < 50 && mDeliveryReportArrived != 0) {
					timeout++;
				}
				QLog.v(TAG, "End waiting for delivery reports");
			}
			else {
				QLog.v(TAG, "Request delivery report for streams is not required");
				eventDispatcher.pushEvent(NetworkEvent.createUploadStartedEvent(streamsToIds(streams)));
				// Arms the single upload-finished notice that the sender loop gives after its next
				// pass.
				if(streams.length > 0)
					readyNotificationSent = false;
				for (int i = 0; i < streams.length; i++) {
					Stream stream = streams[i];
					// Clears live only on this in-memory copy, so the stream is handled as a
					// recorded one here.
					stream.live = false;
					QLog.v(TAG, "Handling stream " + stream.streamId);
					boolean streamWasStarted = false;
					// Each stream is drained until it has no pending packets, the sender stops,
					// online mode is turned off, or the camera starts recording. An unknown
					// protocol ends the stream at once.
					while (!isSenderStopped() && isOnlineMode()) {
						QLog.v(TAG, "Stream handler in cycle");
						if (mVideoCamera != null && mVideoCamera.isRecordingStarted()) {
							break;
						}
						if (stream.protocol == 2) {
							QLog.v(TAG, "Handling AV stream");
							AVPacket[] packets = getDB().getPendingAVPackets(stream.streamId);
							if (packets != null) {
								boolean sentAnything = sendAVPackets(stream, packets, streamWasStarted);
								streamWasStarted |= sentAnything;
								pingEdge();
							} else {
								break;
							}
						} else if (stream.protocol == 3) {
							QLog.v(TAG, "Handling upload file");
							AVPacket[] packets = getDB().getPendingAVPackets(stream.streamId);
							if (packets != null) {
								boolean sentAnything = sendAVPackets(stream, packets, streamWasStarted);
								streamWasStarted |= sentAnything;
								pingEdge();
							} else {
								break;
							}
						} else {
							break;
						}
					}
					// A stream end is sent only when a start was sent for this stream in this
					// pass.
					if (streamWasStarted) {
						stopStream(stream, false);
					}
				}
			}
		}
	}

	private void handleLiveStream(Stream stream) throws NetworkException {
		if (stream != null) {
			QLog.v(TAG, "Handling live stream");
			if(mVideoCamera != null)
				mVideoCamera.setRestoringNotificationEnabled(false);
			boolean streamWasStarted = false;
			// The live loop runs while the camera holds a live source and the user is online. When
			// no packet is ready and the DB still marks the stream live, it pings and sleeps 1 s.
			// Otherwise it closes the live source and leaves.
			while (mVideoCamera != null && mVideoCamera.getLive() != null && isOnlineMode()) {
				if (stream.protocol == 2) {
					AVPacket avPacket = mVideoCamera.getLive().getAVPacket();
					if (avPacket != null) {
						boolean sentAnything = sendLiveAVPacket(stream, avPacket, streamWasStarted);
						streamWasStarted |= sentAnything;
						handlePendingMetaData();
					} else {
						boolean isStreamLive = getDB().isStreamLive(stream.streamId);
						if (stream != null && isStreamLive && !isSenderStopped()) {
							try {
								pingEdge();
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								break;
							}
						} else {
							QLog.i(TAG, "Live stream uploading finished");
							mVideoCamera.getCloseLive();
							break;
						}
					}
				}
			}
			if (streamWasStarted) {
				stopStream(stream, true);
			}
		}
	}

	/**
	 * Sends pending log lines to edge server
	 */
	private void sendPendingLogs() {
		// Drains the whole log queue, one packet per line.
		String logLine = QLog.getInstance().popLine();
		while (logLine != null) {
			sendLogString(logLine);
			logLine = QLog.getInstance().popLine();
		}
	}

	private boolean authorizeTwitterAccount(String login, String password) {
		boolean result = false;
		QLog.v(TAG, "Need to authorize in Twitter");
			try {
				if (mConnectionContext != null) {
					mSignallingClient.createNetworkAccountRequest("twitter", login, password).write(mConnectionContext.getSocketOutput());
					QLog.v(TAG, "Twitter: logged in as " + login );
					mUpdateSharingNetworks = true;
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
			String imei = tm.getDeviceId();
			mSignallingClient.createODRRequest(imei, phoneNumber, email, login, password, true).write(mConnectionContext.getSocketOutput());
			// phone_approved becomes 2 only after the request has been written.
			prefEditor.putInt("phone_approved", 2);
			prefEditor.commit();
		} catch (Exception e) {
			QLog.e(TAG, "Send ODR request failed: " + e);
			e.printStackTrace();
		}
	}

	private void checkPendingAutoSharings() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Each autoshare key is a pending change. It is removed only after its request was
		// written, so without a connection it stays and is retried on a later pass.
		if (prefs.contains("facebookAutoshare")) {
			QLog.v(TAG, "Need to change facebook autosharing");	
			boolean enable = prefs.getBoolean("facebookAutoshare", false);
			try {
				if (mConnectionContext != null) {
					mSignallingClient.createAutoshareRequest("facebook", enable).write(mConnectionContext.getSocketOutput());
					QLog.v(TAG, "Autosharing enabled=" + enable );
					mUpdateSharingNetworks = true;
					prefEditor.remove("facebookAutoshare");
					prefEditor.commit();
				}
			} catch (Exception e) {
				QLog.e(TAG, "Send autosharing request failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
		if (prefs.contains("twitterAutoshare")) {
			QLog.v(TAG, "Need to change twitter autosharing");	
			boolean enable = prefs.getBoolean("twitterAutoshare", false);
			try {
				if (mConnectionContext != null) {
					mSignallingClient.createAutoshareRequest("twitter", enable).write(mConnectionContext.getSocketOutput());
					QLog.v(TAG, "Autosharing enabled=" + enable );
					mUpdateSharingNetworks = true;
					prefEditor.remove("twitterAutoshare");
					prefEditor.commit();
				}
			} catch (Exception e) {
				QLog.e(TAG, "Send autosharing request failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
		if (prefs.contains("youtubeAutoshare")) {
			QLog.v(TAG, "Need to change youtube autosharing");	
			boolean enable = prefs.getBoolean("youtubeAutoshare", false);
			try {
				if (mConnectionContext != null) {
					mSignallingClient.createAutoshareRequest("youtube", enable).write(mConnectionContext.getSocketOutput());
					QLog.v(TAG, "Autosharing enabled=" + enable );
					mUpdateSharingNetworks = true;
					prefEditor.remove("youtubeAutoshare");
					prefEditor.commit();
				}
			} catch (Exception e) {
				QLog.e(TAG, "Send autosharing request failed: " + e);
				mStateMachine.onEvent(4, null);
			}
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
	
	private int checkPendingSharings() {
		Sharing[] sharings = getDB().getPendingSharings();	
		int ret = 0;
		if (sharings != null) {
			QLog.v(TAG, "Handle pending sharings: " + sharings.length);
			for (Sharing sharing : sharings) {
				// The return value counts every incomplete sharing, including those skipped
				// because the stream's UUID is not known yet.
				if (sharing.completed != true) {
					ret ++;
					Stream stream = getDB().getStream(sharing.streamId);
					if (stream != null && stream.streamUuid != null) {
						Packet packet;
						// SMS sharing passes the SIM MCC, which is null when it could not be read.
						if ("sms".equals(sharing.network)) {
							packet = mSignallingClient.createShareBySMSRequest(new UuidElement(17, stream.streamUuid), getUsername(), sharing.recipients, mMcc);
						} else if ("email".equals(sharing.network)) {
							packet = mSignallingClient.createShareByEmailRequest(new UuidElement(17, stream.streamUuid), getUsername(), sharing.recipients);
						} else {
							packet = mSignallingClient.createShareRequest(new UuidElement(17, stream.streamUuid), sharing.network, sharing.optMessage);
						}
						QLog.v(TAG, "Sharing to " + sharing.network + " prepared");
						try {
							if (mConnectionContext != null) {
								packet.write(mConnectionContext.getSocketOutput());
								// The packet refId is stored so the server's answer can be tied to
								// this sharing.
								getDB().onStreamShare(sharing.shareId, packet.getRefId());
								QLog.v(TAG, "Shared to " + sharing.network);
							}
						} catch (Exception e) {
							QLog.e(TAG, "Send sharing request failed: " + e);
							mStateMachine.onEvent(4, null);
						}
					}
				}
			}
		}
		return ret;
	}

	private int checkPendingProperties() {
		Property[] properties = getDB().getPendingProperties();
		int ret = 0;
		if (properties != null) {
			for (Property property : properties) {
				if (property.completed == true) {
					continue;
				}
				ret ++;
				Stream stream = getDB().getStream(property.streamId);
				if (stream != null && stream.streamUuid != null) {
					Packet packet;
					// "deleted" and "privacy" have their own requests. Any other name is sent as a
					// generic property.
					if (property.name.equals("deleted")) {
						packet = mSignallingClient.createDeleteRequest(new UuidElement(17, stream.streamUuid));
						QLog.v(TAG, "Stream #" + property.streamId + " is prepared to be deleted from server");
					} else if (property.name.equals("privacy")) {
						packet = mSignallingClient.createSetPrivacyRequest(new UuidElement(17, stream.streamUuid), property.value);
						QLog.v(TAG, "Property " + property.name + "=" + property.value + " for stream " + property.streamId + " prepared");
					} else {
						packet = mSignallingClient.createSetPropertyRequest(new UuidElement(17, stream.streamUuid), property.name, property.value);
						QLog.v(TAG, "Property " + property.name + "=" + property.value + " for stream " + property.streamId + " prepared");
					}
					try {
						if (mConnectionContext != null) {
							packet.write(mConnectionContext.getSocketOutput());
							// Records the refId so the server's answer can be matched to this
							// property.
							getDB().onStreamProperty(stream.streamId, property.name, packet.getRefId());
							QLog.v(TAG, "Property " + property.name + "=" + property.value + " for stream " + property.streamId + " sent");
						}
					} catch (Exception e) {
						QLog.e(TAG, "Send property failed: " + e);
						mStateMachine.onEvent(4, null);
					}
				}
			}
		}
		return ret;
	}

	private int checkPendingLocations() {
		Location[] locations = getDB().getPendingLocations();
		int ret = 0;
		if (locations != null) {
			QLog.v(TAG, "Handle pending locations: " + locations.length);
			for (Location location : locations) {
				if (location.completed == true) {
					continue;
				}
				ret ++;
				Stream stream = getDB().getStream(location.streamId);
				if (stream != null && stream.streamUuid != null) {
					Packet packet = mSignallingClient.createLocationRequest(mCurrentSessionId, new UuidElement(17, stream.streamUuid),
							location.lt, location.lg, location.precision, Integer.toString(location.timestampUTC));
					QLog.v(TAG, "Location (" + location.lt + "," + location.lg + ") prepared");
					try {
						if (mConnectionContext != null) {
							packet.write(mConnectionContext.getSocketOutput());
							// Records the refId so the server's answer can be matched to this
							// location.
							getDB().onStreamLocation(location.id, packet.getRefId());
							QLog.v(TAG, "Location (" + location.lt + "," + location.lg + ") sent");
						}
					} catch (Exception e) {
						QLog.e(TAG, "Send location failed: " + e);
						mStateMachine.onEvent(4, null);
					}
				}
			}
		}
		return ret;
	}
	
	public void updateLocationPrecision() {
		if (mConnectionContext != null) {
			try {
				QLog.v(TAG, "Request 'location prescision' setting from server");
				mSignallingClient.createGenericRequest("method", "get_default_user_location_setting").write(mConnectionContext.getSocketOutput());
			} catch (Exception e) {
				QLog.e(TAG, "Request location prescision failed: " + e);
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
			// Updating mLocalPrecision together with the preference keeps a value that came from
			// the server from being sent back to it.
			mLocalPrecision = precision;
			prefEditor.commit();
		}
	}

	private void syncronizeLocationPrecision() {
		// The first call only seeds mLocalPrecision from preferences. Later, a preference that
		// differs from it is pushed to the server.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
		String locFineness = prefs.getString("precision", "city");
		if (mLocalPrecision == null) {
			mLocalPrecision = locFineness;
		}
		if (!locFineness.equals(mLocalPrecision)) {
			setLocationPrecision(locFineness);
			mLocalPrecision = locFineness;
		}
	}

	public void setLocationPrecision(String precision) {
		if (mConnectionContext != null) {
			try {
				QLog.i(TAG, "Setting 'location prescision' on server");
				mSignallingClient.createSetLocationRequest(precision).write(mConnectionContext.getSocketOutput());
			} catch (Exception e) {
				QLog.e(TAG, "Setting 'location prescision' failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
	}

	private int checkPendingCellIds() {
		CellId[] cellids = getDB().getPendingCellIds();
		int ret = 0;
		if (cellids != null) {
			for (CellId cellid : cellids) {
				if (cellid.completed == true) {
					continue;
				}
				ret ++;
				Stream stream = getDB().getStream(cellid.streamId);
				if (stream != null && stream.streamUuid != null) {
					Packet packet = mSignallingClient.createNetworkInfoRequest(new UuidElement(17, stream.streamUuid), cellid.data, cellid.precision);
					QLog.v(TAG, "CellId (" + cellid.data + ") prepared");
					try {
						if (mConnectionContext != null) {
							packet.write(mConnectionContext.getSocketOutput());
							// Records the refId so the server's answer can be matched to this cell
							// id.
							getDB().onStreamCellId(stream.streamId, packet.getRefId());
							QLog.v(TAG, "CellId (" + cellid.data + ") sent");
						}
					} catch (Exception e) {
						QLog.e(TAG, "Send CellId failed: " + e);
						mStateMachine.onEvent(4, null);
					}
				}
			}
		}
		return ret;
	}

	private boolean sendAVPackets(Stream stream, AVPacket[] packets, boolean streamWasStarted) throws NetworkException {
		// Only one upload file is open at a time. It is reopened when the stream's file differs
		// from the one held. If the file cannot be opened, the stream's packets are dropped and
		// streamWasStarted is returned unchanged.
		if (mFileNameToUpload == null) {
			try {
				mFileToUpload = new RandomAccessFile(stream.streamFile, "r");
				mFileToUploadChannel = mFileToUpload.getChannel();
				mFileNameToUpload = stream.streamFile;
			} catch (Exception e) {
				mFileNameToUpload = null;
				QLog.e(TAG, "Open file failed: " + e + " " + mFileToUpload);
				getDB().deleteStreamPackets(stream.streamId);
				return streamWasStarted;
			}
		} else if (!mFileNameToUpload.equals(stream.streamFile)) {
			try {
				mFileToUpload.close();
				mFileToUpload = new RandomAccessFile(stream.streamFile, "r");
				mFileToUploadChannel = mFileToUpload.getChannel();
				mFileNameToUpload = stream.streamFile;
			} catch (Exception e) {
				mFileNameToUpload = null;
				QLog.e(TAG, "Open file failed: " + e + " " + mFileToUpload);
				getDB().deleteStreamPackets(stream.streamId);
				return streamWasStarted;
			}
		}
		if (mConnectionContext != null) {
			// Each packet is read into a buffer of getAVPacketMaximumLength bytes, 32768. Larger
			// packets are deleted from the DB instead of being sent.
			ByteBuffer buffer = ByteBuffer.allocate(getAVPacketMaximumLength());
			for (AVPacket packet : packets) {
				if (isSenderStopped()) {
					break;
				}
				buffer.clear();
				if (packet.size <= buffer.capacity()) {
					try {
						mFileToUploadChannel.read(buffer, packet.offset);
					} catch (Exception e) {
						QLog.e(TAG, "Reading packet failed " + e);
						getDB().deleteStreamAVPacket(stream.streamId, packet.refId);
					}
					try {
						Packet streamPacket = null;
						if(stream.protocol == 2) {	
							streamPacket = mMediaStreamClient.createAVPacket(buffer.array(), 0, packet.size, 
									packet.refId, packet.containsAV, packet.last, packet.timestamp_offset);
						} else if(stream.protocol == 3) {
							streamPacket = mMediaStreamClient.getDataPacket(buffer.array(), 0, packet.size, packet.refId);
						}
						
						QLog.v("AV", "#" + packet.refId);
						// The stream start request is sent lazily, just before the first packet. A
						// stream with nothing to send therefore produces neither a start nor a
						// matching stop.
						if (!streamWasStarted) {
							startStream(stream);
							streamWasStarted = true;
						}
						
						streamPacket.write(mConnectionContext.getSocketOutput());
						avPacketsInSessionNum ++;
						getDB().onAVPacketSend(stream.streamId, packet.refId);
						eventDispatcher.pushEvent(NetworkEvent.createUploadingEvent());
					} catch (IOException e) {
						QLog.e(TAG, "Sending packet failed " + e);
						// Every send failure surfaces as NetworkException. run() catches it and
						// raises event 4 on the state machine.
						throw new NetworkException();
					} catch (Throwable e) {
						QLog.e(TAG, "Sending packet failed", e);
						throw new NetworkException();
					}
				} else {
					QLog.v(TAG, "Packet #" + packet.refId + " (total: " + packets.length + " last: " + packet.last + " stream: " + stream.streamFile + " offset: " + packet.offset
							+ ") size is " + packet.size + ": discarding the packet, very big");
					getDB().deleteStreamAVPacket(stream.streamId, packet.refId);
				}
			}
		} else {
			throw new NetworkException();
		}
		return streamWasStarted;
	}

	private boolean sendLiveAVPacket(Stream stream, AVPacket avPacket, boolean streamWasStarted) throws NetworkException {
		int offset = avPacket.offset;
		int size = avPacket.size;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		try {
			// Live data is read only through the camera's own channel, and only while it is
			// recording the same file as this stream. Otherwise nothing is sent and the started
			// flag is returned as it came.
			if (mVideoCamera != null && mVideoCamera.isRecordingStarted() && stream.streamFile.equals(mVideoCamera.getFilename())) {
				FileChannel fileChannel = mVideoCamera.getFileChannel();
				fileChannel.read(buffer, offset);
			} else {
				return streamWasStarted;
			}
		} catch (Exception e) {
			QLog.e(TAG, "Reading live packet failed: " + Log.getStackTraceString(e));
		}
		Packet packet;
		try {
			packet = mMediaStreamClient.createAVPacket(buffer.array(), 0, size, avPacket.refId, avPacket.containsAV, avPacket.last, avPacket.timestamp_offset);
			if (mConnectionContext != null) {
				QLog.v("AV", "#" + avPacket.refId);
				if (!streamWasStarted) {
					startStream(stream);
					streamWasStarted = true;
				}
				packet.write(mConnectionContext.getSocketOutput());
				avPacketsInSessionNum ++;
			}
		} catch (Exception e) {
			QLog.e(TAG, "Network exception", e);
			throw new NetworkException();
		}
		getDB().onAVPacketSend(stream.streamId, avPacket.refId);
		eventDispatcher.pushEvent(NetworkEvent.createUploadingEvent());
		sendEmptyMessage(YOU_ARE_LIVE);
		return streamWasStarted;
	}

	@Override
	public void startSession() {
		if (mConnectionContext != null) {
			try {
				// Each new session forgets any outstanding stream start. The valid short ids are
				// sent along.
				mStreamStartRefId = -1;
				int[] shortids = getDB().getValidShortIds();
				Packet requestSessionPacket = mSignallingClient.createSessionStartRequest(QikUtil.getDeviceId(), getClientVersion(), Version.getPlatform(), getModel(), shortids);
				requestSessionPacket.write(mConnectionContext.getSocketOutput());
				// Flags the sender loop to request the sharing networks again after the session
				// starts.
				mUpdateProfileURL = true;
				mUpdateSharingNetworks = true;
				avPacketsInSessionNum = 0;
			} catch (Exception e) {
				QLog.e(TAG, "Session start failed: " + e);
				mStateMachine.onEvent(4, null);
			}
		}
	}

	private void startStream(Stream stream) {
		if (mConnectionContext != null) {
			try {
				if (stream.startTimeUTC == null) {
					// startTime is in milliseconds and the request takes seconds: 5000 ms gives 5.
					stream.startTimeUTC = (int)(stream.startTime / 1000);
				}
				String privacy = getDB().getProperty(stream.streamId, "privacy");
				// A live stream with no stored privacy takes the public preference: "all" when
				// public, "self" otherwise.
				if (privacy == null && stream.live == true) {
					privacy = isPublic() ? "all" : "self";
				}	
				String container = null;
				String streamFile = stream.streamFile;
				if (streamFile != null) {
					// The container is taken from the file extension. Any other extension throws,
					// and the catch raises event 4.
					if (streamFile.endsWith(".3gp")) {
						container = "video/3gpp";
					} else if (streamFile.endsWith(".mp4")) {
						container = "video/mp4";
					}
				}
				if (container == null) {
					throw new Exception("Unknown container type format " + mVideoCamera.getContainerType());
				}
				Packet streamStartRequest;
				if (stream.protocol == 3) {
					streamStartRequest = mSignallingClient.createFileStartRequest(0, stream.shortId, stream.streamUuid != null ? new UuidElement(17, stream.streamUuid) : null, container, StringUtils.getShortFilename(stream.streamFile), null);
					QLog.v(TAG, "Stream start shortid: " + stream.shortId + " file: " + stream.streamFile);
				} else if (stream.streamUuid != null) {
					streamStartRequest = mSignallingClient.createStreamStartRequest(new UuidElement(17, stream.streamUuid), 0, stream.audioCodec, stream.videoCodec, stream.width, stream.height, privacy, null, stream.live, stream.startTimeUTC, null, stream.angle);
					QLog.v(TAG, "Stream start uuid: " + stream.streamUuid + " width: " + stream.width + " height: " + stream.height + " acodec: " + stream.audioCodec + " vcodec: " + stream.videoCodec);
				} else {
					// A stream still without a UUID is sent as "self" unless its privacy is
					// exactly "all".
					if (privacy == null || !"all".equals(privacy)) {
						privacy = "self";
					}
					streamStartRequest = mSignallingClient.createStreamStartRequest(stream.shortId, 0, stream.audioCodec, stream.videoCodec, stream.width, stream.height, privacy, null, stream.live, stream.startTimeUTC, null, stream.angle);
					QLog.v(TAG, "Stream start shortid: " + stream.shortId + " width: " + stream.width + " height: " + stream.height + " acodec: " + stream.audioCodec + " vcodec: " + stream.videoCodec);
				}
				// The refId and stream are recorded before the request is written, so a reply that
				// comes back at once can already be matched.
				mStreamStartRefId = streamStartRequest.getRefId();
				mStreamStartForStreamId = stream.streamId;
				streamStartRequest.write(mConnectionContext.getSocketOutput());
			} catch (Exception e) {
				QLog.e(TAG, "Stream start failed: ", e);
				mStateMachine.onEvent(4, null);
			}
		}
	}

	private void stopSession() {
			if (mConnectionContext != null) {
					try {
						Packet requestPacket = mSignallingClient.createSessionEndRequest();
						requestPacket.write(mConnectionContext.getSocketOutput());
					} catch (Exception e) {
						QLog.e(TAG, "Session stop failed: " + e);
						mStateMachine.onEvent(4, null);
					}
			}
	}

	private void stopStream(Stream stream, boolean addPerfomanceReport) {
		if (mConnectionContext != null && stream != null) {
			try {
				Packet streamStop;
				if (stream.protocol == 3) {
					streamStop = mSignallingClient.createFileStopRequest(0);
					streamStop.write(mConnectionContext.getSocketOutput());
					QLog.e(TAG, "File stop: " + stream.streamFile);
				} else {
					streamStop = mSignallingClient.createStreamEndRequest(0, getDB().getProperty(stream.streamId, "privacy"), null);
					streamStop.write(mConnectionContext.getSocketOutput());
					QLog.e(TAG, "Stream stop uuid: " + stream.streamId);
				}
			} catch (Exception e) {
				QLog.e(TAG, "Stop stream failed: " + e);
				mStateMachine.onEvent(4, null);
			}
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
		// The flag is cleared before the thread starts, so the new loop does not exit at once.
		mStopSender = false; 
		mSenderThread = new Thread(this);
		mSenderThread.setName("SenderThread");
		mSenderThread.start();
	}

	/**
	 * Just sets flag for the sender thread that runner must be terminated
	 */
	@Override
	public synchronized void stopSenderThread() {
		QLog.v(TAG, "Stopping sender thread");
		mStopSender = true;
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

	public void sendLogString(String message) {
		if (mConnectionContext != null) {
			try {
				Packet logPacket = mSignallingClient.createLogPacket(message);
				logPacket.write(mConnectionContext.getSocketOutput());
			} catch (Exception e) {
				mStateMachine.onEvent(4, null);
			}
		}
	}

	/**
	 * Stops sender thread, clears the database and exits the service
	 */
	public void signOff() {
		mStopSender = true;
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
		mStopSender = true;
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
		// notifyAll must be called while holding this monitor; it wakes the offline wait in run().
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
	}

	private void handlePendingMetaData() {
		sendPendingLogs();
		// Only metadata codes are handled during live streaming. Stream updates, code 1, are left
		// for the main loop.
		int dbUpdateResult = DB.dbMonitor.hasDBUpdates(0);
		if (dbUpdateResult != 0) {
			QLog.v(TAG, "updateDB result = " + dbUpdateResult);
			switch (dbUpdateResult) {
			case 2:
				checkPendingProperties();
				DB.dbMonitor.popUpdate(dbUpdateResult);
				break;
			case 3:
				checkPendingLocations();
				DB.dbMonitor.popUpdate(dbUpdateResult);
				break;
			case 4:
				checkPendingCellIds();
				DB.dbMonitor.popUpdate(dbUpdateResult);
				break;
			case 6:
				checkPendingSharings();
				DB.dbMonitor.popUpdate(dbUpdateResult);
				break;
			}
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


	/**
	 * Checks sender stop flag
	 * 
	 * @return true if sender stopped, false otherwise
	 */
	private boolean isSenderStopped() {
		return mStopSender;
	}

	@Override
	public void PingCountExceeded(int count) {
		QLog.e(TAG, "PingCountExceeded");
		mStateMachine.onEvent(4, null);	
	}

	@Override
	public void PingTimoutExceeded(long millisec) {
		QLog.e(TAG, "PingTimoutExceeded");
		mStateMachine.onEvent(4, null);
	}
}
