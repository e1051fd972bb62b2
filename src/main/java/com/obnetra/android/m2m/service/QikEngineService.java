package com.obnetra.android.m2m.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obnetra.android.contacts.SyncUtil;
import com.obnetra.android.database.DB;
import com.obnetra.android.network.HTTPService;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.proto.ServerCommandHanlder;
import com.obnetra.push.QikPushService;
import com.obnetra.push.io.HostAllocator;

import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the push connection while a user is signed in: incoming calls, video mail shared to the
 * user and the presence of contacts come through it. Started by BootReceiver and at sign-in with
 * a plain intent for this class, stopped at sign-off.
 */
public class QikEngineService extends Service implements PresenceStateMachineCallback {

	private static final String TAG = "QikEngineService";

	static final String ACTION_SUBSCRIBE_PRESENCE = "com.obnetra.android.presence.SUBSCRIBE";
	static final String ACTION_UNSUBSCRIBE_PRESENCE = "com.obnetra.android.presence.UNSUBSCRIBE";
	static final String INBOX_UPDATE = "com.obnetra.android.intent.action.INBOX_UPDATE";

	/**
	 * Presence stays subscribed this long after its last client left, since a screen that pauses
	 * often comes straight back.
	 */
	private static final long UNSUBSCRIBE_DELAY = 20 * 1000;
	/**
	 * The keep-alive alarm wakes the phone this often while connected, so that the push client's
	 * ping timer runs while the phone sleeps.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 180 * 1000;
	private static final int TIMELINE_PAGE_SIZE = 20;

	private final QikEngineServiceBinder binder = new QikEngineServiceBinder(this);
	private final PresenceStateMachine presence = new PresenceStateMachine();
	/**
	 * Presence changes, keep-alive and inbox requests run here, one at a time and off the main
	 * thread.
	 */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> pendingUnsubscribe;

	private QikPushService pushService;
	private HTTPService httpService;
	private NotificationsManager notificationsManager;
	// The push client holds its handlers by weak reference only.
	private NotificationHanlder callHandler;
	private MailNotificationHandler mailHandler;
	private PresenceHandler presenceHandler;

	public static void actionSubscribePresence(Context context) {
		context.startService(presenceIntent(context, ACTION_SUBSCRIBE_PRESENCE));
	}

	public static void actionUnsubscribePresence(Context context) {
		context.startService(presenceIntent(context, ACTION_UNSUBSCRIBE_PRESENCE));
	}

