/*
 * Builds a confirmation AlertDialog with Yes and No buttons wired to the given listeners.
 */
package com.obnetra.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnetra.android.R;

public class YesNoDialog {
    public static AlertDialog create(Activity activity, String title, String message, DialogInterface.OnClickListener yesClickListener,
            DialogInterface.OnClickListener noClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        // A null title or message is simply left off the dialog instead of being set.
        if (title != null) {
            builder.setTitle(title);
        }
        
        if (message != null) {
            builder.setMessage(message);
        }
        
        builder.setPositiveButton(R.string.r_qik_common_yes, yesClickListener);
        builder.setNegativeButton(R.string.r_qik_common_no, noClickListener);

        // The dialog is created but not shown; the caller must call show().
        return builder.create();
    }
}
