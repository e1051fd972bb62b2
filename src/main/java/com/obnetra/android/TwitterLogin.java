/*
 * Twitter login form that sends the entered credentials to NetworkService through startService and
 * waits for the outcome. The outcome comes back as a TWITTER_LOGIN network event. onEvent receives
 * it through a listener that nsBinder binds in onResume and unbinds in onPause, and turns it into
 * a handler message. A failure message posted with a 20-second delay also serves as the timeout.
 * On success the username is saved, an info dialog is shown, and closing it opens TwitterSettings;
 * on failure an info dialog is shown and the form stays open.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.NsBindUtil;

/**
 * Twitter login activity
 */
public class TwitterLogin extends Activity implements View.OnClickListener, NetworkEventListener {
	
	/**
	 * Message codes for the handler; MSG_LOGIN_FAILURE is also the delayed timeout message that
	 * onEvent cancels.
	 */
	public static final int MSG_LOGIN_SUCCESS = 1;
	public static final int MSG_LOGIN_FAILURE = 2;
	
    private TextView mUsername;
    private TextView mPassword;
    private View mLogin;
    private View mCancel;
    private NsBindUtil nsBinder;
    private ProgressDialog mProgressDialog = null;
    
	/**
	 * Shows the outcome of a Twitter login attempt
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog dlg = null;
			// The handler runs on the thread that created the activity, so it may touch dialogs.
			// Both branches null-check the progress dialog, because onPause sets it to null and a
			// message can arrive later.
			switch (msg.what) {
				case MSG_LOGIN_SUCCESS:
					// Kept so the form shows the linked account next time.
					getSharedPreferences(getString(R.string.file_preferences), 0).edit()
							.putString("twitterUsername", mUsername.getText().toString()).commit();
					// Hide progress dialog
					if(mProgressDialog != null) {
						if(mProgressDialog.isShowing()) { 
							mProgressDialog.dismiss();
						}
					}
					//Display info dialog
					dlg = DialogBuilder.createInfoDialog(getString(R.string.info), getString(R.string.twitterLoginSuccess), TwitterLogin.this);
					// Closing the success dialog opens the settings screen and finishes this one,
					// so going back from settings does not return to the form.
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { 
						public void onDismiss(DialogInterface dialog) {
							Intent intent = new Intent();
							//Open Twitter Settings screen
					    	intent.setClass( TwitterLogin.this, TwitterSettings.class);
					    	startActivity(intent);
					    	finish();
						}
					});
					dlg.show();
		            break;
		            
				case MSG_LOGIN_FAILURE: 
					// Hide progress dialog
					if(mProgressDialog != null) {
						if(mProgressDialog.isShowing()) { 
							mProgressDialog.dismiss();
						}
					}
					//Display info dialog
					dlg = DialogBuilder.createInfoDialog(getString(R.string.info), getString(R.string.twitterLoginFailure), TwitterLogin.this);
					dlg.show();
					break;
			}
		}
	};    
        
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	nsBinder = new NsBindUtil(this);
		setContentView(R.layout.twitter_login);
		SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.file_preferences),0);
    	mUsername = (TextView)findViewById(R.id.twitter_username);
        mUsername.setText(sharedPrefs.getString("twitterUsername", null));
        mPassword = (TextView)findViewById(R.id.twitter_password);
        mLogin = findViewById(R.id.twitter_login_ok_button);
        mLogin.setOnClickListener(this);
        mCancel = findViewById(R.id.twitter_login_cancel_button);
        mCancel.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
    	super.onResume();    
    	nsBinder.bindListener();
    }
    
    @Override
    protected void onPause() {
    	nsBinder.unbindListener();
    	if(mProgressDialog != null && mProgressDialog.isShowing()) { 
    		mProgressDialog.dismiss(); 
    	}
    	mProgressDialog = null;
    	super.onPause();
    }

    public void onEvent(NetworkEvent e) {
    	
    	if(e.type() == NetworkEventDispatcher.NetworkEvents.TWITTER_LOGIN) {
    		NetworkEvent.TwitterLogin twitterLoginEvent = (NetworkEvent.TwitterLogin)e;
    		// Removes the pending timeout before posting the real outcome, so a timeout still
    		// queued cannot add a second failure dialog after the result.
    		handler.removeMessages(MSG_LOGIN_FAILURE);
    		if(twitterLoginEvent.success) { 
    			handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
    		} else {
    			handler.sendEmptyMessage(MSG_LOGIN_FAILURE);
    		}
    	}    	
    }	
    
    @Override
    public void onError(String message) {
    	// do nothing for the moment    	
    }
    
    @Override
    public boolean isActive() { return true; }
    
    @Override
    public void onClick(final View view) {
		if (view == mLogin) {
			// Both fields must be non-empty; the credentials travel as intent extras and the reply
			// arrives later through onEvent.
			if(mUsername.getText() != null && mUsername.getText().length() > 0 && 
			   mPassword.getText() != null && mPassword.getText().length() > 0) {
				//Ask the network service to log in
				Intent intent = new Intent();
				intent.setClass( TwitterLogin.this, NetworkService.class);
				intent.putExtra("network", "twitter");
				intent.putExtra("login", mUsername.getText().toString());
				intent.putExtra("password", mPassword.getText().toString());
				startService(intent);
				//Display progress dialog
				mProgressDialog = new ProgressDialog(TwitterLogin.this);
				mProgressDialog.setIndeterminate(true);
				// Not cancelable, so it stays up until a handler message or onPause dismisses it.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(getString(R.string.twitterLoginProgress));
				mProgressDialog.show();
				// Timeout: if no login event arrives within 20000 ms (20 s), the failure message
				// fires as if the login had failed.
				handler.sendEmptyMessageDelayed(MSG_LOGIN_FAILURE, 20000);
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(R.string.qtn_twitter_credentials_invalid);
				alertDialog.setPositiveButton(R.string.id_ok, null);
				alertDialog.create().show();
			}
		} else if (view == mCancel) {			
			finish();
		}
	}
    
}
