/*
 * Shows a tabbed screen of contacts, a dialpad and a call log, and starts outgoing calls only once
 * the engine reports connection state 26. onCreate locks the engine and registers for its status
 * changes, which onNetStateChanged forwards to contactHandler. The handler shows or clears one
 * shared wait dialog and arms two timeouts: a 1 s network check and a 15 s engine connection
 * limit. Tab contents are built lazily by the factory and the three getters, all sharing
 * contactHandler. onPause schedules a 30 s finish unless a call is running or makeCall has just
 * opened the call screen.
 */
package com.obnetra.android.m2m.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.DialpadView;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.Settings;
import com.obnetra.android.Status;
import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.contacts.ContactsListActivity;
import com.obnetra.android.contacts.ContactsSyncAdapterService;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.metrics.Events;
import com.obnetra.android.network.Connector;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.controls.ContactsTab;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;
import com.obnetra.qikky.TitleBarNotificationHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * onNetStateChanged only posts the state to contactHandler, so the dialog work it triggers runs on
 * the thread that built the activity.
 */
public class M2MContacts extends TabActivity implements QikEngine.onNetStatusChangedListener {
	public static final String TAG = "M2MContacts";

	private static final String CONTACTS_TAB_TAG = "contacts";
	private static final String DIALPAD_TAB_TAG = "dialpad";
    private static final String  CALL_LOG_TAB_TAG= "calllog" ;

	/**
	 * Ids passed to showDialog and turned into dialogs by onCreateDialog.
	 */
	private static final int NO_CONNECTION_DIALOG_ID = 1;
	private static final int IN_CELL_CALL_DIALOG_ID = 2;

	private static final int CALL_YOURSELF_DIALOG_ID = 3;
	private static final int YOU_NOT_CONNECTED_TO_SERVER_DIALOG = 4;
	private static final int NO_COMUNICATION_FIELDS_DIALOG = 5; 
    private static final int CONNECTION_ERROR_DIALOG = 6;
   
	private static final int MSG_STATUS_CHANGED = 2;

	/**
	 * contactHandler is handed to the dialpad and to both lists, so these public codes can be sent
	 * by those views as well as by this class.
	 */
	public static final int MSG_MAKE_CALL = 1;
	public static final int MSG_NETWORK_CONNECTION_TIMEOUT = 3; 
	public static final int MSG_QIK_CONNECTION_TIMEOUT = 4;
	
	
	public static final String CALLOG_ACTION = "com.obnetra.android.M2MContacts/CallLog"; 
	
	/**
	 * Set to true just before makeCall opens OutCallScreen so that the next onPause skips the 30 s
	 * finish timer; onResume clears it again.
	 */
	private boolean mWillReturn = false;

	private DialpadView dialpadView;
	private ContactsListActivity contactsList;
    private ContactsListActivity callLogList ;
    private boolean isNetworkConnected =false;
    /**
     * Read by the status case so that a paused activity never shows the wait dialog.
     */
    private boolean mPaused = false;

	/**
	 * Runs on a background thread started by the network timeout case. A null result from
	 * connectEdge marks the network as down, and the error dialog is posted back to contactHandler
	 * because showDialog needs the handler's thread.
	 */
	private void checkNetworkConnection(){

		boolean stage = Status.InStageMode();
		Object app = Connector.connectEdge(stage,getApplicationContext());
		if(app==null){
			isNetworkConnected=false;
			// When the window is not active, only the flag changes and no dialog appears.
			if(getWindow().isActive())
			contactHandler.post(new Runnable()
			{
				public void run() 
				{
				showDialog(CONNECTION_ERROR_DIALOG);
				}
			});
		}
		else
			isNetworkConnected=true;
				
	}


	
	/**
	 * Pre-fills the search box in onSearchRequested so a new search starts from the last query.
	 */
	private String lastSearch = "";
	
