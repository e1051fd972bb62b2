/*
 * Shows a login form for an account name and password, prefilled from the app's private
 * preferences file. On confirm it writes both values back to that file, records a metrics event
 * and closes. The load in onCreate and the save in onClick use the same file and the keys
 * gtalkAccount and gtalkPassword, so they must stay in step. If either field is empty on confirm,
 * an error dialog appears and nothing is saved.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnetra.android.metrics.Events;

public class GtalkLogin extends Activity implements View.OnClickListener {

    private View mCancel;
    private View mLogin;
    private TextView mUsername;
    private TextView mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                 
              
        setContentView(R.layout.gtalk_login);
        final SharedPreferences mGtalkLoginSaved =
            getSharedPreferences(getString(R.string.file_preferences), Context.MODE_PRIVATE);

        mUsername = (TextView)findViewById(R.id.gtalk_account);
        mPassword = (TextView)findViewById(R.id.gtalk_password);

        // Both buttons send clicks to this activity, and onClick tells them apart by comparing the
        // clicked view with mLogin and mCancel.
        mLogin = findViewById(R.id.twitter_login_ok_button);
        mLogin.setOnClickListener(this);

        mCancel = findViewById(R.id.twitter_login_cancel_button);
        mCancel.setOnClickListener(this);
        
        String account = mGtalkLoginSaved.getString("gtalkAccount", "");
        String password = mGtalkLoginSaved.getString("gtalkPassword", "");
        // A stored empty string is treated like a missing key, so the field keeps whatever text
        // the layout gave it.
        if(!"".equals(account))
        	mUsername.setText(account);
        if(!"".equals(password))
        	mPassword.setText(password);
    }
    
    public void onClick(View v) {
        if (v == mLogin) {
            // Each field needs at least one character, and a lone space counts because the text is
            // not trimmed.
            if (mUsername.getText() != null && mUsername.getText().length() > 0 &&
                mPassword.getText() != null && mPassword.getText().length() > 0) {
            	final SharedPreferences mGtalkLoginSaved =
                getSharedPreferences(getString(R.string.file_preferences), Context.MODE_PRIVATE);
            	SharedPreferences.Editor ed = mGtalkLoginSaved.edit();
            	ed.putString("gtalkAccount", mUsername.getText().toString());
            	ed.putString("gtalkPassword", mPassword.getText().toString());
            	ed.commit();

                Events.register("settings.sharing.gtalk.credentials");
                finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.gtalk_invalid_credentials);
                builder.setPositiveButton(R.string.id_ok, null);
                builder.create().show();
            }
        } else if (v == mCancel) {
            finish();
        }
    }

}
