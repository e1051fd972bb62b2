package com.obnetra.android.m2m;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.text.TextUtils;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.R;
import com.obnetra.android.m2m.activity.IncomingCallScreen;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.Main;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAudioManager;
import com.obnetra.qikky.QikEngine;

/**
 * One video call, placed by this user or rung in by another. The session of the call that rings
 * or goes on is the current one; it stays current from placing or ringing until it ends. Each
 * finished call is written to the call log: outgoing, incoming, or missed when an incoming call
 * ended unanswered (which also posts the missed call notification).
 */
public class VideoCallSession implements QikEngine.ConversationUpdateListener, QikAudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "VideoCallSession";

	/** The missed call notification; opening the call log cancels it. */
	public static final int MISSED_CALL_NOTIFICATION = 2;
	private static final String CHANNEL = "calls";

	/** call_type values of the call log. */
	static final int OUTGOING = 0;
	static final int INCOMING = 1;
	static final int MISSED = 2;

	private static VideoCallSession current;

	/** The other party's picture, once found. */
	public Bitmap avatar;

	private final Context context;
	private final String displayName;
	private final String qikUserName;
	private final String phone;
	private final long placedAt = System.currentTimeMillis();
	private boolean incoming;
	private String conversationId;
	private String token;
	private long startTicks = placedAt;
	private boolean connected;
	private boolean finished;
	private QikAudioManager audioManager;

	/**
	 * @param qikUserName the other party's user name
	 * @param phone the other party's phone number, or null
	 */
	public VideoCallSession(Context context, String displayName, String qikUserName, String phone) {
		this.context = context.getApplicationContext();
		this.displayName = displayName;
		this.qikUserName = qikUserName;
		this.phone = phone;
	}

	public static synchronized boolean hasCurrentSession() {
		return current != null;
	}

	public static synchronized boolean isCurrentSession(String conversationId) {
		return current != null && conversationId != null && conversationId.equals(current.conversationId);
	}

	public static synchronized VideoCallSession getCurrentSession() {
		return current;
	}

	public String getConversationId() {
		return conversationId;
	}

	/**
	 * @return when the call was answered (wall clock, ms); before that, when it was placed or rang
	 */
	public long getStartTicks() {
		return startTicks;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Places the call and makes it the current session. The result of creating the conversation
	 * comes as UI message 44, and its course to the conversation listeners.
	 */
	public void makeCall() {
		synchronized (VideoCallSession.class) {
			current = this;
		}
		QikEngine.getInstance().setOnConversationUpdateListener(this);
		conversationId = QikEngine.getInstance().createConversation(qikUserName);
	}

	/**
	 * Another user calls: makes the incoming call the current session and shows the screen that
	 * rings for it. While another call is current, the call is left to the server, which has
	 * already told the caller that this user is busy.
	 *
	 * @param token the call's token, needed to accept it
	 * @param convClientId the conversation's id
	 * @param ip the call service's address; the engine already has it
	 */
	public static void prepareAndNotify(Context context, String callerFullName, String token, String convClientId,
			String callerName, String callerPhone, String ip, int port) {
		VideoCallSession session = new VideoCallSession(context,
				TextUtils.isEmpty(callerFullName) ? callerName : callerFullName, callerName, callerPhone);
		session.incoming = true;
		session.token = token;
		session.conversationId = convClientId;
		synchronized (VideoCallSession.class) {
			if (current != null) {
				QLog.w(TAG, "A call is in progress; not ringing for " + convClientId);
				return;
			}
			current = session;
		}
		QikEngine.getInstance().setOnConversationUpdateListener(session);
		context.startActivity(new Intent(context, IncomingCallScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("display_name", session.displayName).putExtra("qik_id", callerName).putExtra("phone", callerPhone));
	}

	/** Answers the incoming call. */
	public void accept() {
		QikEngine.getInstance().joinConversation(conversationId, token);
		onConnected();
	}

	/** Cancels the call before it is answered. */
	public void cancelCall() {
		endCall(CallFinishReasons.USER_HANGUP);
	}

	/** Ends the call that the other party ended or refused. */
	public void endCall() {
		endCall(CallFinishReasons.REMOTE_END);
	}

	/**
	 * Ends the call, once: hangs up, gives the audio back and writes the call log. An incoming
	 * call that was never answered is missed, unless the user declined it.
	 *
	 * @param code one of CallFinishReasons
	 */
	public void endCall(int code) {
		synchronized (VideoCallSession.class) {
			if (finished) {
				return;
			}
			finished = true;
			if (current == this) {
				current = null;
			}
		}
		QLog.d(TAG, "Call " + conversationId + " finished: " + CallFinishReasons.toString(code));
		QikEngine.getInstance().removeOnConversationUpdateListener(this);
		if (conversationId != null) {
			QikEngine.getInstance().endConversation(conversationId);
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
		int type = !incoming ? OUTGOING : connected || code == CallFinishReasons.USER_HANGUP ? INCOMING : MISSED;
		ContentValues call = new ContentValues();
		call.put("call_type", type);
		call.put("phone", phone);
		call.put("date_start", placedAt);
		call.put("cached_name", displayName);
		call.put("qik_id", qikUserName);
		CallLogProvider.getInstance().insert(CallLogProvider.CALLLOG_CONTENT_URI, call);
		if (type == MISSED) {
			notifyMissed();
		}
	}

	private void notifyMissed() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.calls_channel), NotificationManager.IMPORTANCE_HIGH));
		Intent callLog = new Intent(context, M2MContacts.class).setAction(M2MContacts.CALLOG_ACTION);
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.qik_status_bar_icon)
				.setContentTitle(context.getString(R.string.missed_call))
				.setContentText(displayName)
				.setWhen(placedAt)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, callLog, PendingIntent.FLAG_IMMUTABLE))
				.build();
		manager.notify(MISSED_CALL_NOTIFICATION, notification);
	}

	/**
	 * The call is answered: it counts from now and takes the audio.
	 */
	private void onConnected() {
		synchronized (VideoCallSession.class) {
			if (connected || finished) {
				return;
			}
			connected = true;
		}
		startTicks = System.currentTimeMillis();
		audioManager = new QikAudioManager(context);
		audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onConversationUpdate(String conversationId, int convType, int convState, String partyId, int convFlags,
			int convCount, String domainName, String myReqId, int partyState, String partyName, int partySubState) {
		if (conversationId.equals(this.conversationId) && (partyState & 0x20) != 0) {
			onConnected();
		}
	}

	/**
	 * Another app took the audio for good: the call screen drops the call.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS && !finished) {
			context.startActivity(new Intent(context, Main.class).setAction(Main.CALL_DROP_ACTION)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
	}
}
