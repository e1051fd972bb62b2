package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter.UsernameFilterGeneric;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.VirtualKeyboardAutoOpenListener;
import com.obnetra.android.utilities.VirtualKeyboardAutocloseListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The first screen that appears when an inactive user accesses the application. It welcomes the user and enables
 * him to sign in with a username and password, and has a link for resetting password.
 * <p>
 * Screen consists of two text fields, two buttons and a link.
 */
public class SignIn extends Activity implements OnClickListener {

	/**
	 * Tag for log
	 */
	private static final String TAG = "SignIn";

	/**
	 * Menu item id of the About option
	 */
	private static final int ABOUT = 0x1;
	/**
	 * Constant for {@link #onCreateDialog(int)} to create About dialog
	 */
	public static final int DIALOG_ABOUT = 0x1;
	/**
	 * Maximum number of characters in username
	 */
	public static final int MAX_CHARS = 40;

	/**
	 * Username of the user
	 */
	private TextView mUsername;
	/**
	 * Password of the user
	 */
	private EditText mPassword;
	/**
	 * Button which initiates sign in
	 */
	private View mSignIn;
	/**
	 * Button which goes back to previous screen
	 */
	private View mBack;
	/**
	 * Variable used to keep the state of the CheckBox showPassword
	 */
	private boolean mIsChecked = false;
	/**
	 * Check box toggling whether the password is shown
	 */
	private CheckBox mShowPassword;
	/**
	 * Toast for error messages displays
	 */
	private Toast message = null;

	/**
	 * Sets up the sign in screen and fills in the last used username.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);

		ViewStub headerStub = (ViewStub) findViewById(R.id.header_stub);
		if (QikUtil.isTMobileVersion()) {
			headerStub.setLayoutResource(R.layout.tmobile_header);
		} else {
			headerStub.setLayoutResource(R.layout.qik_header);
		}
		headerStub.inflate();

		getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);

		mUsername = ((TextView) findViewById(R.id.username));
		mUsername.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_CHARS), new UsernameFilterGeneric() {

			@Override
			public boolean isAllowed(char c) {
				boolean isAllowed = super.isAllowed(c);

				if (c == '.' || c == '@' || c == '+') {
					isAllowed = false;

				}

				if (!isAllowed) {
					if (message == null) {
						message = Toast.makeText(SignIn.this, R.string.login_invalid_symbol, Toast.LENGTH_SHORT);
					}
					message.show();
				}

				return isAllowed;

			}

		} });
		mUsername.setText(QikPrefferences.getLastUser());
		mUsername.requestFocus();
		mPassword = (EditText) findViewById(R.id.password);
		mPassword.setText("");
		mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);

		VirtualKeyboardAutoOpenListener.setupListener(this, mPassword);

		mSignIn = findViewById(R.id.sign_in_button);
		mSignIn.setOnClickListener(SignIn.this);
		mSignIn.setClickable(true);

		mBack = findViewById(R.id.back_button);
		mBack.setOnClickListener(SignIn.this);

		mShowPassword = (CheckBox)findViewById(R.id.show_password);
		mShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				int stateOfPassword = mPassword.getInputType();

				int index1 = mPassword.getSelectionStart();
				int index2 = mPassword.getSelectionEnd();

				if (isChecked) {
					stateOfPassword = stateOfPassword & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
					mPassword.setTransformationMethod(null);
					mIsChecked = true; 
				} else {
					stateOfPassword = stateOfPassword | InputType.TYPE_TEXT_VARIATION_PASSWORD;
					mPassword.setTransformationMethod(new PasswordTransformationMethod());
					mIsChecked = false;
				}

				mPassword.setSelection(index1, index2);	
			}
		});
	    
		VirtualKeyboardAutocloseListener.setupListener(this, mShowPassword);

		TransformFilter filter = new TransformFilter() {
			public final String transformUrl(final Matcher match, String url) {
				return "";
			}
		};

		MatchFilter mf = new MatchFilter() {
			public boolean acceptMatch(CharSequence s, int start, int end) {
				return true;
			}
		};

		Linkify.addLinks((TextView) findViewById(R.id.link_text), Pattern.compile(getString(R.string.forgot_your_password)),
				getString(R.string.forgot_your_password_link), mf, filter);
	}

	/**
	 * Handles input parameters from harness, sign in is processed if data is correct
	 * 
	 * @see #login(String, String)
	 * 
	 * @param intent
	 *            containing test data
	 */
	private void processHarness(Intent intent) {
		String username = intent.getStringExtra("username");
		String password = intent.getStringExtra("password");
		if (intent.getBooleanExtra("enableAutoAnswer", false)) {
			QikUtil.setAutoAnswerOn();
		}
		if ((!StringUtils.isBlank(username)) && (!StringUtils.isBlank(password))) {
			// used once: a failed sign in comes back through onResume
			intent.removeExtra("username");
			intent.removeExtra("password");
			login(username, password);
		}
	}

