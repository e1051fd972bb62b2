/*
 * Runs the full-screen landscape screen of an active video call. It refuses to start without a
 * current VideoCallSession or stored credentials, then starts engine audio and builds a
 * CameraLayout whose handler receives orientation, headset and delayed messages. onStart/onStop
 * pair the wake lock, Wi-Fi lock and receivers, while onResume/onPause restart and stop video
 * under the QikEngine.class monitor. The end button, back key, call-drop intent, lost audio focus,
 * remote hang-up, going offline and onDestroy all lead to endSession, which shows the summary,
 * ends the call and finishes through closeActivity. Audio routing shares the headset_on,
 * isBlueToothOn and isScoConnected flags.
 */
package com.obnetra.android.m2m.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.SignIn;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAudioManager;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.TimeUtil;
import com.obnetra.qikky.NativeNetworkState;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;
import com.obnetra.qikky.TitlebarNotificationProvider;
import com.samsung.api.DNIE;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the audio focus listener so that the activity itself can be passed to
 * abandonAudioFocus in endSession.
 */
public class Main extends QikActivity implements QikAudioManager.OnAudioFocusChangeListener {

	/**
	 * Mode applied by both onPause and onResume, so the audio mode is the same whether the call is
	 * in the foreground or the background.
	 */
	private static final int AUDIO_MODE = AudioManager.MODE_NORMAL;
	boolean initialAudioSettingsChecked;
	/**
	 * True when the caller asked for producer mode or the engine already has AEC enabled; the
	 * value is fixed in onCreate and handed to CameraLayout.
	 */
	boolean producer_mode;
	private OrientationEventListener orientationEventListener;
	/**
	 * Default read for the "Orientation" extra, so an absent extra can be told apart from the real
	 * values 0, 1 and 2 that onResume handles.
	 */
	private static final int HAVE_NO_EXTRA = -100;
	
	private static String TAG = "QikMain";
	
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	
	private CameraLayout cameraLayout = null; 
	
	// detects headset plugged in or out
	BroadcastReceiver mHeadsetPlugReceiver;
	
	/**
	 * Written only by the headset receiver; headSetChanged and onResume read it to pick between
	 * speaker and headset routing.
	 */
	boolean headset_on = false;	
	/**
	 * Set by closeActivity and onDestroy; listeners check it so that a late callback does not try
	 * to end the session again.
	 */
	private boolean finished = false;
	/**
	 * Started in onPause and cancelled in onResume or onDestroy, so the activity closes itself
	 * only after 30 seconds in the background.
	 */
	Timer mBackgroundTimer = null;
	boolean notClean;
		
	/**
	 * Delivered through onNewIntent to drop the call from outside while this activity is already
	 * running.
	 */
	public static final String CALL_DROP_ACTION = "com.obnetra.android.action.CALL_DROP"; 
   
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		String action = intent.getAction(); 
		
