package com.obnetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.utilities.QikUtil;

/**
 * Defines the UI for the Dialpad that allows users to call a qik id.
 */
public class DialpadView {
  
  /** the Context to which this view is attached */
  private Context context;
  
  /** the handler to notify once there is a number to call */
  private Handler handler;
  
  /** the root element of the view */
  private View root;
  
  /** the call button */
  private View callButton;
  
  /** the edit text */
  private EditText editText;
  
  /**
   * Creates the Dialpad view
   * @param context the Context which this view is created by or within
   * @param handler the Handler to notify once a number is available to call
   */
  public DialpadView(final Context context, Handler handler) { 
    this.handler = handler;
    this.context = context;
    this.root = LayoutInflater.from(context).inflate(R.layout.dialpad_tab, null);

    // This call is made for its side effect: the first lookup attaches the click listener to the
    // call button.
    getCallButton();

    // The IME "Go" action and a hardware Enter key both route to call(), just as the button does.
    getCallText().setImeActionLabel(context.getString(R.string.call),
        EditorInfo.IME_ACTION_GO);
    getCallText().setImeOptions(EditorInfo.IME_ACTION_GO);
    
    getCallText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_GO) {
              call();
              return true;
            }
            return false;
          }      
    });
    
    getCallText().setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              call();
            }
            return true;
          }
          return false;
      }
    });
  }

  /**
   * 
   * Checks to make sure that the network is good enough for video before sending
   * the request to the callHandler.
   */
  private void call() {
    // The field text is passed on as typed. Empty input is not rejected here.
    String qikId = getCallText().getText().toString();
    if(QikUtil.isNetworkGoodForVideoChat()){
      Bundle data = new Bundle();
      // The same id goes under both "contact" and "qikId", so the handler can read either key.
      data.putString("contact",qikId);
      data.putString("qikId",qikId);

      // The handler receives MSG_MAKE_CALL, with the id in the data bundle.
      Message msg = handler.obtainMessage(M2MContacts.MSG_MAKE_CALL);
      msg.setData(data);
      handler.sendMessage(msg);
    }else{
      showLowNetworkDialog(qikId);
    }
    
  }
  
  /**
   *  
   * @return The EditText field for the Dialpad
   */
  public EditText getCallText() {
    // The view is looked up once and cached. Later calls return the same EditText.
    if (editText == null) {
      editText = (EditText) getView().findViewById(R.id.dialpad_callText);   
    }
   
    return editText;
  }
  
  
  /**
   * Put up a dialog about the kind of network being low and should they 
   * continue.  
   */
  private void showLowNetworkDialog(final String qikId) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
    // Only the message depends on whether 3G is allowed. Both variants offer the same Yes and No
    // buttons.
    if(QikUtil.isAllowed3G()){
      builder.setMessage(R.string.low_network);
    }else{
      //is only allowed over wifi - so tell the user that they
      //have to connect before proceeding
      builder.setMessage(R.string.qik_wifi_only_warning);
    }
      builder.setPositiveButton(R.string.r_qik_common_yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Yes hands the id to Compose.composeMessage instead of sending it to the call handler.
          // No only dismisses the dialog.
          Compose.composeMessage(context, 0, null, qikId);
        }
      });
      builder.setNegativeButton(R.string.r_qik_common_no,null);
      AlertDialog dialog = builder.create();
      dialog.show();
 
  }

  /**
   * 
   * @return the Call button for the DialPad
   */
  private View getCallButton(){
        // The listener is attached only on the first lookup, so repeated calls never stack
        // listeners.
        if (callButton == null) {
           callButton = getView().findViewById(R.id.dialpad_callButton);
           callButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                 call();
              }});
        }
        
        return callButton;
  }

  /**
   * @return the root element of the Dialpad view
   */
  public View getView() {
    return root;
  }
}