	/**
	 * Handles all messages from services and Qik Engine.
	 */
	Handler contactHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case MSG_MAKE_CALL:
			{
				// The bundle is read in makeCall under the keys "contact", "qikId" and "phone".
				Bundle arg = msg.getData();
				makeCall(arg);
			}
				break;
				
			case MSG_STATUS_CHANGED:
		    	
		    	// State 26 clears the wait dialog and its 15 s timeout. Any other state shows the
		    	// dialog only while the last network check succeeded and the activity is not paused.
		    	if (QikUtil.checkStartupStatus(M2MContacts.this)) {				
		    		if(msg.arg1 == 26) {
		    			// Also removes the pending 15 s engine timeout, so reaching state 26 in
		    			// time stops the no-connection dialog.
		    			destroyConnectingDialog(MSG_QIK_CONNECTION_TIMEOUT);
		    		} else {
		    			if(isNetworkConnected && !mPaused)
		    			displayConnectingDialog(MSG_QIK_CONNECTION_TIMEOUT, 15000);
		    		}
		    	}
				break;
			
			case MSG_NETWORK_CONNECTION_TIMEOUT:
				{
					
					// The check runs off the handler thread. Its result arrives later through
					// isNetworkConnected and, on failure, a posted error dialog.
					new Thread(){
						@Override
						public void run() {
							checkNetworkConnection();		
						}		
					}.start();
					
					// The wait dialog is dismissed as soon as the check starts, without waiting
					// for its result. The separate 15 s engine timeout that onResume queued stays
					// pending.
					destroyConnectingDialog(MSG_NETWORK_CONNECTION_TIMEOUT);
					
				}
				break;
				
