/*
 * Opens the on-screen keyboard when a view gains focus: setupListener puts a listener on the view,
 * and the listener asks the input method manager to show input for that view.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the on-screen keyboard when the view gets the focus; the counterpart of
 * VirtualKeyboardAutocloseListener.
 */
public class VirtualKeyboardAutoOpenListener implements View.OnFocusChangeListener
{
    private final InputMethodManager inputMethodManager;

    /**
     * Replaces any focus listener the view already had, since a view holds only one.
     */
    public static void setupListener(Context context, View view)
    {
        view.setOnFocusChangeListener(new VirtualKeyboardAutoOpenListener(context));
    }

    private VirtualKeyboardAutoOpenListener(Context context)
    {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        // Losing focus does nothing, so the keyboard is not hidden here.
        if (hasFocus)
        {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
