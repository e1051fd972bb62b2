/*
 * Shows a modal dialog in the AutoFocus style whose only content is a spinning progress bar. The
 * shorter show overloads pass their arguments on to the six-argument one and fill the missing ones
 * with false, false and null. That overload builds the dialog, applies the title, cancelable flag
 * and cancel listener, shows it, and returns the dialog already on screen so the caller can
 * dismiss it later.
 */
package com.obnetra.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obnetra.android.R;

public class AutoFocusDialog extends Dialog {

    public static AutoFocusDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static AutoFocusDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static AutoFocusDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static AutoFocusDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        AutoFocusDialog dialog = new AutoFocusDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // ProgressBar's plain constructor gives the default circular spinner, sized by
        // WRAP_CONTENT below.
        ProgressBar autofocusProgress = new ProgressBar(context);
        dialog.addContentView(autofocusProgress,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }

    public AutoFocusDialog(Context context) {
        // Every instance uses the AutoFocus theme, including ones built outside the static show
        // methods.
        super(context, R.style.AutoFocus);
    }

}
