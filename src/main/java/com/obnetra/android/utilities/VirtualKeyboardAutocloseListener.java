/*
 * Hides the soft keyboard when Down or Enter is pressed in a chosen view. setupListener attaches a
 * new listener to that view, and the constructor stores the input method service in a static field
 * that hideVirtualKeyboard then uses.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class VirtualKeyboardAutocloseListener implements View.OnKeyListener
{
    /**
     * Shared by all instances and overwritten by each setup; hideVirtualKeyboard needs
     * setupListener to have run at least once, or this is null.
     */
    static InputMethodManager inputMethodManager;
    private View targetView;

    public static void setupListener(Context context, View view)
    {
        view.setOnKeyListener(new VirtualKeyboardAutocloseListener(context, view));
    }

    private VirtualKeyboardAutocloseListener(Context context, View view)
    {
        targetView = view;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if(targetView.equals(view))
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_ENTER:
                    hideVirtualKeyboard(view);
            }
        }
        // Returning false leaves the key unconsumed, so the view still handles Enter or Down after
        // the keyboard is hidden.
        return false;
    }

    public static void hideVirtualKeyboard(View view)
    {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
