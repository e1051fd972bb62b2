/*
 * Rings for the current incoming session and waits for one of four endings: accept, decline by
 * button or back, a conversation update showing the caller left or the call failed, or the ring
 * timer running out. Each ending removes the pending timer, hands the outcome to the session and
 * finishes the activity. onCreate takes the engine lock and registers as a conversation listener.
 * onDestroy undoes both and stops the ringtone and picture search, but only when onCreate got past
 * the missing session check.
 */
package com.obnetra.android.m2m.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.contacts.ContactsBitmapSearcher;
import com.obnetra.android.m2m.QikRingtoneManager;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.SingleImageUpdateHandler;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;

/**
 * Rings for the incoming call of the current session, with accept and decline. Accept opens the
 * call screen; decline refuses the call. A call that the caller ends first, or that rings
 * unanswered, is missed.
 */
public class IncomingCallScreen extends Activity implements QikEngine.ConversationUpdateListener {

	private static final String TAG = IncomingCallScreen.class.getSimpleName();

	/** How long the call rings before it counts as unanswered. */
	static final long RING_MILLIS = 30 * 1000;

	private VideoCallSession session;
	private QikEngineLockManager lockManager;
	private QikRingtoneManager ringtonePlayer;
	private ContactsBitmapSearcher contactsBitmapSearcher;
	private final Handler handler = new Handler();
	private final Runnable unanswered = new Runnable() {
		public void run() {
			end(CallFinishReasons.NO_ANSWER);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen only rings for a session that VideoCallSession.prepareAndNotify already made
		// current; without one, as when the call ended before the screen opened, it closes at
		// once.
		session = VideoCallSession.getCurrentSession();
		if (session == null) {
			finish();
			return;
		}
		// The platform requires this before setContentView and throws if it comes later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags light the screen and show it over the lock screen, and keep it on for as
		// long as the call rings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.incoming_call);

		Intent intent = getIntent();
		((TextView) findViewById(R.id.recipient)).setText(intent.getStringExtra("display_name"));
		contactsBitmapSearcher = new ContactsBitmapSearcher(getApplicationContext());
		contactsBitmapSearcher.getBitmapByPhoneOrDisplayName(new SingleImageUpdateHandler((ImageView) findViewById(R.id.avatarImage), session),
				intent.getStringExtra("phone"), intent.getStringExtra("display_name"), intent.getStringExtra("qik_id"), true);

		findViewById(R.id.btn_accept_call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				accept();
			}
		});
		findViewById(R.id.btn_reject_call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				end(CallFinishReasons.USER_HANGUP);
			}
		});

		// Answering needs the engine online; the accept waits in the engine until it is.
		lockManager = new QikEngineLockManager(this, intent);
		// The lock is released in onDestroy on every path that reaches this line.
		lockManager.lock();
		// Registering here, besides the session, lets this screen hear that the caller gave up
		// while it still rings.
		QikEngine.getInstance().setOnConversationUpdateListener(this);

		ringtonePlayer = new QikRingtoneManager(this, R.raw.incoming_call_ring);
		ringtonePlayer.init();
		ringtonePlayer.play();
		// Example: left unanswered for 30000 ms, the runnable ends the call with NO_ANSWER, which
		// endCall logs as MISSED because the call was incoming and never connected.
		handler.postDelayed(unanswered, RING_MILLIS);
	}

	private void accept() {
		QLog.d(TAG, "Accept");
		// The timer goes first, so a late timeout cannot end a call that was just answered.
		handler.removeCallbacks(unanswered);
		session.accept();
		// Main is started before finish so the call screen takes this screen's place.
		startActivity(new Intent(this, Main.class));
		finish();
	}

	private void end(int code) {
		handler.removeCallbacks(unanswered);
		// endCall acts only once per session, so a second ending from the timer, a late update or
		// back does nothing more there.
		session.endCall(code);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back counts as a decline: USER_HANGUP makes the log entry incoming, not missed.
		end(CallFinishReasons.USER_HANGUP);
	}

	/**
	 * The caller cancelled, or the call failed, before it was answered.
	 */
	@Override
	public void onConversationUpdate(String conversationId, int convType, int convState, String partyId, int convFlags,
			int convCount, String domainName, String myReqId, int partyState, String partyName, int partySubState) {
		// Updates for other conversations are ignored, and isFinishing keeps a screen already
		// accepted or ended from ending the call again, such as when an update arrives right after
		// accept.
		if (conversationId.equals(session.getConversationId()) && !isFinishing()
				&& ((partyState & 0xC0) != 0 || (convState >= 4 && convState <= 6))) {
			end(CallFinishReasons.REMOTE_END);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(unanswered);
		// session is null only when onCreate returned early, before the lock, ringtone and
		// searcher were made, so they are released only when they exist.
		if (session != null) {
			QikEngine.getInstance().removeOnConversationUpdateListener(this);
			ringtonePlayer.shutdown();
			contactsBitmapSearcher.onDestroy();
			lockManager.unlock();
		}
		super.onDestroy();
	}
}
