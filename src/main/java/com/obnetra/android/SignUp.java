/*
 * Sign-up form that gathers email, username and password, saves them to the app's preference file
 * and hands off to SigningIn. onCreate picks the header, fills in the email from preferences,
 * filters username characters and turns the terms and privacy phrases into links. onClick checks
 * the fields in a fixed order. If every field passes, it saves them and starts SigningIn for a
 * result, which onActivityResult passes on to this activity's caller. The sign-up button is
 * disabled while a click is handled and comes back on after a failed check or in onResume.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.VirtualKeyboardAutoOpenListener;
import com.obnetra.android.utilities.VirtualKeyboardAutocloseListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUp extends Activity implements View.OnClickListener {
	public static final String TAG = "SignUp";
	private static final int ABOUT = Menu.FIRST;
	public static final int MAX_CHARS = 40;
	
    private TextView mUsername;
    private TextView mPassword;
	private TextView mEmail;
    private View mSignUp;
    private View mBack;
    /**
     * One Toast is reused for every rejected username character, so repeated bad keys show the
     * same toast again rather than making new ones.
     */
    private Toast message = null;
    public static final int DIALOG_ABOUT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sign_up);
		
		// Inflate the header
		ViewStub header = (ViewStub)findViewById(R.id.header_stub);
		// The stub's layout must be set before inflate(), which replaces the stub in the view tree
		// with the chosen header.
		if (QikUtil.isTMobileVersion())
			header.setLayoutResource(R.layout.tmobile_header);
		else header.setLayoutResource(R.layout.qik_header);
		
		header.inflate();
		
		// Mode 0 is private mode; a missing "email" key gives null, which the TextView shows as
		// empty.
		SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.file_preferences),0);

		mEmail = (TextView)findViewById(R.id.email);
		mEmail.setText(sharedPrefs.getString("email", null));
		
		// Let's start editing
		mEmail.requestFocus();
		
        mUsername = (TextView)findViewById(R.id.username);
        // The length filter runs first, then a character filter that adds '.', '@' and '+' to what
        // the generic username filter already refuses; each refused character is dropped and shows
        // the toast.
        mUsername.setFilters(new InputFilter[]{
        		new InputFilter.LengthFilter(MAX_CHARS),
        		new LoginFilter.UsernameFilterGeneric() {
        			public boolean isAllowed(char c) {
        				boolean retVal = super.isAllowed(c);
        				if (c == '.' || c == '@' || c == '+') {
        					retVal = false;
        				}        				        			
        				if(!retVal) {
    	        			if(message == null) {
        						message = Toast.makeText(SignUp.this, R.string.login_invalid_symbol, Toast.LENGTH_SHORT);
        					}
    	        			message.show();
    	        		} 
        				return retVal;
        			}					
        	}});
        
        mPassword = (TextView)findViewById(R.id.password);
        VirtualKeyboardAutoOpenListener.setupListener(this, mPassword);
        
        mSignUp = findViewById(R.id.sign_up_button);
        mSignUp.setOnClickListener(this);
        
        mBack = findViewById(R.id.back_button);
        mBack.setOnClickListener(this);
        
		TextView linkText = (TextView)findViewById(R.id.link_text);
		String term_str = getString(R.string.qtn_terms_of_service);
		String privacy_str = getString(R.string.qtn_privacy_policy);
		linkText.setText(getString(R.string.qtn_signup_joining_string, term_str, privacy_str));
		
		VirtualKeyboardAutocloseListener.setupListener(this, linkText);
		
		// With an empty transform, Linkify builds each URL from the scheme argument alone, so
		// every match opens the fixed link string from resources.
		Linkify.TransformFilter mt = new Linkify.TransformFilter() {
	        public final String transformUrl(final Matcher match, String url) {
	                return "";
	        }
		};
		
		Linkify.MatchFilter mf = new Linkify.MatchFilter() {
            public boolean acceptMatch(CharSequence s, int start, int end) {
                    return true;
            }
		};
		
		// Each phrase is compiled as a regular expression and searched in the text set above; e.g.
		// a match on the terms phrase links to qtn_terms_of_service_link.
		Linkify.addLinks(linkText, Pattern.compile(term_str), getString(R.string.qtn_terms_of_service_link), mf, mt);
		Linkify.addLinks(linkText, Pattern.compile(privacy_str), getString(R.string.qtn_privacy_policy_link), mf, mt);		
	}
	
	@Override
	public void onClick(final View view) {
		if (view == mBack) {
			QikUtil.clearSharedPreferences();
			VirtualKeyboardAutocloseListener.hideVirtualKeyboard(view);
			finish();
		} else if (view == mSignUp) {
			// Disabled to block double submits; each failing check turns it back on, while on
			// success it stays off until onResume runs on return.
			view.setClickable(false);
			// Only the first failing check is reported; all three only test for non-empty text, so
			// a field of spaces passes.
			if (!emailOk()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				String format = getString(R.string.Registration_List_Empty_Field);
				String message = String.format(format, getString(R.string.Registration_List_Field_Name_EMail));
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(R.string.id_ok, null);
				alertDialog.create().show();
				view.setClickable(true);
			} else if (!usernameOk()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				String format = getString(R.string.Registration_List_Incorrect_Field);
				String message = String.format(format, getString(R.string.Registration_List_Field_Name_User_Name));
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(R.string.id_ok, null);
				alertDialog.create().show();
				view.setClickable(true);
			} else if (!passwordOk()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				String format = getString(R.string.Registration_List_Empty_Field);
				String message = String.format(format, getString(R.string.Registration_List_Field_Name_Password));
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(R.string.id_ok, null);
				alertDialog.create().show();
				view.setClickable(true);
			} else {
				QikUtil.dropUserData();

				SharedPreferences.Editor e = getSharedPreferences(getString(R.string.file_preferences),0).edit();
				e.putString("username", mUsername.getText().toString());
				e.putString("password", mPassword.getText().toString());
				e.putString("email", mEmail.getText().toString());
				// commit() writes synchronously, so the values are stored before SigningIn starts.
				e.commit();

				// SigningIn gets a "signed up" flag, plus the caller's "AuthIntent" extra when one
				// was passed in; a missing intent, bundle or extra just leaves it out.
				Intent intent = new Intent();
				intent.putExtra("signed up", true);
				intent.setClass(this, SigningIn.class);
				if (getIntent() != null) {
					Bundle b = getIntent().getExtras();
					if (b != null) {
						Intent authIntent = (Intent) b.getParcelable("AuthIntent");					
						if (authIntent != null) {
							intent.putExtra("AuthIntent", authIntent);
						}
					}
				}
				startActivityForResult(intent, 0);
			}
		}			
	}  	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 and 2 are passed on to this activity's caller and close the form; any other
		// code, such as RESULT_OK (-1) or RESULT_CANCELED (0), keeps it open.
		if (resultCode == 1) {
			setResult(1);
			finish();
		} else if (resultCode == 2) {
			setResult(2);
			finish();
		}
    }	
	
    /**
     * Also runs right after onCreate, and turns the button back on when SigningIn returns.
     */
    public void onResume() {
    	super.onResume();
    	mSignUp.setClickable(true);
    }
    
    private boolean emailOk() { return mEmail.length() > 0; }    
    private boolean passwordOk() { return mPassword.length() > 0; }
    private boolean usernameOk() { return mUsername.length() > 0; }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	
		// Runs for both the down and the up event of the back key, before normal dispatch.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
			QikUtil.clearSharedPreferences();
		}
		
		boolean retval = false;
		// An exception from normal dispatch is logged and the event is reported as handled, so it
		// does not reach the framework.
		try{
			retval = super.dispatchKeyEvent(event);
		}catch(Exception e){
			QLog.e(TAG, "Exception at dispatchKeyEvent> " + e);
			retval = true;
		}
		return retval;
	}    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ABOUT, 0, R.string.qtn_qik_about);
		return true;
	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id)
		{
		case DIALOG_ABOUT:
			dialog = DialogBuilder.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}	    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId())
		{
		case ABOUT:
			showDialog(DIALOG_ABOUT);
			break;
		}
		// Returns true for every item, unknown ids included, so none is passed to the superclass.
		return true;
	}	
    
}