	public void onClick(View v) {
		if (v == mBack) {
			QikUtil.clearSharedPreferences();
			VirtualKeyboardAutocloseListener.hideVirtualKeyboard(v);
			SignIn.this.finish();
		} else if (v == mSignIn) {
			v.setClickable(false);
			if (!usernameOk()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format(getString(R.string.Registration_List_Incorrect_Field), getString(R.string.Registration_List_Field_Name_User_Name)));
				builder.setPositiveButton(R.string.id_ok, null);
				AlertDialog a = builder.create();
				a.show();
				v.setClickable(true);
			} else if (!passwordOk()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format(getString(R.string.Registration_List_Empty_Field), getString(R.string.Registration_List_Field_Name_Password)));
				builder.setPositiveButton(R.string.id_ok, null);
				AlertDialog a = builder.create();
				a.show();
				v.setClickable(true);
			} else {
				login(mUsername.getText().toString(), mPassword.getText().toString());
			}
		}
	}

	/**
	 * Store the username and password in shared preferences and start SigningIn activity
	 * 
	 * @param username
	 *            typed into to username text view
	 * @param password
	 *            typed into the to password text view
	 */
	private void login(final String username, final String password) {
		new Thread() {
			public void run() {
				SharedPreferences preferences = getSharedPreferences(getString(R.string.file_preferences), MODE_PRIVATE);
				String userName = username;
				String oldUserName = preferences.getString("username", "");
				QLog.d(TAG, "oldUserName=" + oldUserName);
				Editor edit = preferences.edit();
				if (!oldUserName.equals(userName)) {
					QikUtil.dropUserData();
					edit.putString("username", username);
				}
				edit.putString("password", password);
				edit.commit();

				Intent intent = new Intent();
				if (getIntent() != null) {
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						Intent authIntent = (Intent) extras.getParcelable("AuthIntent");
						if (authIntent != null) {
							intent.putExtra("AuthIntent", authIntent);
						}
					}
				}
				intent.setClass(SignIn.this, SigningIn.class);
				startActivityForResult(intent, 0);
				return;
			}
		}.start();

	}

	/**
	 * Save the showPassword state.
	 * 
	 * @param outState
	 *            Bundle used for storing the state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInsatanceState");
		outState.putBoolean("IsChecked", mIsChecked);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets the state of the showPassword CheckBox.
	 * 
	 * @param savedInstanceState
	 *            Bundle used for restoring the showPassword state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestore");
		super.onRestoreInstanceState(savedInstanceState);
		boolean isChecked = savedInstanceState.getBoolean("IsChecked");
		int stateOfPassword = mPassword.getInputType();
		Log.d(TAG, "ISChecked is " + isChecked);
		if (isChecked) {
			stateOfPassword = stateOfPassword & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
			mPassword.setInputType(stateOfPassword);
			mPassword.setTransformationMethod(null);
		} else {
			stateOfPassword = stateOfPassword | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			mPassword.setInputType(stateOfPassword);
			mPassword.setTransformationMethod(new PasswordTransformationMethod());
		}
	}

	/**
	 * Forwards result codes 1 and 2 of the signing in activity and finishes this activity
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			setResult(1);
			finish();
		} else if (resultCode == 2) {
			setResult(2);
			finish();
		}
	}

	/**
	 * Enables sign in button and processes the test data from intent
	 * 
	 * @see #processHarness(Intent)
	 */
	@Override
	public void onResume() {
		super.onResume();
		QLog.d(TAG, "New intent has arrived: " + getIntent());
		processHarness(getIntent());
		mSignIn.setClickable(true);
	}

	private boolean passwordOk() {
		return mPassword.length() > 0;
	}

	private boolean usernameOk() {
		return mUsername.length() > 0;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			QikUtil.clearSharedPreferences();
		}
		boolean result = false;
		try {
			result = super.dispatchKeyEvent(event);
		} catch (Exception e) {
			QLog.e(TAG, "Exception at dispatchKeyEvent> " + e);
			result = true;
		}
		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, ABOUT, Menu.NONE, R.string.qtn_qik_about);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogBuilder.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ABOUT) {
			showDialog(DIALOG_ABOUT);
		}
		return true;
	}
	
	
	
};