			case MSG_QIK_CONNECTION_TIMEOUT:
				{
					Log.i("QikEngineLockManger","unlocked by connection timeout");
					// Drops the status listener and releases the engine lock before the user is
					// told that there is no connection.
					finalizeQikEngine();
					if(mWaitDialog!=null){
						// WaitDialog.dismiss clears its listener first, so this dismissal does not
						// finish the activity; the no-connection dialog's button does.
						mWaitDialog.dismiss();
						mWaitDialog=null;
					}
					showDialog(NO_CONNECTION_DIALOG_ID);
				}
				break;
			}
		}
	};

	private QikEngineLockManager lockManager;

	
	/**
	 * A dismissal the user causes, such as pressing back, finishes the activity. dismiss() removes
	 * that listener first, so a dismissal done by the code keeps the activity open.
	 */
	private class WaitDialog {
		private ProgressDialog dialog;
		
		public void show(){
			dialog = new ProgressDialog(M2MContacts.this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getResources().getString(R.string.contacts_connecting));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					finish();					
				}
			});
			dialog.show();
		}
		
		public void dismiss(){
			if(dialog!=null)
			{
				dialog.setOnDismissListener(null);
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * At most one wait dialog exists at a time, and both kinds of timeout share it.
	 */
	WaitDialog mWaitDialog = null;
	

	/**
	 * Does nothing while a dialog is already up, so a second call neither shows a dialog nor
	 * schedules its timeout. For example, after onResume shows the dialog with the 1 s message, a
	 * later non-26 status does not queue a 15 s message; onResume queues that one itself.
	 */
	private void displayConnectingDialog(int message, long delay){
		if(mWaitDialog==null){
			mWaitDialog = new WaitDialog();
			mWaitDialog.show();
		
			contactHandler.sendEmptyMessageDelayed(message, delay);
		}
	}

	/**
	 * Cancels only the given message kind but dismisses the shared dialog whatever kind showed it.
	 */
	private void destroyConnectingDialog(int message){
		contactHandler.removeMessages(message);
		if(mWaitDialog!=null){
			mWaitDialog.dismiss();
			mWaitDialog=null;
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		QLog.d(TAG, "onCreate");
		
		super.onCreate(icicle);

		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		
		setContentView(R.layout.contacts_tabs );
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		
		// Cancelling a search clears the filter in both lists by applying an empty query.
		searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {

			public void onCancel() {
				doSearchQuery("");
			}
		});
		
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		TabHost tabHost = getTabHost();
		// The factory field is set when the activity is built, so it is ready here before
		// ContactsTab asks it for tab content.
		ContactsTab contactTab = new ContactsTab(tabHost, factory);

		// On each tab change, the dialpad tab shows the keyboard for its text field and any other
		// tab hides it. Entering the call log cancels notification 2, and then the menu items are
		// refreshed for the new tab.
		contactTab.addOnTabChangeOperation(new CollectionUtils.Procedure<String>() {
			private InputMethodManager inputMethodManager = (InputMethodManager) QikApp.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);

			public void apply(String tabId) {
				if(DIALPAD_TAB_TAG.equals(tabId)) {
					inputMethodManager.showSoftInput(getDialpadView().getCallText(), 0);
					
				}
				else {
					inputMethodManager.hideSoftInputFromWindow(getDialpadView().getCallText().getWindowToken(), 0);
					if(CALL_LOG_TAB_TAG.equals(tabId)) {					
						TitleBarNotificationHelper.cancelNotification(M2MContacts.this, 2);			
					}	
				}

				updateMenuItemsVisibility();
			}

		});
		
		ScreenHeader headerComp = (ScreenHeader)findViewById(R.id.header);
		headerComp.initHeader(R.string.home_chat_title);				
		
		// The lock is released in finalizeQikEngine, which the engine timeout and onDestroy both
		// call.
		lockManager = new QikEngineLockManager(this, getIntent());
		lockManager.lock();						
		
		QikEngine.getInstance().addOnNetStatusChangedListener(this);
		
		if(CALLOG_ACTION.equals(getIntent().getAction())){
			getTabHost().setCurrentTabByTag(CALL_LOG_TAB_TAG);
			TitleBarNotificationHelper.cancelNotification(this, 2);
		}
		

		// Also clears notification 2 when the call log ends up as the current tab without the
		// call-log action.
		if(CALL_LOG_TAB_TAG.equals(getTabHost().getCurrentTabTag())) {
			TitleBarNotificationHelper.cancelNotification(this, 2);
		}
		
		// Create both list views right away.
		getContactsList();
	    // Building both lists here makes contactsList and callLogList non-null, so the lifecycle
	    // forwarding in onResume, onPause and onDestroy reaches them.
	    getCallLog();
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case NO_CONNECTION_DIALOG_ID:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(R.string.contacts_unable_to_connect_title);
				builder.setMessage(R.string.contacts_unable_to_connect_message);				
				builder.setCancelable(false);
				builder.setNeutralButton(getResources().getString(R.string.contacts_unable_to_connect_ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		        	   dialog.dismiss();
	           			}
				});        
				dialog = builder.create();
			}
			break;

		case CONNECTION_ERROR_DIALOG:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(R.string._qtn_connection_error);
				// The positive button opens the wireless settings without keeping them in history.
				// Any dismissal of this dialog finishes the activity.
				builder.setPositiveButton(R.string.id_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).setFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY));
        			   }
				});     
										
				dialog = builder.create();
				((AlertDialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						dialog.dismiss();
						finish();						
					}
				});	
			}
			break;
			
		case IN_CELL_CALL_DIALOG_ID:
			dialog =  DialogBuilder.createInfoDialog(R.string.in_cellular_call_title, R.string.in_cellular_call_message,
					this);
			break;

		case CALL_YOURSELF_DIALOG_ID:
			dialog = DialogBuilder.createInfoDialog(R.string.info, R.string.call_yourself,
					this);
			break;

		case YOU_NOT_CONNECTED_TO_SERVER_DIALOG:
			dialog = QikUtil.createErrorMessageBox(getString(R.string.contacts_you_not_connected_to_server), this, false);
			break;

		case NO_COMUNICATION_FIELDS_DIALOG:
			dialog = QikUtil.createErrorMessageBox(getString(R.string.contacts_no_comunications_fields), this, false);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**
	 * Switches to the call log tab when started from a missed call notification.
	 */
	private void CheckUserNotifications(Intent intent) {
		if (CALLOG_ACTION.equals(intent.getAction())) {
			getTabHost().setCurrentTabByTag(CALL_LOG_TAB_TAG);
			TitleBarNotificationHelper.cancelNotification(this, 2);
		}
	}


	
	@Override
	protected void onRestart() {
		QLog.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onResume() {
		QLog.d(TAG, "onResume");

		super.onResume();
		mPaused = false;

		// When the startup check fails, none of the steps below run, including the lists'
		// onResume.
		if(QikUtil.checkStartupStatus(this)){
			// Cancels the 30 s finish that onPause scheduled.
			if(backgroundTimer!=null){
				backgroundTimer.cancel();
				backgroundTimer=null;
			}
			
			mWillReturn = false;
			// Replays the current state through the handler; the message is handled after this
			// method returns.
			onNetStateChanged(QikEngine.getInstance().getConnectionState());
			// For a non-26 state, the dialog appears at once and the status message queued above
			// then finds it and does nothing. After 1 s the network check runs and dismisses the
			// dialog. The 15 s engine timeout still fires unless a state 26 arrives first.
			if (QikEngine.CONN_STATE != 26 ) {
				displayConnectingDialog(MSG_NETWORK_CONNECTION_TIMEOUT, 1000);		
				contactHandler.sendEmptyMessageDelayed(MSG_QIK_CONNECTION_TIMEOUT, 15000);
			}
			
			QikEngineService.actionSubscribePresence(this);
			if(contactsList!=null)
				contactsList.onResume();
			
	    	if(callLogList!=null)
	    		callLogList.onResume();
		}
	}
	
	Timer backgroundTimer = null;
	
	@Override
	public void onPause() {
		QLog.d(TAG, "## Activity: M2MContacts On Pause");
		
		// The finish runs on the Timer's own thread 30 s after pausing, unless onResume cancels it
		// first.
		if(!VideoCallSession.hasCurrentSession() && !mWillReturn)
		{
			backgroundTimer = new Timer();
			backgroundTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					finish();					
				}}, 30*1000);
		}
		
	    mPaused = true;
	    // Cancels both timeouts so a paused activity shows no dialogs; onResume arms them again.
	    destroyConnectingDialog(MSG_NETWORK_CONNECTION_TIMEOUT);
		destroyConnectingDialog(MSG_QIK_CONNECTION_TIMEOUT);
		
		super.onPause();
		
		QikEngineService.actionUnsubscribePresence(this);
		if(contactsList!=null)
			contactsList.onPause();
	    if(callLogList!=null)
	    	callLogList.onPause();
	}

	@Override
	public boolean onSearchRequested() {
		startSearch(lastSearch, false, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Search intents filter both lists; any other intent is checked for the call-log action.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			doSearchQuery(intent.getStringExtra(SearchManager.QUERY));
		}
		else{
			CheckUserNotifications(intent);
		}
	}
	
	private void doSearchQuery(String query) {
		lastSearch = query;
		
		getContactsList().setDisplayNameFilter(query);
        getCallLog().setDisplayNameFilter(query);
	}
	
	@Override
	public void onDestroy() {
		QLog.d(TAG, "## Activity: M2MContacts onDestroy");
		
	    if(contactsList!=null){
	    	contactsList.clean(this);
	    	contactsList = null;
	    }
	    
	    if(callLogList!=null){
	    	callLogList.clean(this);
	    	callLogList = null;
	    }

	    destroyConnectingDialog(MSG_NETWORK_CONNECTION_TIMEOUT);
	    destroyConnectingDialog(MSG_QIK_CONNECTION_TIMEOUT);
	    // destroyConnectingDialog already removed the two timeout messages. These lines also drop
	    // queued status and call messages, so none of them run after destroy.
	    contactHandler.removeMessages(MSG_NETWORK_CONNECTION_TIMEOUT);
	    contactHandler.removeMessages(MSG_QIK_CONNECTION_TIMEOUT);
	    contactHandler.removeMessages(MSG_STATUS_CHANGED);
	    contactHandler.removeMessages(MSG_MAKE_CALL);
	    
	    finalizeQikEngine();
	    
		super.onDestroy();
	}
	
	/**
	 * Does nothing when no engine instance exists. It can be reached both from the engine timeout
	 * and from onDestroy.
	 */
	public void finalizeQikEngine(){
	    if(QikEngine.checkInstance()) {
	    	QikEngine.getInstance().removeOnNetStatusChangedListener(this);
	    	lockManager.unlock();
	    	lockManager.clean();
	    }
	}
	
	public void onNetStateChanged(int state)
	{
		// The engine state travels in arg1, which the status case compares with 26.
		Message msg = contactHandler.obtainMessage(MSG_STATUS_CHANGED, state, 0);
		contactHandler.sendMessage(msg);
	}
	
	TabHost.TabContentFactory factory = new TabHost.TabContentFactory() {
		// Any tag other than the contacts or call-log tag gets the dialpad.
		public View createTabContent(String tag) {
			if(CONTACTS_TAB_TAG.equals(tag)) {
				return getContactsList().getView();
			}
			else if (CALL_LOG_TAB_TAG.equals(tag))
			{
			    return getCallLog().getView();
			}
				
			return getDialpadView().getView();
		}
	};

	
	/**
	 * Each view is created on first use and kept. This getter and the two below are the only
	 * places that construct them.
	 */
	private DialpadView getDialpadView() {
		if(dialpadView == null)
			dialpadView = new DialpadView(this, contactHandler);
		return dialpadView;
	}

	private ContactsListActivity getContactsList() {
		if(contactsList == null)
			contactsList = new ContactsListActivity(this, false, contactHandler);
		return contactsList;
	}

    private ContactsListActivity getCallLog() {
        if (callLogList == null)
        	callLogList = new ContactsListActivity(this, true, contactHandler);
        return callLogList;
    }

	
	
	
	/**
	 * Checks run in this order: a cellular call in progress, calling yourself, a state other than
	 * 26, and a missing qikId. Each failing check shows its dialog and returns before a later
	 * check runs.
	 */
	public synchronized void makeCall(Bundle bundle) { 
		String displayName = bundle.getString("contact");
		String qikId = bundle.getString("qikId");
		String phone = bundle.getString("phone");

		QLog.d(TAG, "contact=" + displayName+", qikId="+qikId+", phone="+phone);
		
		SharedPreferences prefs = getSharedPreferences(getString(R.string.file_preferences), 0);
		boolean userHasVerifiedPhone = prefs.getBoolean("user_has_verified_phone", false);	
		// The stored phone counts only when the verified flag is set; otherwise the phone part of
		// the self-call test is skipped.
		String verifiedPhone = userHasVerifiedPhone ? prefs.getString("phone", null) : null;
		
		if(QikUtil.isInCellularCall()) {
			//Connected to a cellular call. Alert the user
			showDialog(IN_CELL_CALL_DIALOG_ID);
			return;
		}
		
		if(QikUtil.getUsername().equalsIgnoreCase(qikId) ||
				 (verifiedPhone!=null && phone!=null && verifiedPhone.contains(phone))) {
			showDialog(CALL_YOURSELF_DIALOG_ID);
			return;
		}
		
		if(QikEngine.CONN_STATE != 26) {
			//We are not connected to server
			showDialog(YOU_NOT_CONNECTED_TO_SERVER_DIALOG);
			return;
		}
		
		if(TextUtils.isEmpty(qikId)) {
			//Contact doesn't have Qik Account nor phone
			showDialog(NO_COMUNICATION_FIELDS_DIALOG);
			return;
		}
		
		// An empty display name falls back to the qikId.
		if(TextUtils.isEmpty(displayName))
			displayName = qikId;

		Intent intent = new Intent(this, OutCallScreen.class);
		intent.putExtra("display_name", displayName).putExtra("qik_id", qikId);
		intent.putExtra("phone", phone);
		// Set before startActivity so that the onPause this causes does not schedule the finish
		// timer.
		mWillReturn = true;
		startActivity(intent);
	}
	

	private void switchToSettings() {
		Events.register("home.settings");
		Intent intent = new Intent();
    	intent.setClass(this, Settings.class);
    	startActivity(intent);
	}
	
	private static final int MENU_CLEAN = 1;
	private static final int MENU_SYNC   = 2;
	private static final int MENU_SETTINGS = 3;

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Clean and sync are consumed here. Every other item goes to the superclass, and settings
    	// also opens the settings screen first.
    	boolean handled = true;
    	if (item.getItemId() == MENU_CLEAN) {
    		CallLogProvider.getInstance().clean();
    	} else if (item.getItemId() == MENU_SYNC) {
    		Intent syncIntent = new Intent(this, ContactsSyncAdapterService.class);
    		syncIntent.setAction("com.obnetra.android.startSync");
    		// The service receives the extra under this key, spelled as shown.
    		syncIntent.putExtra("forceUpate", true);
    		startService(syncIntent);		    		
    	} else {
    		if (item.getItemId() == MENU_SETTINGS) {
    			switchToSettings();
    		}
    		handled = super.onOptionsItemSelected(item);
    	}
    	return handled;
    }
    
    MenuItem clearCallHistory; 
    MenuItem forceSync; 
    MenuItem settingsMenu;

    
    /**
     * Keeps the item references so updateMenuItemsVisibility can toggle them on tab changes; the
     * settings item is never hidden.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	clearCallHistory = menu.add(0, MENU_CLEAN, 0, R.string.contacts_menu_clear_history).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setAlphabeticShortcut('C');
    	Drawable icon = getResources().getDrawable(android.R.drawable.ic_popup_sync);
    	icon.setLevel(10000);
    	forceSync = menu.add(0, MENU_SYNC,  0,R.string.contacts_menu_refresh).setIcon(R.drawable.refresh_icon).setAlphabeticShortcut('S');
    	settingsMenu = menu.add(0, MENU_SETTINGS, 0, R.string.r_qik_common_settings).setIcon(android.R.drawable.ic_menu_preferences);

    	updateMenuItemsVisibility();
    	return true;
    }	
   
    /**
     * Hides both items and then shows sync on the contacts tab or clear history on the call log,
     * so the dialpad tab shows neither. The null checks cover tab changes that happen before the
     * menu exists.
     */
    private void updateMenuItemsVisibility() {
    	String tabTag = getCurrentTabTag();
    	if(clearCallHistory!=null)
    		clearCallHistory.setVisible(false);
    	if(forceSync!=null)
    		forceSync.setVisible(false);

    	if(CONTACTS_TAB_TAG.equals(tabTag)) {
    		if(forceSync!=null)
    			forceSync.setVisible(true);
		} 
    	else if(CALL_LOG_TAB_TAG.equals(tabTag)){
    		if(clearCallHistory!=null)
    			clearCallHistory.setVisible(true);
    	}
    }
    
    
    private String getCurrentTabTag() {
    	TabHost tabHost = getTabHost();
    	// Returns an empty string when there is no tab host, which matches neither tab and leaves
    	// both items hidden.
    	return tabHost!=null? tabHost.getCurrentTabTag():"";
    }

	@Override
	protected void onStart() {
		QLog.d(TAG, "onStart");
		super.onStart();

		// Runs only when support20 is true, on the application's executor. A failure is only
		// printed and does not stop the activity.
		if(QikUtil.support20()){
			((QikApp)getApplication()).getExecutorService().execute(new Runnable() {
				
				public void run() {
					AuthUtil auth = AuthUtil.getInstance();
					try
					{
						auth.ensureQikAccExistence(QikUtil.getUsername());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	
	@Override
	protected void onStop() {
		QLog.d(TAG, "onStop");
		
		super.onStop();
	}
	
	
}
