/*
 * Asks for a phone number with a country prefix, then either submits it for verification or
 * postpones. Both buttons store phone_approved as 3 along with the current run count, set
 * RESULT_CANCELED and finish. Only OK also passes prefix plus number to
 * QikUtil.addUnverifiedPhoneNumber and shows a toast. A text watcher enables OK only while the
 * typed number passes its checks.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.ui.controls.PhoneInputManager;
import com.obnetra.android.utilities.QikUtil;

public class VerificationDialog extends Activity{

	private Spinner countrySpinner;
	private EditText phoneNumber;
	private TextView phonePrefix;

	private Button okButton;
	private Button laterButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_dialog);

		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		phoneNumber = (EditText) findViewById(R.id.phone_number);
		phonePrefix = (TextView) findViewById(R.id.phone_prefix);

        // The instance is not kept; it is only constructed with the spinner, prefix and number
        // views.
        new PhoneInputManager(this, countrySpinner, phonePrefix, phoneNumber);

        // A single editor is shared by both click handlers, and each handler commits its own
        // writes.
        final SharedPreferences.Editor editor = this.getSharedPreferences(getString(R.string.file_preferences), Context.MODE_PRIVATE).edit();

        okButton= (Button) findViewById(R.id.ok);
        okButton.setText(R.string.verification_dialog_ok);
        okButton.setOnClickListener (new View.OnClickListener() {
			public void onClick(final View v) {
		        // The prefix text is placed directly before the typed digits with no separator.
		        // For example, a prefix of +1 and ten typed digits give one string of a plus
		        // followed by eleven digits.
		        QikUtil.addUnverifiedPhoneNumber(phonePrefix.getText().toString()+phoneNumber.getText().toString());
		        Toast.makeText(VerificationDialog.this, R.string.verification_sent, Toast.LENGTH_SHORT).show();
		        editor.putInt("phone_approved", 3);
		        editor.putInt("verification_run_count", QikUtil.getRunCount());
		        editor.commit();
				setResult(Activity.RESULT_CANCELED);
				finish();				
			}
		});

        laterButton=  (Button) findViewById(R.id.later);
        laterButton.setText(R.string.verification_dialog_cancel);
        laterButton.setOnClickListener (new View.OnClickListener() {
			public void onClick(final View v) {
		        editor.putInt("phone_approved", 3);
		        editor.putInt("verification_run_count", QikUtil.getRunCount());
		        editor.commit();
				setResult(Activity.RESULT_CANCELED);
				finish();				
			}
		});
        
        this.phoneNumber.addTextChangedListener(new TextWatcher(){
        	@Override
			public void  afterTextChanged(Editable s){
		        // The typed part alone, prefix excluded, must be 8 to 16 characters and must also
		        // pass QikUtil.isValidPhoneNumber. For example, seven digits keep OK disabled
		        // whatever the validator says.
		        if(phoneNumber.getText().length() >= 8 && phoneNumber.getText().length() <= 16 && QikUtil.isValidPhoneNumber(phoneNumber.getText().toString())){
		        	okButton.setEnabled(true);
		        }else{
		        	okButton.setEnabled(false);
		        }
        	}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // The watcher fires only on edits, so without this an empty field on resume would leave OK
        // in its layout default state.
        if(TextUtils.isEmpty(phoneNumber.getText().toString())){
        	okButton.setEnabled(false);
        }
	}

}
