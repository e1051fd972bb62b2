/*
 * Builds a sign-in or sign-up form inside this LinearLayout and decides when its submit button may
 * fire. init inflates the layout, looks up the views, wires the per-field filters, watchers and
 * focus listeners, and then applies mode-specific setup; every getter and setter depends on that
 * call having run. Filters drop typed text that contains an invalid character and show an error.
 * Watchers recompute the password status in sign-up mode and enable the button only when every
 * required field passes. Submitting makes the button unclickable and notifies the listener, and
 * nothing here makes it clickable again except setSubmitButtonClickable(true).
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.LoginUtil;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginForm extends LinearLayout
{
	public static final String TAG = LoginForm.class.getSimpleName();
	public static final int MODE_SIGNUP = 1;
	public static final int MODE_SIGNIN = 0;

	/**
	 * Callback supplied to init; the submit listener calls onFormSubmitted once for each accepted
	 * submission.
	 */
	public interface LoginFormListener
	{
		void onFormSubmitted();
		void onInvalidInput();
	}

	// PRIVATE STATE

	private Context context;
	private EditText username;
	private int mode;
	private EditText password;
	private Button submitButton;
	private TextView label;
	private LoginFormListener listener;
	private TextView email;
	private CheckBox enableContactsSyncBox;
	/**
	 * Holds the last password quality result. isPasswordOk requires PWD_OK, so starting at
	 * PWD_SHORT keeps the button disabled until a check runs or sign-in mode marks the status OK.
	 */
	private LoginUtil.PasswordStatus prevPasswordStatus = LoginUtil.PasswordStatus.PWD_SHORT;
	/**
	 * The only assignment in this class sets it to EMAIL_OK, which the email filter does when it
	 * accepts a character.
	 */
	private LoginUtil.EmailStatus prevEmailStatus = LoginUtil.EmailStatus.EMAIL_SHORT;
	/**
	 * Each flag records that its field is showing an invalid-symbol error, so losing focus knows
	 * to replace or clear that error.
	 */
	private boolean emailUnresolvedSymbolShown = false;
	private boolean usernameUnresolvedSymbolShown = false;
	private boolean passwordUnresolvedSymbolShown = false;

	public static final int MAX_CHARS = 40;

	/**
	 * Rejects the whole inserted span if any character in it is invalid: returning an empty string
	 * discards the span, while null keeps it unchanged. A deletion passes an empty source range,
	 * so the loop never runs and deletions are always accepted.
	 */
	private InputFilter emailFilter = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			for (int i = start; i < end; i ++)
			{
				String symbol = Character.toString(source.charAt(i));
				if (!LoginUtil.isEmailSymbolValid(symbol))
				{
					emailUnresolvedSymbolShown = true;

					String text = getResources().getString(R.string.login_email_invalid_status);
					redrawEmailError(text);
					return "";
				}
				else
				{
					// In a paste whose last character is invalid, the earlier valid characters
					// clear the flag before the invalid one sets it again.
					emailUnresolvedSymbolShown = false;
					prevEmailStatus = LoginUtil.EmailStatus.EMAIL_OK;
				}
			}
			return null;
		}
	};

	private InputFilter usernameFilter = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			for (int i = start; i < end; i ++)
			{
				String symbol = Character.toString(source.charAt(i));
				if (!LoginUtil.isUsernameSymbolValid(symbol))
				{
					usernameUnresolvedSymbolShown = true;

					String text = getResources().getString(R.string.login_invalid_symbol);
					redrawUsernameError(text);
					return "";
				}
				else
				{
					usernameUnresolvedSymbolShown = false;
				}
			}
			return null;
		}
	};

	/**
	 * Installed only in sign-up mode. Unlike the other filters, it never clears its flag on valid
	 * input; checkPassword does that instead.
	 */
	private InputFilter passwordFilter = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			for (int i = start; i < end; i ++)
			{
				String symbol = Character.toString(source.charAt(i));
				if (!LoginUtil.isPasswordSymbolValid(symbol))
				{
					passwordUnresolvedSymbolShown = true;
					String text = getResources().getString(R.string.login_pwd_invalid_symbol);
					redrawPasswordError(text);
					return "";
				}
			}
			return null;
		}
	};

	private TextWatcher passwordWatcher = new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			// In sign-in mode the status stays at the PWD_OK set by initSignIn, so only emptiness
			// matters there.
			if (isSignUp())
			{
				checkPassword();
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Runs after onTextChanged, so the button sees the status that was just computed.
			updateSubmitButton();
		}
	};

	private TextWatcher usernameWatcher = new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (isSignUp())
			{
				// update password status because if username changes it can make password invalid (because it can be equal to username)
				if (prevPasswordStatus == LoginUtil.PasswordStatus.PWD_EQUALS_USERNAME
						|| prevPasswordStatus == LoginUtil.PasswordStatus.PWD_OK)
				{
					checkPassword();
				}
			}
			updateSubmitButton();
		}
	};

	private TextWatcher emailWatcher = new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			// In dev builds, typing exactly "@@" fills all three fields. Those setText calls fire
			// the watchers again, and the watchers update the button.
			if (QikUtil.isDev() && "@@".equals(s.toString()))
			{
				fillWithRandomData();
			}
			else
			{
				updateSubmitButton();
			}
		}
	};

	@java.lang.SuppressWarnings("squid:S00116")
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			// Dispatches by view identity because one listener instance serves all three fields.
			if (view == email)
			{
				emailFocusChanged(hasFocus);
			}
			else if (view == password)
			{
				passwordFocusChanged(hasFocus);
			}
			else if (view == username)
			{				
				usernameFocusChanged(hasFocus);
			}
		}
	};

	OnClickListener submitListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Enter and IME Done both go through performClick, so they too submit only while the
			// button is enabled and clickable.
			if (LoginForm.this.submitButton.isEnabled() && LoginForm.this.submitButton.isClickable())
			{
				// Cleared before notifying, so further taps or Enter presses are ignored until
				// clickability is restored.
				setSubmitButtonClickable(false);
				listener.onFormSubmitted();
			}
		}
	};

	private TextView joiningToQikView;

	/**
	 * The context is kept for inflate; no child views exist until init runs.
	 */
	public LoginForm(Context context)
	{
		super(context);
		this.context = context;
	}

	public LoginForm(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	private void emailFocusChanged(boolean hasFocus)
	{
		// On focus loss, a malformed address takes precedence. The invalid-symbol error is cleared
		// only when the address itself is valid.
		if (!hasFocus && isEmailOk() == false)
		{
			email.setError(String.format(getResources().getString(R.string.Registration_List_Incorrect_Field),
					getResources().getString(R.string.Registration_List_Field_Name_EMail)));
		}
		else if (!hasFocus && emailUnresolvedSymbolShown && prevEmailStatus == LoginUtil.EmailStatus.EMAIL_OK)
		{
			email.setError(null); // remove unresolved symbol error from email address
		}
	}

	private void passwordFocusChanged(boolean hasFocus)
	{
		if (!hasFocus && passwordUnresolvedSymbolShown)
		{
			// Swaps the invalid-symbol message for the last quality message. With PWD_OK that text
			// is null, so the error is cleared; the flag itself stays set.
			redrawPasswordError(getPasswordErrorText(prevPasswordStatus));
		}
	}

	private void usernameFocusChanged(boolean hasFocus)
	{
		if (!hasFocus && usernameUnresolvedSymbolShown)
		{
			// Only clears the error; the flag stays set until a valid character is typed.
			username.setError(null); 
		}
	}

	private void checkPassword()
	{
		// Reset first because the quality message written below overwrites any invalid-symbol
		// error.
		passwordUnresolvedSymbolShown = false;
		// check password and write new status.
		LoginUtil.PasswordStatus newStatus = LoginUtil.getPasswordQuality(getPassword(), getUsername());
		prevPasswordStatus = newStatus;

		// redrawPasswordError error in LoginForm.
		String errText = getPasswordErrorText(newStatus);
		redrawPasswordError(errText);
	}

	private void updateSubmitButton()
	{
		if (isAllFieldsOk())
		{
			submitButton.setEnabled(true);
		}
		else
		{
			submitButton.setEnabled(false);
		}
	}

	/*
	 * ---------- API -------------
	 */

	public void initSignupForm(LoginFormListener listener)
	{
		init(MODE_SIGNUP, listener);
	}

	public void initSigninForm(LoginFormListener listener)
	{
		init(MODE_SIGNIN, listener);
	}

	public void init(int mode, LoginFormListener listener)
	{
		inflate();

		this.mode = mode;
		this.listener = listener;

		// retrieve some views
		label = (TextView) findViewById(R.id.title);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		submitButton = (Button) findViewById(R.id.sign_up_button);
		joiningToQikView = (TextView) findViewById(R.id.link_text);
		enableContactsSyncBox = (CheckBox) findViewById(R.id.enableContacsSync);
		// Hidden by default; only sign-up mode shows it, and only when QikUtil.isM2MApplication()
		// is true.
		enableContactsSyncBox.setVisibility(View.GONE);

		// init
		submitButton.setOnClickListener(submitListener);
		// Starts disabled; the watchers enable it once isAllFieldsOk passes.
		submitButton.setEnabled(false);

		// Filters run in array order, so the length filter trims pasted text to MAX_CHARS before
		// the symbol check sees it.
		username.setFilters(new InputFilter[]
				{
					new InputFilter.LengthFilter(MAX_CHARS),
					usernameFilter
				}
				);
		username.setOnFocusChangeListener(focusChangeListener);
		username.addTextChangedListener(usernameWatcher);

		OnKeyListener keyListener = new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (v == password)
				{
					// check Enter key
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						submitButton.performClick();
					}
				}
				return false;
			}
		};
		password.setOnKeyListener(keyListener);
		password.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					submitButton.performClick();
				}
				// Returning true consumes every editor action, not only Done.
				return true;
			}
		});
		password.setOnFocusChangeListener(focusChangeListener);
		password.addTextChangedListener(passwordWatcher);

		if (isSignIn())
		{
			initSignIn();
		}
		else if (isSignUp())
		{
			initSignUp();
		}

	}

	private boolean isSignUp()
	{
		return mode == MODE_SIGNUP;
	}

	private boolean isSignIn()
	{
		return mode == MODE_SIGNIN;
	}

	private void initSignIn()
	{
		password.setFilters(new InputFilter[]
				{
					new InputFilter.LengthFilter(MAX_CHARS)
				}
				);
		// Sign-in skips the quality checks, so the password only needs to be non-empty.
		prevPasswordStatus = LoginUtil.PasswordStatus.PWD_OK;

		username.requestFocus();
		// Prefilling the username fires usernameWatcher, which updates the button.
		username.setText(QikPreferences.getLastUser());


		// The email view found by inflate is hidden, and isAllFieldsOk ignores it in this mode.
		email.setVisibility(View.GONE);
		label.setText(R.string.login_form_login);
		submitButton.setText(R.string.login_form_login);


		final String forgotText = getString(R.string.forgot_your_password);
		final String forgotLink = getString(R.string.forgot_your_password_link);
		joiningToQikView.setText(forgotText);
		float currTextSize = joiningToQikView.getTextSize();
		// increasing font size
		joiningToQikView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.1f * currTextSize);
		joiningToQikView.setLinkTextColor(getResources().getColor(R.color.login_link_color));
		// Quoting makes the visible text match literally. Because the transform filter returns an
		// empty string, Linkify prefixes the scheme, so the link target is exactly forgotLink.
		Linkify.addLinks(joiningToQikView, Pattern.compile(Pattern.quote(forgotText)),
				forgotLink,
				new Linkify.MatchFilter()
				{
					@Override
					public boolean acceptMatch(CharSequence s, int start, int end)
					{
						return true;
					}
				},
				new Linkify.TransformFilter()
				{
					public String transformUrl(final Matcher match, String url)
					{
						return "";
					}
				});
	}

	public void fillWithRandomData()
	{
		email.setText(getRandomEmail());
		username.setText(getRandomUsername());
		password.setText(getRandomPassword());
	}

	private String getRandomEmail()
	{
		return StringUtils.getRandomString(3, 5) + "@" + StringUtils.getRandomString(3, 5) + ".com";
	}

	private String getRandomUsername()
	{
		return StringUtils.getRandomString(5, 10);
	}

	private String getRandomPassword()
	{
		return "qwerty11";
	}

	private void initSignUp()
	{
		//Email
		email = (TextView) findViewById(R.id.email);
		// Email gets the initial focus in sign-up mode, username in sign-in mode.
		email.requestFocus();
		email.setFilters(new InputFilter[]
				{
					new InputFilter.LengthFilter(MAX_CHARS),
					emailFilter
				}
				);
				
		


		email.setOnFocusChangeListener(focusChangeListener);
		email.addTextChangedListener(emailWatcher);

		//Password changed
		password.setFilters(new InputFilter[]
				{
					new InputFilter.LengthFilter(MAX_CHARS),
					passwordFilter
				}
				);

		//Only for M2M Application enable contact sync

		if(QikUtil.isM2MApplication())
		{
			enableContactsSyncBox.setVisibility(View.VISIBLE);
		}
		// Checked even when left hidden, so isContactsSyncEnabled returns true by default in
		// sign-up mode.
		enableContactsSyncBox.setChecked(true);
		//Text Changed
		final String aggreementText = getString(R.string.qtn_terms_of_service);
		final String privacyText = getString(R.string.qtn_privacy_policy);
		// Both link texts are substituted into the sentence, so the patterns below find them in
		// the displayed string.
		final String baseString = getString(R.string.qtn_signup_joining_string, aggreementText, privacyText);
		joiningToQikView.setText(baseString);
		joiningToQikView.setLinkTextColor(getResources().getColor(R.color.login_link_color));


		// Shared by both links. The empty transform result makes each link target its link
		// resource string, as in initSignIn.
		Linkify.TransformFilter transformFilter = new Linkify.TransformFilter()
		{
			public String transformUrl(final Matcher match, String url)
			{
				return "";
			}
		};
		Linkify.MatchFilter matchFilter = new Linkify.MatchFilter()
		{
			@Override
			public boolean acceptMatch(CharSequence s, int start, int end)
			{
				return true;
			}
		};

		// Unlike in initSignIn, the text is compiled as a regular expression rather than quoted.
		Linkify.addLinks(joiningToQikView, Pattern.compile(aggreementText), getString(R.string.qtn_terms_of_service_link),
				matchFilter, transformFilter);


		Linkify.addLinks(joiningToQikView, Pattern.compile(privacyText), getString(R.string.qtn_privacy_policy_link),
				matchFilter, transformFilter);

	}

	private void inflate()
	{
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated views as children of this layout, so the findViewById calls below
		// search them.
		li.inflate(R.layout.login_form, this);

		email = (EditText) findViewById(R.id.email);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		submitButton = (Button) findViewById(R.id.sign_up_button);

	}

	/**
	 * Changes only clickability. The enabled state stays under updateSubmitButton, and the submit
	 * listener requires both.
	 */
	public void setSubmitButtonClickable(boolean b)
	{
		submitButton.setClickable(b);
	}

	/**
	 * Resolves the string through the application context, with optional format arguments.
	 */
	private String getString(int resId, Object... formatArgs)
	{
		return QikApp.context().getString(resId, formatArgs);
	}

	/**
	 * Per-field counters whose parity picks the trailing character in the redraw methods.
	 */
	@java.lang.SuppressWarnings("squid:S00116")
	private int emailCtr = 0;
	@java.lang.SuppressWarnings("squid:S00116")
	private int usernameCtr = 0;
	@java.lang.SuppressWarnings("squid:S00116")
	private int passwordCtr = 0;

	// XXX hack: force setError() to reset its internal error state by alternating trailing spaces
	private void redrawEmailError(String error)
	{
		if (error != null)
		{
			// A counter of 0 appends a space, 1 a no-break space and 2 a space again, so two
			// successive calls with the same message never pass identical strings.
			error = error + (emailCtr ++ % 2 == 0? ' ' : '\u00a0');
		}
		email.setError(error);
	}

	// XXX hack: force setError() to reset its internal error state by alternating trailing spaces
	private void redrawUsernameError(String error)
	{
		if (error != null)
		{
			error = error + (usernameCtr ++ % 2 == 0? ' ' : '\u00a0');
		}
		username.setError(error);
	}

	/**
	 * Uses the same trailing-character alternation as the other redraw methods. Null clears the
	 * error and leaves the counter unchanged.
	 */
	private void redrawPasswordError(String error)
	{
		if (error != null)
		{
			error = error + (passwordCtr ++ % 2 == 0? ' ' : '\u00a0');
		}
		password.setError(error);
	}

	private String getPasswordErrorText(LoginUtil.PasswordStatus newStatus)
	{
		// Any status not listed, including PWD_OK, keeps 0 and yields null, which clears the
		// field's error when passed to redrawPasswordError.
		int resId = 0;
		if (newStatus == LoginUtil.PasswordStatus.PWD_SHORT)
		{
			resId = R.string.login_pwd_too_short;
		}
		else if (newStatus == LoginUtil.PasswordStatus.PWD_EQUALS_USERNAME)
		{
			resId = R.string.login_pwd_different_from_username;
		}
		else if (newStatus == LoginUtil.PasswordStatus.PWD_ONLY_CHARS)
		{
			resId = R.string.login_pwd_need_digit_or_symbol;
		}
		else if (newStatus == LoginUtil.PasswordStatus.PWD_ONLY_DIGITS)
		{
			resId = R.string.login_pwd_need_char_or_symbol;
		}
		else if (newStatus == LoginUtil.PasswordStatus.PWD_ONLY_SYMBOLS)
		{
			resId = R.string.login_pwd_need_digit_or_char;
		}
		else if (newStatus == LoginUtil.PasswordStatus.PWD_OK)
		{
			resId = 0;
		}
		String errText = resId == 0 ? null : getResources().getString(resId);
		return errText;
	}

	public String getEmail()
	{
		return email.getText().toString();
	}

	public String getUsername()
	{
		return username.getText().toString();
	}

	public String getPassword()
	{
		return password.getText().toString();
	}

	private boolean isAllFieldsOk()
	{
		// Email counts only in sign-up mode; sign-in needs just a username and a non-empty
		// password.
		if (isSignUp())
			return isPasswordOk() && isUsernameOk() && isEmailOk();
		else
			return isPasswordOk() && isUsernameOk();
	}


	public boolean isEmailOk()
	{
		return isEmailNotEmpty() && LoginUtil.isEmailValid(getEmail());
	}

	public boolean isUsernameOk()
	{
		return isUsernameNotEmpty();
	}

	public boolean isPasswordOk()
	{
		// Reads the cached status rather than rechecking, so the result reflects the last
		// checkPassword call or the sign-in default.
		return isPasswordNotEmpty() && prevPasswordStatus == LoginUtil.PasswordStatus.PWD_OK;
	}

	public boolean isEmailEmpty()
	{
		return email.length() <= 0;
	}

	public boolean isEmailNotEmpty()
	{
		return !isEmailEmpty();
	}

	public boolean isPasswordEmpty()
	{
		return password.length() <= 0;
	}

	public boolean isPasswordNotEmpty()
	{
		return !isPasswordEmpty();
	}

	public boolean isUsernameEmpty()
	{
		return username.length() <= 0;
	}

	public boolean isUsernameNotEmpty()
	{
		return !isUsernameEmpty();
	}

	public void clearPassword()
	{
		password.setText("");
	}

	public void setUsername(String username)
	{
		this.username.setText(username);
	}

	public void setPassword(String pwd)
	{
		this.password.setText(pwd);
	}

	public boolean isContactsSyncEnabled()
	{	
		return enableContactsSyncBox.isChecked();
	}

}
