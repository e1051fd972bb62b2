/*
 * Shows the outgoing-call screen while a video call rings, and ends it on timeout, decline,
 * rejection or acceptance. onCreate reads the callee from the intent and registers this activity
 * with QikEngine for conversation and network updates. It also starts a 20-second timeout and
 * prepares the ringtone. The call itself is placed only when onNetStateChanged reports state 26,
 * and at most once. onConversationUpdate then either ends the screen, opening the not-available
 * screen for a plain 0x80 party state, or hands off to Main when the call is accepted. onStop
 * removes the listeners, cancels any session still held and finishes, so the screen does not
 * outlive the foreground. The flags and the session are shared with timer and engine threads and
 * are guarded by synchronizing on the activity.
 */
package com.obnetra.android.m2m.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.contacts.ContactsBitmapSearcher;
import com.obnetra.android.m2m.QikRingtoneManager;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SingleImageUpdateHandler;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * For outgoing call, this screen shows to user until call accepted or rejected
 * or decline button pressed.
 * 
 */
public class OutCallScreen extends Activity implements QikEngine.ConversationUpdateListener,
		QikEngine.onNetStatusChangedListener {

	/**
	 * Action that, delivered through onCreate or onNewIntent, closes any session and finishes
	 * instead of showing the ringing screen.
	 */
	public static final String CANCEL_CALL = "com.obnetra.android.action.CANCEL_CALL";

	public static final int RINGS_TO_CANCEL = 5;

	public static int CONVERSATION_CREATION_FAILED = 10;

	public static final String TAG = OutCallScreen.class.getSimpleName();

	private ImageView avatar;

	VideoCallSession session;

	String name;

	String qikUserName;

	String phone;

	TextView callto;

	Button button_reject;

	/**
	 * Created in onCreate, acquired in onStart and released in onStop, so those two calls must
	 * stay paired.
	 */
	PowerManager.WakeLock wl;

	int rings = 0;

	/**
	 * Single timer for the ring timeout. It is cancelled on decline, acceptance and destroy, and a
	 * cancelled java.util.Timer cannot take new tasks.
	 */
	Timer ringtimer = new Timer();

	/**
	 * Registered with QikEngine in onCreate and removed in clean(), which sets it to null so a
	 * second clean skips the removal.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			QLog.d(TAG, "On handleMessage Handler:" + this + "Message: " + message + " what:" + message.what + " arg1:" + message.arg1
					+ " arg2:" + message.arg2);
			// result of the conversation creation; non-zero arg1 means failure
			if (message.what == 44) {
				if (message.arg1 != 0) {
					closeSession();
					DialogBuilder.createErrorDialogBeforeFinish(R.string.errordialog_title, R.string.invalid_user_name, OutCallScreen.this, CONVERSATION_CREATION_FAILED).show();
				}
			}
		}
	};
	
	/**
	 * protected by synchronized(this)
	 */
	boolean mbCallAccepted = false;
	
	/**
	 * protected by synchronized(this)
	 */
	boolean mbCallRejected = false;
	
	/**
	 * protected by synchronized(this)
	 */
	private boolean callDone = false;

	private QikRingtoneManager ringtonePlayer;

	private QikEngineLockManager lockManager;

	private ContactsBitmapSearcher contactsBitmapSearcher;

	/**
	 * Callee id is the intent data path without its leading slash, e.g. path "/alice" gives
	 * "alice". getFullName derives the name the same way, so both match for data intents.
	 */
	private String getQikId(Intent intent) {
		if (intent != null && intent.getData() != null) {
			return intent.getData().getPath().substring(1); //remove the slash
		}
		return "";
	}

	private String getPhone(Intent intent) {
		return null;
	}

	private String getFullName(Intent intent) {
		if (intent != null && intent.getData() != null) {
			return intent.getData().getPath().substring(1); //remove the slash
		}
		return "";
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (CANCEL_CALL.equals(intent.getAction())) {
			QLog.d("QIK_INTENT_CANCEL", "try");
			closeSession();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QLog.d(TAG, "onCreate!");

		// On the cancel path all setup is skipped, leaving wl, lockManager and ringtonePlayer
		// null. onStart, onStop and onDestroy null-check them for that case.
		if (getIntent() != null && CANCEL_CALL.equals(getIntent().getAction())) {
			closeSession();
			finish();
		} else {
			QikEngine.setUIHandler(handler, 2);
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// With these flags, acquiring the lock turns the screen on, and the screen stays lit
			// briefly after release.
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | //
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | //
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				// Android requires requestWindowFeature before setContentView, otherwise it
				// throws.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.outcall_screen);

			// Engine lock is held for the screen's lifetime and released and cleaned in onDestroy.
			lockManager = new QikEngineLockManager(this, getIntent());
			lockManager.lock();

			Intent intent = getIntent();

			// A data URI takes priority; otherwise the callee comes from the display_name, qik_id
			// and phone extras.
			if (intent.getData() != null) {
				name = getFullName(intent);
				qikUserName = getQikId(intent);
				phone = getPhone(intent);
			} else {
				name = intent.getStringExtra("display_name");
				qikUserName = intent.getStringExtra("qik_id");
				phone = intent.getStringExtra("phone");
			}

			QLog.d("OUTCALL", "phone is " + phone);

			// double check the name
			String qik_name = QikUtil.getStringPreference("fakeuser");
			// A non-empty "fakeuser" preference replaces both the callee id and the shown name.
			if (!TextUtils.isEmpty(qik_name)) {
				qikUserName = qik_name;
				name = qik_name;
			}

			callto = (TextView) findViewById(R.id.recipient);

			if (name != null) {
				callto.setText(name);
			}

			QLog.d(TAG, "Outgoing call! To qikid: " + qikUserName);
			// Listeners registered here are removed in onStop. No call is placed yet; that waits
			// for onNetStateChanged.
			QikEngine.getInstance().setOnConversationUpdateListener(this);
			QLog.d(TAG, "SetListener");
			QikEngine.getInstance().addOnNetStatusChangedListener(this);
			QLog.d(TAG, "SetListener done");
			getRejectButton();
			// Runs on the timer thread after 20 s of ringing unless cancelled. It opens the
			// not-available screen with entry point "vm.from_vc.failed" and no reason, so that
			// screen shows its generic text.
			ringtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (OutCallScreen.this) {
						QLog.d(TAG, "Too long ringing.. hangup");
						stopRingtone();
						finish();
						showNotAvailableScreen(null, "vm.from_vc.failed");
					} //end sync
				}//end run
			}, 20 * 1000);

			ViewStub stub = (ViewStub)findViewById(R.id.header_stub);
			if(QikUtil.isTMobileVersion()){
				stub.setLayoutResource(R.layout.tmobile_header);
			}else{
				stub.setLayoutResource(R.layout.qik_header);
			}
			stub.inflate();

			TextView tx = (TextView)findViewById(R.id.textout);
			tx.setText(R.string.qtn_qik_call_esteblishingConnection);

			avatar = (ImageView) findViewById(R.id.avatarImage);

			ringtonePlayer = new QikRingtoneManager(this, R.raw.outgoing_call_ring);
			ringtonePlayer.init();
		}
	}

	private Button getRejectButton() {
		// Listener is attached only on the first call, so repeated calls don't stack listeners.
		if (button_reject == null) {
			button_reject = (Button) findViewById(R.id.btn_reject_call);
			button_reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (OutCallScreen.this) {
						QLog.d(TAG, "Decline");
						// The flag makes onConversationUpdate drop later updates. Cancelling the
						// timer keeps the timeout from opening the not-available screen after the
						// user hung up.
						mbCallRejected = true;
						stopRingtone();
						ringtimer.cancel();
						if (session != null) {
							session.cancelCall();
							session = null;
						}

						finish();						
					}//end sync
				}
			});
		}
		return button_reject;
	}

	/**
	 * Handle call state change events; close if the call is rejected or closed.
	 */
	@Override
	public void onConversationUpdate(String convId, int active, int convState, String conversationGUID, int answerTime, int latency,
			String mode, String sdp, int state, String ipaddr, int reason) {
		QLog.d(TAG, String.format("onConversationUpdate convState: 0x%s  partyState: 0x%s", Integer.toHexString(convState), Integer.toHexString(state)));
		// Updates are ignored after a local decline and for any conversation that is not the
		// current session.
		if (mbCallRejected) return;
		if (!VideoCallSession.isCurrentSession(convId)) {
			QLog.v(TAG, "STATE Invalid conversation ID, skip notification!");
			return;
		}

		synchronized (OutCallScreen.this) {
			// Handle call rejection by the receiver.
			if ((state & 0x40) != 0 || (state & 0x80) != 0 || convState == 0x04 || convState == 0x05 || convState == 0x06) {
				QLog.d(TAG, "ready to kill session");
				// Only an exact party state of 0x80 opens the not-available screen. For example,
				// 0xC0 has the 0x80 bit set and ends the call but shows nothing. Reasons 3 and 4
				// map to busy, 1 to poor connection and 2 to incompatible version; any other
				// reason passes null, so the screen uses its default text.
				if (state == 0x80) {
					int res = 0;
					if(reason == 3 || reason == 4) {
						res = R.string.user_na_busy;
					} else if(reason == 1){
						res = R.string.user_na_poor_connection;
					} else if(reason == 2) {
						res = R.string.user_na_incompatible_version;
					}
					if(res != 0) {
						showNotAvailableScreen(getResources().getString(res), "vm.from_vc.rejected");
					} else {
						showNotAvailableScreen(null, "vm.from_vc.rejected");
					}
				}
				if (session != null) {
					QLog.d(TAG, "ending call");
					session.endCall();
					session = null;
				}

				finish();
			} else if (session != null && (state & 0x20) != 0) { // start call now!
				session = null;
				ringtimer.cancel();
				QLog.d(TAG, " STATE: Received accepted request");
				Intent intent = new Intent(this, Main.class);
				intent.putExtra("ProducerMode", true);
				startActivity(intent);
				finish();
			}
		} //end sync
	}

	/**
	 * Forwards the callee fields gathered in onCreate; UserNotAvailableActivity leaves null reason
	 * and entry point out of its extras.
	 */
	private void showNotAvailableScreen(String decline_reason, String entry_point) {
		QLog.d(TAG, "QIK_VIDEO_MAIL");
		UserNotAvailableActivity.showNotAvailableScreen(OutCallScreen.this, phone, name, qikUserName, decline_reason, entry_point);
	}

	@Override
	public void onPause() {
		QLog.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		QLog.d(TAG, "onDestroy!");
		if (session != null) {
			session.cancelCall();
			session = null;
		}

		ringtimer.cancel();
		// The lazy getter creates the searcher if needed, so this also works when onCreate took
		// the cancel path.
		getContactsBitmapSearcher().onDestroy();
		
		if (lockManager != null) {
			lockManager.unlock();
			lockManager.clean();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (ringtonePlayer != null) {
			ringtonePlayer.play();
		}
		if (wl != null) wl.acquire();


	}


	@Override
	protected void onStop() {
		QLog.d(TAG, "onStop!");
		if (wl != null) wl.release();

		// Leaving the foreground ends the outgoing call. Listeners are removed, a session still
		// held is cancelled, the ringtone is shut down and the screen finishes.
		synchronized (OutCallScreen.this) {
			synchronized (QikEngine.class) {//to avoid deadlock - this is the standart lock order - locking of global resource and then lockman
				
				QikEngine.getInstance().removeOnConversationUpdateListener(this);
				QikEngine.getInstance().removeOnNetStatusChangedListener(this);
	            closeSession();
	           if (ringtonePlayer != null) {
	            		ringtonePlayer.shutdown();
	            		ringtonePlayer = null;
	            }
	            finish();
			}//end synchronized (QikEngine.class) 
		}//end sync

		super.onStop();
	}

	/**
	 *  Cleanup other resources including the handler used to dispatch responses from the
	 *  engine and stopping the ringtone playback.    
	 */
	private synchronized void clean() {
		this.stopRingtone();

		//clear the handler
		if (handler != null) {
			QikEngine.removeUIHandler(handler);
			handler = null;
		}
	}
	
	/**
	 * Cancels the session only if it is still held. After acceptance or decline, which null it,
	 * this just stops the ringtone and drops the handler, and it can run more than once.
	 */
	private synchronized void closeSession() {
		clean();
		if (session != null) {
			QLog.d(TAG, "QIK_CALL_FINISHED");
			session.cancelCall();
			session = null;
		}
	}

	@Override
	public synchronized void onNetStateChanged(int state) {
		QLog.d(TAG, "onNetStateChanged : " + QikEngine.getStateName(state));
		
		if (state == 26) {
			// Any other current session is cancelled first, so only this call stays active.
			if (!callDone && VideoCallSession.hasCurrentSession()) {
				VideoCallSession.getCurrentSession().cancelCall();
			}
			if (!callDone) {
				QLog.d(TAG, "Making call now!");
				session = new VideoCallSession(this, name, qikUserName, phone);
				session.makeCall();
				// Avatar lookup starts after the session exists, because the image handler is
				// given that session.
				getContactsBitmapSearcher().getBitmapByPhoneOrDisplayName(new SingleImageUpdateHandler((ImageView) findViewById(R.id.avatarImage), session), getPhoneNumber(), name, qikUserName, true);
				callDone = true;
			} else {
				QLog.w(TAG, "This OutCallScreen already make one call, can't do it twice");
			}
		} else {
			if (session != null) {
			}
		}
	}

	/**
	 * Created on first use from the application context, and reused by onDestroy.
	 */
	private ContactsBitmapSearcher getContactsBitmapSearcher() {
		if (contactsBitmapSearcher == null) {
			contactsBitmapSearcher = new ContactsBitmapSearcher(getApplicationContext());
		}
		return contactsBitmapSearcher;
	}

	private String getPhoneNumber() {
		return phone;
	}
	

	private void stopRingtone() {
		if (ringtonePlayer != null) ringtonePlayer.stop();
	}
}
