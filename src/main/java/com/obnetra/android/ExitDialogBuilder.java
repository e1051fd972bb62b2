package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obnetra.android.utilities.QikUtil;

/**
 * Builds the appropriate dialog for leaving QikApplication. 
 *
 */
public class ExitDialogBuilder {  
    /**
     * Create the dialog used to exit.
     * @param context The context to which to bind the Dialog.
     * @param checkResult The check result from checking the startup requirements.  
     * @param dialogState DialogState so different parts of the return state may be known.
     * @param dismissListener The listener that will be notified when the returned
     *      Dialog is dismissed.  May be null.
     *      
     *      
     * @return Alert dialog for QikApplication.
     */
    public static Dialog createExitDialog(
            final Activity context, 
            final QikUtil.StartupCheckStatus checkResult, 
            final DialogState dialogState,
            final DialogInterface.OnDismissListener dismissListener) {
        // This overload kills the whole process on exit, rather than only finishing the activity.
        return createExitDialog(context, checkResult, dialogState, dismissListener, true);        
    }
    
    
  /**
   * Create the dialog used to exit.
   * @param context The context to which to bind the Dialog.
   * @param checkResult The check result from checking the startup requirements.  
   * @param dialogState DialogState so different parts of the return state may be known.
   * @param dismissListener The listener that will be notified when the returned
   *      Dialog is dismissed.  May be null.  
   * @param killAppOnExit Iff True, kills the application when the user exits;
   *      otherwise only the activity is finished.
   * @return Alert dialog for QikApplication.
   */
    public static Dialog createExitDialog(
            final Activity context, 
            final QikUtil.StartupCheckStatus checkResult, 
            final DialogState dialogState,
            final DialogInterface.OnDismissListener dismissListener,
            final boolean killAppOnExit) {
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// Only STARTUP_WIFI_REQUIRED adds a second button, which leads to the Wi-Fi settings.
    	// Every other status gets only the exit button.
    	switch (checkResult) {
    		case STARTUP_WIFI_REQUIRED:            
    			builder.setMessage(R.string.wifichk_message);
                builder.setNegativeButton(R.string.wifichk_settings_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// The flag is set before leaving for settings, so the caller can tell that
                    	// the user chose settings rather than dismissing the dialog.
                    	dialogState.negativeButtonPressed = true;
                        Intent customIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        context.startActivity(customIntent);                    
                    }
                });
                break;
                
   		default: 
    			// no-op
    			break;
    	}
      
    	// The exit button is added for every checkResult.
    	builder.setPositiveButton(R.string.wifichk_exit_button, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// The flag is recorded first because, when killAppOnExit is true, the process ends
    			// at once and nothing after it runs.
    			dialogState.positiveButtonPressed = true;
     			if (!killAppOnExit) {
     				context.finish();
     			} else {
     				// This ends the process outright. No further activity lifecycle callbacks or
     				// dismiss listener will run.
     				android.os.Process.killProcess(android.os.Process.myPid());
     			}
      		}
    	});

    	builder.setTitle(R.string.wifichk_dialog_title);
    	builder.setIcon(R.drawable.icon);
      
    	Dialog dialog = builder.create();

    	// A null listener is allowed. In that case the dialog is returned with no dismiss
    	// listener.
    	if (dismissListener != null) {
    		dialog.setOnDismissListener(dismissListener);
    	}
    	return dialog;
    }
	
    
  /**
   * When creating the exit dialog, this less-than-clean method is used to return 
   * the buttons that were pressed so the caller knows which buttons were pressed.
   *  
   * 
   */
  public static class DialogState {
	  /** Did the user press the positive button? */
	  public boolean positiveButtonPressed = false;
	  
	  /** Did the user press the negative button. */
	  public boolean negativeButtonPressed = false;
	  
	  /**
	   * Convenience getter so client code doesn't have to parse
	   * values in order to determine whether any button was pushed.
	   * @return Whether any button was pushed
	   */
	  public boolean wasAnyButtonPressed() {
		 // False means the dialog closed without either button, for example through the back key.
		 return positiveButtonPressed || negativeButtonPressed;  
	  }
  }    
}