	private static Intent presenceIntent(Context context, String action) {
		return new Intent(context, QikEngineService.class).setAction(action)
				.putExtra(PresenceStateMachine.EXTRA_CLIENT_ID, PresenceStateMachine.QIK_PRESENCE_CLIENT_ID);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		QLog.i(TAG, "onCreate");
		notificationsManager = new NotificationsManager(this);
		httpService = new HTTPService();
		presence.setCallback(this);

		pushService = new QikPushService(new NotificationsConfig(), new HostAllocator());
		callHandler = new NotificationHanlder();
		mailHandler = new MailNotificationHandler(httpService, this);
		presenceHandler = new PresenceHandler();
		pushService.subscribeHandler("notification", callHandler);
		pushService.subscribeHandler("notification_sharing", mailHandler);
		pushService.subscribeHandler("presence", presenceHandler);
		pushService.connect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		QLog.d(TAG, "onStartCommand " + action);
		final int clientId = intent == null ? PresenceStateMachine.DEFAULT_PRESENCE_CLIENT_ID
				: intent.getIntExtra(PresenceStateMachine.EXTRA_CLIENT_ID, PresenceStateMachine.DEFAULT_PRESENCE_CLIENT_ID);
		if (ACTION_SUBSCRIBE_PRESENCE.equals(action)) {
			worker.execute(new Runnable() {
				public void run() {
					presence.subscribe(clientId);
					// The user opened a screen that shows presence: a reconnect that has waited
					// long is tried again soon.
					pushService.onUserActivity();
				}
			});
		} else if (ACTION_UNSUBSCRIBE_PRESENCE.equals(action)) {
			worker.execute(new Runnable() {
				public void run() {
					presence.unsubscribe(clientId);
				}
			});
		} else if (NotificationsManager.ACTION_PING.equals(action)) {
			// The phone is awake now, so a due ping goes out; wake it again later.
			notificationsManager.pendPing(KEEP_ALIVE_INTERVAL);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		QLog.i(TAG, "onDestroy");
		pushService.disconnect();
		worker.shutdownNow();
		notificationsManager.stopPings();
		httpService.onDestroy();
		super.onDestroy();
	}

	/**
	 * Fetches the video mail newer than the newest in the inbox. Called on every new push
	 * connection, before the server's commands are read.
	 */
	public void fetchVideoMail() {
		refreshTimeline(0);
	}

	/**
	 * Fetches the newer video mail in the background, then tells the inbox.
	 *
	 * @param subscribedContentBitmask unused: the timeline holds shared videos only
	 */
	public void requestInboxUpdate(int subscribedContentBitmask) {
		worker.execute(new Runnable() {
			public void run() {
				fetchVideoMail();
				sendBroadcast(new Intent(INBOX_UPDATE));
			}
		});
	}

	/**
	 * Fetches a page of video mail older than the given time. Blocks; not for the main thread.
	 *
	 * @param lastItemId the time (ms) of the oldest message shown
	 * @return whether the page was fetched
	 */
	public boolean fetchOlderTimeline(long lastItemId, int subscribedContentBitmask) {
		return httpService.fetchTimeline(true, lastItemId, TIMELINE_PAGE_SIZE, QikUtil.getUsername());
	}

	/**
	 * Fetches the video mail newer than the newest in the inbox. Blocks; not for the main thread.
	 *
	 * @return whether it was fetched
	 */
	public boolean refreshTimeline(int subscribedContentBitmask) {
		return httpService.fetchTimeline(false, DB.getInstance().getLastInboxUpdate(), TIMELINE_PAGE_SIZE, QikUtil.getUsername());
	}

	@Override
	public void doSubscribe() {
		presenceHandler.send(true);
	}

	@Override
	public void doUnsubscribe() {
		presenceHandler.send(false);
	}

	@Override
	public void scheduleUnsubscribe() {
		cancelUnsubscribe();
		pendingUnsubscribe = worker.schedule(new Runnable() {
			public void run() {
				doUnsubscribe();
				presence.onUnsubscribe();
			}
		}, UNSUBSCRIBE_DELAY, TimeUnit.MILLISECONDS);
	}

	@Override
	public void cancelUnsubscribe() {
		if (pendingUnsubscribe != null) {
			pendingUnsubscribe.cancel(false);
			pendingUnsubscribe = null;
		}
	}

	/**
	 * Presence updates, {"online":[ids],"offline":[ids]} with the contacts' web ids, go to the
	 * contacts. On a new connection the subscription is renewed; when it drops, every contact goes
	 * offline.
	 */
	private class PresenceHandler extends ServerCommandHanlder {

		@Override
		protected void onServerCommand(JSONObject command) {
			SyncUtil.getInstance().registerNewStatuses(ids(command.optJSONArray("online")), ids(command.optJSONArray("offline")));
		}

		void send(boolean subscribe) {
			if (subscribe) {
				getCommandSender().subscribeToPresense();
			} else {
				getCommandSender().unsubscribeFromPresense();
			}
		}

		private HashSet<String> ids(JSONArray array) {
			HashSet<String> ids = new HashSet<String>();
			for (int i = 0; array != null && i < array.length(); i++) {
				ids.add(array.optString(i));
			}
			return ids;
		}

		@Override
		protected void onConnected() {
			notificationsManager.pendPing(KEEP_ALIVE_INTERVAL);
			worker.execute(new Runnable() {
				public void run() {
					presence.onReconnect();
				}
			});
		}

		@Override
		protected void onDisconnected() {
			notificationsManager.stopPings();
			SyncUtil.getInstance().setAllOffline();
		}
	}
}