		// The session ends with code 16 only if the screen is still live and onCreate got far
		// enough to build the layout.
		if(CALL_DROP_ACTION.equals(action)){
			if(!isFinishing() && cameraLayout != null) {
				endSession(16);
			}
		} 
	}

	public void onCreate(Bundle savedInstanceState) 
    {
        

        super.onCreate(savedInstanceState);
        
		QLog.d(TAG, "On Create");
        // The audio manager is created before any early exit, because onDestroy still calls
        // endSession and endSession uses am.
        am = new QikAudioManager(QikApp.context());        
        
        if (getRequestedOrientation() !=  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       
        // Without a current session there is nothing to show, so the method returns before any
        // lock, layout or listener exists.
        if(!VideoCallSession.hasCurrentSession()){
       		QLog.d(TAG, "No session! Exiting...");
       		finish();
       		return;
       	}
        
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Reference counted, so the single acquire in onStart must be matched by the single
		// release in onStop.
		mWakeLock.setReferenceCounted(true);
		
        WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
        mWifiLock.setReferenceCounted(true);
        

        Thread.currentThread().setName("Gui Thread");
                
        // Keeps the screen on and lets the call appear above the lock screen and dismiss the
        // keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
    			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                
		String username = QikPrefferences.getUsername();
		String password = QikPrefferences.getPassword();
		// Missing credentials redirect to SignIn and stop setup here.
		if (username == null || password==null) 
		{ 
			Intent qikSignInIntent = new Intent();
			qikSignInIntent.setClass(this, SignIn.class);	
			startActivity(qikSignInIntent);
			this.finish();
			return;
		}
 
		// Window features must be requested before any content view is set; CameraLayout sets the
		// content later, in onResume through setAsContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		lockManager = new QikEngineLockManager(this, getIntent());
		lockManager.lock();
        
        producer_mode = getIntent().getBooleanExtra("ProducerMode", false);
        
        // OR-assignment: either source is enough. With the extra false but an engine instance
        // whose AEC is enabled, producer_mode becomes true.
        producer_mode |= QikEngine.checkInstance() 
        				&& QikEngine.getInstance().getAecEnabled();
        if (producer_mode)
        	QLog.d(TAG, "started in producer_mode");
        else
        	QLog.d(TAG, "started in receiver_mode");
        
		//Create proper layout
		cameraLayout = new CameraLayout(this, producer_mode, headset_on);
						
		// The listener sends its updates to the layout's handler, so the layout must exist first.
		orientationEventListener = new OrientationListener(this, cameraLayout.mHandler);         
        orientationEventListener.enable();
            	
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Watches the phone call state so that a cellular call can interrupt this one; the
		// listener is removed in onDestroy.
		tm.listen(mPhoneListener,  PhoneStateListener.LISTEN_CALL_STATE);
		
		notificationProvider = new TitlebarNotificationProvider(this);
		
		if(QikUtil.isDev()) {
			QikEngine.getInstance().startAudioTrace(0, 0);
		}
		
		// Playback starts at once, while capture is posted to the layout handler and runs only
		// after onCreate returns and the handler takes the message.
		QikEngine.getInstance().startAudioPlayback();
		cameraLayout.mHandler.post(new Runnable() {
			public void run(){
				QikEngine.getInstance().startAudioCapture();				
			}			
		});
		
		dnie.startDNIE();
		// Message 38 is sent to the layout handler after a 20000 ms delay (20 seconds).
		cameraLayout.mHandler.sendEmptyMessageDelayed(38, 20000);
    }
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	public void onSensorChanged(SensorEvent event) 
    {
	}	
	
    /**
     * Applies the current headset_on value to the engine, the layout (message 32 with arg1 set to
     * 1 or 0) and the speakerphone. The silent flag suppresses the toast, as in the call from
     * onStart.
     */
    void headSetChanged(boolean silent)
    {    	
    	if(QikEngine.checkInstance())
			QikEngine.getInstance().setHeadSetOn(headset_on);
    	
    	if (cameraLayout.mHandler != null) {
    		Message m = cameraLayout.mHandler.obtainMessage(32, headset_on?1:0, 0);
    		cameraLayout.mHandler.sendMessage(m);
    	}
    	
        if (headset_on) {
        	QLog.d(TAG, "Headset on.. Routing audio to headset...");
        	
        	// The speakerphone is switched only when the "mngspkphone" system property enables
        	// managed routing; otherwise only the engine and the layout are told.
        	if(isSpeakerPhoneManaged())
    			am.setSpeakerphoneOn(false);
        }
        else {
        	QLog.d(TAG, "Headset off.. Routing audio to speaker...");
        	
        	if(isSpeakerPhoneManaged())
        		am.setSpeakerphoneOn(true);
        }
        if (!silent) { 
        	showTip(headset_on ? getString(R.string.headset_plugged) : getString(R.string.headset_unplugged));
        }
    
        mIsSpeakerphoneOn = am.isSpeakerphoneOn();
    }
    
    boolean mIsScoOn;
	boolean mIsSpeakerphoneOn;
    /**
     * Nulling the field lets registerHeadsetPlugReceiver create and register a new receiver in the
     * next onStart.
     */
    void unregisterHeadsetPlugReceiver()
    {
   		if (mHeadsetPlugReceiver != null)
   		{
       		unregisterReceiver(mHeadsetPlugReceiver);
       		mHeadsetPlugReceiver = null;
   		}
    }
    
    /**
     * Registers at most one headset receiver; the null check makes a second call without an
     * unregister do nothing.
     */
    private void registerHeadsetPlugReceiver()
    {
    	QLog.d(TAG, String.format("bluetoothA2dpOn: %b, bluetoothScoAvailableOffCall: %b,  bluetoothSconOn: %b," +
    			" microphoneMute: %b, musicActive: %b, speakerPhoneOn(headset): %b, wiredHeadsetOn: %b", 
    			am.isBluetoothA2dpOn(), 
    			am.isBluetoothScoAvailableOffCall(), 
    			am.isBluetoothScoOn(), 
    			am.isMicrophoneMute(), 
    			am.isMusicActive(), 
    			am.isSpeakerphoneOn(), 
    			am.isWiredHeadsetOn()));
    	
    	if (mHeadsetPlugReceiver == null)
    	{
    		mHeadsetPlugReceiver = new BroadcastReceiver() {
    			
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				if(QikUtil.isDev()) {
    					QLog.d(TAG, "Audio manager intent recived on headset change");
    					
    		    		Bundle extras = intent.getExtras();
    		    		if(extras != null){
    		    			Set<String> keys = extras.keySet();
    						for (String key : keys) {
								QLog.d(TAG, String.format("AudioManager intent > key:%s value:%s",
										key, extras.get(key)));
							}
    		    		}				
    				}
    				
    				// A missing "state" extra reads as 0, which counts as headset off.
    				int state = intent.getIntExtra("state", 0);
			        int microphone = intent.getIntExtra("microphone", 0);
			        
					 QLog.d(TAG, "ACTION_HEADSET_PLUG broadcast received! headset state = " + state + " microphone: " + microphone);
					 boolean headset_state = state !=0;
					 // Only a real change calls headSetChanged, so a repeated broadcast with the
					 // same state causes no routing change and no toast.
					 if (headset_on != headset_state)
			         {
			            QLog.d(TAG, "headset now " + (headset_state? "on" : "off"));
			            headset_on = headset_state;
			            headSetChanged(false);
			         }
			         else
			            QLog.d(TAG, "headset state not changed");
    			}
    		};
    		
    		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    		// ACTION_HEADSET_PLUG is a sticky broadcast, so registerReceiver returns the last one
    		// sent. Feeding it to onReceive at once syncs headset_on with the current plug state.
    		Intent receiverIntent = registerReceiver(mHeadsetPlugReceiver, filter, null, null);
    		if (receiverIntent != null)
    			mHeadsetPlugReceiver.onReceive(this, receiverIntent);
    	}
    	
    }
	
    public void onAudioFocusChange(int focusChange) {
		QLog.d(TAG, "onAudioFocusChange: " + focusChange);
		// Only permanent focus loss ends the call, with code 15; transient losses are only logged.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS){
			QLog.d(TAG, "closing video session on stop" + focusChange);
			endSession(15);
		}

	}
        
	/**
	 * Ringing turns off ringer vibration; going off-hook closes the activity, and the session then
	 * ends in onDestroy with code 30.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
							AudioManager.VIBRATE_SETTING_OFF);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: 
					finish();
					break;
				default:
					QLog.d(TAG, "Unknown phone state=" + state);
				}
			} catch (Exception e) {
				QLog.e(TAG, "finishing call because of exception", e);
				// Any failure while handling a state change also closes the activity.
				finish();
			}
		}
	};	
	
	private QikEngine.ConversationUpdateListener conversationUpdateListener = new QikEngine.ConversationUpdateListener() {
		@Override
		public void onConversationUpdate(String conversationId, int convType, int convState,
				String partyId, int convFlags, int convCount,	String domainName, 
				String myReqId, int partyState, String partyName, int partySubState) {
			QLog.d(TAG, String.format("onConversationUpdate - conversationId: %s, " +
					"convState: %d, partyState: %d", 
					conversationId, convState, partyState));
			// Updates for other conversations are logged and ignored, so only the current session
			// can be ended from here.
			if (VideoCallSession.isCurrentSession(conversationId)) {
				if (isConversationFinished(convState, partyState)){
					QLog.v(TAG, "Conversation finished... Conv state:" + convState + " Party state:" + partyState);
					if(!finished){
						// The end is posted to the layout handler, which runs endSession on that
						// handler's thread and not on the caller's thread.
						cameraLayout.mHandler.post(new Runnable() {
							public void run() {
								endSession(11);
							}
						});
					}
				} 
			} else {
				String currentSessionConvId = 
					VideoCallSession.hasCurrentSession() 
					? VideoCallSession.getCurrentSession().getConversationId()
					: null; 
				QLog.d(TAG, String.format("Invalid conversation ID, skip " +
						"notification! Expected conversationId: %s " +
						"actual conversationId: %s", 
						currentSessionConvId, conversationId));
			}
		}

		// Finished if bit 0x40 or bit 0x80 of partyState is set, or if convState is 4, 5 or 6. For
		// example, partyState 0x41 is finished through bit 0x40, and convState 3 with partyState
		// 0x01 is not.
		private boolean isConversationFinished(int convState, int partyState) {
			return (partyState & 0x40) != 0 ||
				(partyState & 0x80) != 0 ||
				convState == 5 ||
				convState == 4 ||
				convState == 6;
		}
	};
	
	@Override
	public void onStart() 
	{	
		super.onStart();
      	QLog.d(TAG, "onStart");

    	// Listeners, locks and receivers taken here are given back in onStop (plus onDestroy and
    	// endSession for the engine listeners).
    	QikEngine.getInstance().setOnConversationUpdateListener(conversationUpdateListener);
    	QikEngine.getInstance().addOnNetStatusChangedListener(networkUpdateListener);
		mWakeLock.acquire();
		mWifiLock.acquire();
		registerHeadsetPlugReceiver();
		registerReceiver(bluetoothStateChanged, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		// Silent call: it sets routing for the current headset state without showing a toast each
		// time the screen starts.
		headSetChanged(true);
	}
	
  
    @Override
	public void onPause()
    {
    	QLog.d(TAG, "onPause");
    	
    	if(cameraLayout != null) {
    		cameraLayout.setBackgroundMode(true);
    		cameraLayout.onPause();
		}
    	    	
    	QLog.d(TAG, "stopPreview onStop");
    	// QikEngine.class is the same monitor used in onResume and endSession, so video stop and
    	// start steps never interleave.
    	synchronized(QikEngine.class) {
			QikEngine.getInstance().stopVideoPlayback();
			cameraLayout.resetPlaybackStarted();
			QikEngine.getInstance().setPlayerSurface(null, 0,0);
			QikEngine.getInstance().stopVideoCapture();
			QikEngine.getInstance().stopPreview();
			QikEngine.getInstance().releaseVideoHardware();
		}
		
		if (mBackgroundTimer != null)
			mBackgroundTimer.cancel();
		
		
		// A new timer replaces any earlier one; if onResume does not cancel it within 30000 ms,
		// closeActivity runs on the timer thread.
		mBackgroundTimer = new Timer();
		mBackgroundTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					closeActivity();
				}
		}, 30000);
		
    	if (notificationProvider != null) {
    		notificationProvider.startNotifications();
    	}
    	
    	am.setMode(AUDIO_MODE);
    	if(isSpeakerPhoneManaged()){
    		am.setSpeakerphoneOn(false);
    		am.setBluetoothScoOn(false);
    	}
        
        // Integer.MIN_VALUE is the value of AudioManager.USE_DEFAULT_STREAM_TYPE, so the volume
        // keys go back to the default stream while the call is in the background.
        setVolumeControlStream(Integer.MIN_VALUE);
        // Called with false here and with true in onResume, so the overlay setting follows whether
        // the call is visible.
        if (HERCULES_WORKAROUND) {
        	overlayFixForHercules(false);
        }
        
    	super.onPause();
    }
    
    @Override
    public void onStop() 
    {
    	QLog.d(TAG, "onStop");
    	if (cameraLayout != null ) {
    		cameraLayout.onClose();
    	}
        
        // Balances the acquire calls in onStart; both locks are reference counted.
        mWakeLock.release();
        mWifiLock.release();
        unregisterHeadsetPlugReceiver();
        unregisterReceiver(bluetoothStateChanged);
       
    	super.onStop();
    }
    
    @Override
	public void onResume() 
	{
    	QLog.d(TAG, "onResume");
		super.onResume();
		if (HERCULES_WORKAROUND) {
			overlayFixForHercules(true);
		}

		// Everything below runs only when QikUtil.checkStartupStatus accepts the activity.
		if (QikUtil.checkStartupStatus(this)) {
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			// Returning within the 30-second window cancels the pending automatic close.
			if (mBackgroundTimer != null) {
				mBackgroundTimer.cancel();
				mBackgroundTimer = null;
			}
			if (cameraLayout != null) {
				int intentOrientation = getIntent().getIntExtra(
						"Orientation", HAVE_NO_EXTRA);
				int orientation;
				boolean fromRotateIntent;

				cameraLayout.setBackgroundMode(false);
				// Extra 2 maps to orientation 3 and extra 1 maps to 0. Both are removed after use,
				// so a later resume without a new intent takes the HAVE_NO_EXTRA branch.
				if (intentOrientation == 2) {
					orientation = 3;
					fromRotateIntent = true;
					getIntent().removeExtra("Orientation");
					cameraLayout.setAnimationSkipped(true); 
					
				} else if (intentOrientation == 1) {  
					orientation = 0;
					fromRotateIntent = true;
					getIntent().removeExtra("Orientation");
					cameraLayout.setAnimationSkipped(true);
				} else if (intentOrientation == HAVE_NO_EXTRA) {
					orientation = cameraLayout.getOrientation();
					fromRotateIntent = true;
					cameraLayout.setAnimationSkipped(false);
					
				} else if (intentOrientation == 0) {
					orientation = 0;
					fromRotateIntent = false;
					cameraLayout.setAnimationSkipped(false);
				} else {
					orientation = 0;
					fromRotateIntent = true;
				}
				
				// horizontal tablets have the landscape sides swapped
				if(intentOrientation != HAVE_NO_EXTRA && QikUtil.isHorizontalTab()) {
					if(orientation == 3) {
						orientation = 0;
					} else {
						orientation = 3;
					}
				}
				
				cameraLayout.setAsContentView();
				if (fromRotateIntent)
					cameraLayout.startAnimatedOrientation(orientation, false);
				synchronized (QikEngine.class) {
					if (QikEngine.checkInstance()) {
						// The engine rotation goes through getOrientationFixHorizontalTab rather
						// than using the layout orientation directly.
						QikEngine.getInstance().cameraRotate(QikUtil.getOrientationFixHorizontalTab(orientation)); 
					}
				}

				if (cameraLayout.endCallButton != null) {
					cameraLayout.endCallButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							endSession(10);
						}
					});
				}
			}
			
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			if (notificationProvider != null) {
	    		notificationProvider.stopNotifications();
	    	}
			
			synchronized (QikEngine.class) {
				if (QikEngine.checkInstance()) {
					// With outgoing video on, capture and preview restart; otherwise only remote
					// playback restarts. The hardware is then locked, matching the release in
					// onPause and endSession.
					if(cameraLayout.isVideoOn) {
						QikEngine.getInstance().startVideoCapture();
						QikEngine.getInstance().startPreview();
					} else {
						QikEngine.getInstance().startVideoPlayback();
					}
					QikEngine.getInstance().lockVideoHardware();
				}
			}
			am.setMode(AUDIO_MODE);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			

			// With managed routing, the speaker is on unless a wired headset is plugged in.
			if (isSpeakerPhoneManaged() == true) {
				if (headset_on) {
					am.setSpeakerphoneOn(false);
				} else {
					am.setSpeakerphoneOn(true);
				}
			}
		} 
	}
    
    /**
     * Synchronized because both the UI thread and the background timer thread call it. The
     * finished flag means finish() runs at most once from here.
     */
    protected synchronized void closeActivity() {
    	if(!finished){
    		finish();
    	}
    	finished = true;
    }
    
    /**
     * Returns true only when a current session existed and was ended with the given code.
     * closeActivity runs in both cases, so every call closes the screen.
     */
    public boolean endSession(int code) 
    {
    	QLog.d(TAG, "end session");
    	QLog.d(TAG, "QIK_CALL_FINISHED");    	        
    	QLog.d(TAG, "CALL_FINISHED_LOG " + CallFinishReasons.toString(code));
    	
    	// The provider is cleaned and nulled, so a second call, such as the one from onDestroy,
    	// skips this step.
    	if(notificationProvider != null){
    		notificationProvider.clean();
    		notificationProvider = null;
    	}
    	
    	QLog.d(TAG, "abandon audio focus");
    	am.abandonAudioFocus(this);
    	
    	boolean res = false;
    	if(VideoCallSession.hasCurrentSession()){
    		
    		QLog.d(TAG, "Ending session, ready to show statistics screen");
    		Intent summaryIntent = new Intent(this,
					VideoChatSummary.class);
    		summaryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// The elapsed time is read before endCall, while the session's start ticks are still
			// available through getCurrentSession.
			summaryIntent.putExtra("sessionTime", getSessionTime(VideoCallSession.getCurrentSession()));
			startActivity(summaryIntent);

			VideoCallSession.getCurrentSession().endCall(code);
				
			synchronized (QikEngine.class) {
				if (QikEngine.checkInstance()) {
					// Removing the conversation listener first stops remote updates from posting
					// another endSession during teardown.
					QikEngine.getInstance().removeOnConversationUpdateListener(conversationUpdateListener);
					QikEngine.getInstance().stopVideoCapture();
					QikEngine.getInstance().stopPreview();
					QikEngine.getInstance().stopVideoPlayback();
					QikEngine.getInstance().stopAudioCapture();
					QikEngine.getInstance().stopAudioPlayback();
					QikEngine.getInstance().releaseVideoHardware();
					QikEngine.getInstance().stopCall();
				}
			}
			res = true;
    	} else {
    		res = false;
    	}
		closeActivity();
		return res;
    }
    	
	 /**
	  * Returns "00:00" for a null session; otherwise it formats the milliseconds since the
	  * session's start ticks. For example, a start 95000 ms ago passes 95000 to
	  * TimeUtil.formatTimeHMMSS.
	  */
	 String getSessionTime(VideoCallSession mSession) 
	 {
		 String sessTime = "00:00";
		 if(mSession == null){
			 return sessTime;
		 }
		 
		 long currentTime = System.currentTimeMillis();
	     long callTime = currentTime - mSession.getStartTicks();
	     sessTime  = TimeUtil.formatTimeHMMSS(callTime);
		
		 return sessTime;
	 }

	 
    @Override
	public void onDestroy() 
    {    	    	
    	QLog.d(TAG, "onDestroy");
    	// Set first so that closeActivity and the network and conversation listeners do not call
    	// finish again while the activity is being destroyed.
    	finished = true;
    	if (mBackgroundTimer != null) {
			mBackgroundTimer.cancel();
			mBackgroundTimer = null;
		}
    	QikEngine.setUIHandler(null, -1);
    	if (QikEngine.checkInstance()) {
    		QikEngine.getInstance().removeOnNetStatusChangedListener(networkUpdateListener);
    	}
    	
    	if (notificationProvider != null){
    		notificationProvider.clean();
    		notificationProvider = null;
    	}
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    	
    	// Code 30 covers every teardown that did not already end the session, such as the off-hook
    	// case or the background timeout.
    	endSession(30);
    	
		// Releases the engine lock taken in onCreate with lockManager.lock().
		if (lockManager != null) {
			lockManager.unlock();
			lockManager.clean();
		}
		
		if (orientationEventListener != null)
		{
			orientationEventListener.disable();
		}
		
		dnie.stopDNIE();
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		notClean = false;
	}
	
	MenuItem itemSettings, itemStartTrace, itemStopTrace, itemBlueTooth, itemSpeakerPhone;
	/**
	 * Menu.FIRST is 1, so the ids are settings 1, start trace 2, stop trace 3, Bluetooth 5 and
	 * speakerphone 6; id 4 is skipped.
	 */
	static final public int MENU_SETTINGS = Menu.FIRST;
	static final public int MENU_STARTAUDIOTRACE = Menu.FIRST + 1;
	static final public int MENU_STOPAUDIOTRACE = MENU_STARTAUDIOTRACE + 1;
	static final private int MENU_SWITCHTOBLUETTOTH = MENU_STOPAUDIOTRACE+2;
	static final private int MENU_SPEAKERPHONE = MENU_SWITCHTOBLUETTOTH+1;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// In non-dev builds every selection is consumed and nothing happens.
		if (!QikUtil.isDev())
			return true;
		
		if (item.getItemId() == MENU_SETTINGS) {
			Intent settingsActivity = new Intent("android.intent.action.TRACE_SETTINGS");
			startActivity(settingsActivity);
			return true;
		} else if (item.getItemId() == MENU_STARTAUDIOTRACE) {
			itemSettings.setVisible(false);
			itemStartTrace.setVisible(false);
			itemStopTrace.setVisible(true);
			if (QikEngine.checkInstance()) {
				// The trace length comes from the "traceduration" preference, 60 if unset;
				// onCreate instead starts a trace with both arguments 0.
				int audioTraceDuration = QikEngine.getPrefInt(QikUtil.getSharedPreferences(), "traceduration", 60);
				QikEngine.getInstance().startAudioTrace(0, audioTraceDuration);
			}
			showTip("Started recording audio trace");
			return true;
		} else if (item.getItemId() == MENU_STOPAUDIOTRACE) {
			if (QikEngine.checkInstance()) {
				QikEngine.getInstance().stopAudioTrace();
			}
			itemSettings.setVisible(true);
			itemStartTrace.setVisible(true);
			itemStopTrace.setVisible(false);
			showTip("Stopped recording audio trace");
			return true;
		} else if (item.getItemId() == MENU_SWITCHTOBLUETTOTH) {
			switchToBlueTooth();
			return true;
		}  
		// The speakerphone item (id 6) has no branch here and falls through to false.
		return false;
	}
	
	void showTip(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * True when the adapter exists and is enabled, SCO is available off call, and at least one
	 * bonded device has the AUDIO service class. Any exception is printed and the result so far is
	 * returned.
	 */
	private boolean isBlueToothPaired() {
		boolean result = false;
		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			
			if(btAdapter == null){
				QLog.d(TAG, "Bt not supported");
				return false;
			}
			
			if(!btAdapter.isEnabled()){
				QLog.d(TAG, "Bt not enabled");
				return false;
			}
			
			if(!am.isBluetoothScoAvailableOffCall()){
				QLog.d(TAG, "Sco n/a offcall");
				return false;
			}
			
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			
			QLog.d(TAG, "Bluetooth devices paired ["+pairedDevices.size() + "]");
			// If there are paired devices
			if (pairedDevices.size() > 0) {
			    // Loop through paired devices
			    for (BluetoothDevice device : pairedDevices) {
			        QLog.d(TAG, "name: " + device.getName() + 
			        		" address:" + device.getAddress() +
			        		" bonded:" + device.getBondState() + 
			        		" content:" + device.describeContents() + 
			        		"class: " +  device.getBluetoothClass());
			        
			        BluetoothClass btClass = device.getBluetoothClass();
			        
			        boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
   
			        // OR-accumulation: one matching device is enough, and later devices cannot
			        // clear the result.
			        result |= bonded && btClass.hasService(BluetoothClass.Service.AUDIO);
			    }
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	boolean isBlueToothOn = false;
	boolean isScoConnected = false;
	
	/**
	 * Toggles Bluetooth routing. When SCO is not yet connected, it only starts SCO, and
	 * bluetoothStateChanged completes the switch once CONNECTED arrives because isBlueToothOn is
	 * already true.
	 */
	void switchToBlueTooth() {
		if(!isBlueToothOn)
		{
			QLog.d("TAG", "Bluetooth: starting Bluetooth SCO...");
			isBlueToothOn  = true;
			if(isScoConnected) {
				QLog.d("TAG", "Bluetooth: setBluetoothScoOn(true)");
				
				am.setBluetoothScoOn(true);
				itemBlueTooth.setIcon(R.drawable.stat_sys_data_bluetooth_connected);
				showTip("Switched to bluetooth");
			} else {
				am.startBluetoothSco();
			}
		} else {
			// Switching off returns to the speaker under managed routing, and stops SCO only if a
			// connection was actually made.
			if(isSpeakerPhoneManaged()) {
				am.setSpeakerphoneOn(true);
			}
			QLog.d("TAG", "Bluetooth: setBluetoothScoOn(false)");
			am.setBluetoothScoOn(false);
			isBlueToothOn = false;
			if(isScoConnected){
				am.stopBluetoothSco();
				showTip("Switched bluettoth off");
			}
		}
	}
	
  	BroadcastReceiver bluetoothStateChanged  = new  BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
				// A missing extra reads as disconnected. Every state but CONNECTED and CONNECTING is
				// handled as a disconnect that also clears isBlueToothOn.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 
	                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				if(state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					QLog.d("TAG", "Bluetooth: SCO state changed to SCO_AUDIO_STATE_CONNECTED");
					if(isSpeakerPhoneManaged()) {
						am.setSpeakerphoneOn(false);
					}
					if(itemBlueTooth != null){
						itemBlueTooth.setEnabled(true);
						itemBlueTooth.setVisible(true);
					}
					isScoConnected = true;
					// A switch requested earlier in switchToBlueTooth finishes here, once the SCO
					// link is up.
					if(isBlueToothOn) {
						QLog.d("TAG", "Bluetooth: setBluetoothScoOn(true)");
						am.setBluetoothScoOn(true);
						showTip("Switched to bluetooth");
						if(itemBlueTooth != null)
							itemBlueTooth.setIcon(R.drawable.stat_sys_data_bluetooth_connected);
					}
				} else if(state != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
					QLog.d("TAG", "Bluetooth: SCO state changed to SCO_AUDIO_STATE_DISCONNECTED");
					if(itemBlueTooth != null) {
						itemBlueTooth.setEnabled(true);
						itemBlueTooth.setIcon(R.drawable.stat_sys_data_bluetooth);
					}
					isScoConnected = false;
					isBlueToothOn = false;
				}
		}
	};
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The Bluetooth item appears only when the "enablebt" system property is true and a paired
		// audio device exists. In non-dev builds without it, returning false hides the menu
		// entirely.
		if(isBlueToothEnabled() && isBlueToothPaired()) {
			itemBlueTooth.setVisible(true);
			// The "switch to speaker" title is shown only when the requested flag, the SCO
			// connection and the audio manager all agree that Bluetooth audio is on.
			if(isBlueToothOn && isScoConnected && am.isBluetoothScoOn()) {
				itemBlueTooth.setTitle(R.string.swtospeaker_command);
				itemBlueTooth.setIcon(R.drawable.stat_sys_data_bluetooth_connected);
			}else {
				itemBlueTooth.setTitle(R.string.swtobluetooth_command);
				itemBlueTooth.setIcon(R.drawable.stat_sys_data_bluetooth);
			}
		} else{
			itemBlueTooth.setVisible(false);
			if (!QikUtil.isDev())
				return false;
		}
		// The speakerphone item exists only in dev builds, where onCreateOptionsMenu adds it.
		if(itemSpeakerPhone != null) {
			boolean speaker = am.isSpeakerphoneOn();
			itemSpeakerPhone.setTitle(!speaker ? "Switch Speaker On" :"Switch Speaker Off");
			itemSpeakerPhone.setIcon(speaker?android.R.drawable.ic_lock_silent_mode_off : android.R.drawable.ic_lock_silent_mode);
		}
		 
		return true;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// The Bluetooth item is always added; onPrepareOptionsMenu decides on each menu opening
    	// whether it is visible.
    	itemBlueTooth = menu.add(0, MENU_SWITCHTOBLUETTOTH, 0, R.string.swtobluetooth_command);
    	itemBlueTooth.setIcon(android.R.drawable.stat_sys_data_bluetooth);
    	
    	if(QikUtil.isDev()) {
			// Order 2 places settings after the items added with order 0.
			itemSettings = menu.add(0, MENU_SETTINGS, 2, R.string.pikin_settings);
			itemSettings.setIcon(android.R.drawable.ic_menu_preferences);
	
			itemStartTrace = menu.add(0, MENU_STARTAUDIOTRACE, 0, R.string.pikin_start_trace);
			itemStartTrace.setIcon(android.R.drawable.ic_media_play);
	
			itemStopTrace = menu.add(0, MENU_STOPAUDIOTRACE, 0, R.string.pikin_stop_trace);
			itemStopTrace.setIcon(android.R.drawable.ic_media_pause);
			itemStopTrace.setVisible(false);
			
			itemSpeakerPhone = menu.add(0, MENU_SPEAKERPHONE, 0, "Switch Speaker Off");
			itemSpeakerPhone.setIcon(android.R.drawable.ic_lock_silent_mode_off);
    	}
		
		return true;
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		QLog.v(TAG, "key down");
		switch (keyCode) {
		// Camera and search keys are consumed so that they cannot start other screens during the
		// call.
		case KeyEvent.KEYCODE_CAMERA: {
			return true;
		}
		case KeyEvent.KEYCODE_SEARCH: {
			return true;
		}
		case KeyEvent.KEYCODE_MENU: {
			QLog.v(TAG, "menu down");
			return false;
		}
		case KeyEvent.KEYCODE_BACK: {
			
			// When QikUtil's version check at the top returns true, the back key is consumed and
			// does nothing.
			if(QikUtil.isSamsungVersion()){
				return true;
			}
			
			QLog.v(TAG, "back down! repeat count:" + event.getRepeatCount());
			// Only the first press ends the call, with code 10. If no session existed, false lets
			// the default back handling run; held-key repeats also return false.
			if (event.getRepeatCount() == 0) {
				if(endSession(10)){
					return true;
				}					
			}
			return false;
		}
		default: {
			QLog.v(TAG, "unhandled key down" + keyCode);
			return false;
		}
		}
	}
    
    private QikEngineLockManager lockManager;
	private QikAudioManager am;
	/**
	 * Created in onCreate, started in onPause, stopped in onResume, and cleaned and nulled by
	 * endSession or onDestroy.
	 */
	private TitlebarNotificationProvider notificationProvider; 

	/**
	 * Evaluated once when the class loads and used by onPause and onResume.
	 */
	private static final boolean HERCULES_WORKAROUND = QikUtil.isSamsungHercules();
	
	private QikEngine.onNetStatusChangedListener networkUpdateListener = new QikEngine.onNetStatusChangedListener() {
		@Override
		public void onNetStateChanged(NativeNetworkState newState) {
			// Going offline ends the call with code 13 on the UI thread, unless the activity has
			// already finished.
			if(NativeNetworkState.OFFLINE.equals(newState) && !finished) {
				QLog.d(TAG, "Network state changed to DISCONNECTED! Drop the call!");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						endSession(13);
					}
				});
					
			}
		}
	};
	
	/**
	 * Boolean.getBoolean reads a Java system property and is true only when it equals "true",
	 * ignoring case, so routing is unmanaged when the property is unset.
	 */
	private static boolean isSpeakerPhoneManaged() {
		return Boolean.getBoolean("mngspkphone");
	}
	
	private static boolean isBlueToothEnabled() {
		return Boolean.getBoolean("enablebt");
	}
	
	/**
	 * Looks up the SurfaceFlinger binder by reflection and sends transaction 17 with the flag as
	 * an int. A null binder sends nothing; reflection and remote errors are logged and swallowed.
	 */
	static void overlayFixForHercules(boolean enable) {
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method getService = serviceManager.getMethod("getService", java.lang.String.class);
			IBinder flinger = (IBinder) getService.invoke(null, "SurfaceFlinger");
			if (flinger != null) {
				// magic numbers
				final int TRANSACTION_disableVideoOverlay = 17;
				Parcel request = Parcel.obtain();
				try {
					request.writeInterfaceToken("android.ui.ISurfaceComposer");
					request.writeInt(enable?1:0);
					flinger.transact(TRANSACTION_disableVideoOverlay, request, null, 0);
				}
				finally { 
					// The parcel is recycled in finally so that it goes back to the pool even when
					// transact throws.
					request.recycle();
				}
				Log.e(TAG, "overlayFixForHercules " + enable + " succeeded");
			}
		}
		catch (RemoteException e) {
			Log.e(TAG, "overlayFixForHercules: SurfaceFlinger is dead.");
		} catch (SecurityException e) {
			Log.e(TAG, "overlayFixForHercules failed", e);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "overlayFixForHercules failed", e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "overlayFixForHercules failed", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "overlayFixForHercules failed", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "overlayFixForHercules failed", e);
		} catch (InvocationTargetException e) {
			Log.e(TAG, "overlayFixForHercules failed", e);
		}
    }
	
	/**
	 * Started in onCreate and stopped in onDestroy.
	 */
	private DNIE dnie = new DNIE();
}
