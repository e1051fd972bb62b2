/*
 * Connects an autocomplete title field and a preset button inside an Activity, looking both up by
 * id, so it can only be built once the activity's layout is in place. The preset button shows only
 * while the title has focus. Clicking it asks the activity for dialog 5, and the dialog from
 * createTitlePresetsDialog writes the chosen preset into the field. If a hardware keyboard is open
 * at construction, a touch on the field only requests focus.
 */
package com.obnetra.android.ui.fileinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.obnetra.android.R;
import com.obnetra.android.metrics.Events;
import com.obnetra.android.utilities.VirtualKeyboardAutocloseListener;

/**
 * UI component that handles the title window.
 */
public class StreamDetailsTitle implements View.OnTouchListener {
  public static final int TITLE_PRESETS_DIALOG = 5;
  private static final int MAX_TITLE_LENGTH = 128;
  
  private AutoCompleteTextView title;
  private ImageButton spinnerButton;
  private final Activity activity;

  /**
   * The spinner button is looked up before the title because the focus listener uses both. The
   * title must exist before the touch listener is attached to it.
   */
  public StreamDetailsTitle(final Activity context,
                            final int titleId,
                            final int spinnerButtonId, final String[] adapterContent) {
    this.activity = context;
    initSpinnerButton(spinnerButtonId);
    initTitle(titleId, adapterContent);

    initTouchListener(context);
    initFocusChangeListener();
  }

  private void initTouchListener(final Activity context) {
    final Configuration configuration = context.getResources().getConfiguration();
    // This is checked only once. Later keyboard changes need outside calls to enableTouchListener
    // or disableTouchListener.
    if(isHardwareKeyboardOpen(configuration)) {
      enableTouchListener();
    }
  }

  private void initTitle(final int titleId, final String[] adapterContent) {
    this.title = (AutoCompleteTextView) activity.findViewById(titleId);
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        activity.getApplicationContext(),
        android.R.layout.simple_dropdown_item_1line, adapterContent);
    title.setAdapter(adapter);

    // A threshold of 1 shows suggestions from the first typed character.
    title.setThreshold(1);
    VirtualKeyboardAutocloseListener.setupListener(activity.getApplicationContext(), title);
    
    title.setHint(R.string.fileinfo_title_hint);

    //set filters
    final InputFilter[] FilterArray = new InputFilter[1];
    // Caps the typed title at 128 characters.
    FilterArray[0] = new InputFilter.LengthFilter(MAX_TITLE_LENGTH);
    title.setFilters(FilterArray);
  }

  private void initSpinnerButton(final int spinnerButtonId) {
    this.spinnerButton = (ImageButton) activity.findViewById(spinnerButtonId);
    spinnerButton.setOnClickListener(onClickListener);
  }

  private void initFocusChangeListener() {
    title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
          // Selects the whole title on focus, so typing replaces it rather than appending to it.
          title.selectAll();
          spinnerButton.setVisibility(View.VISIBLE);
        } else {
          spinnerButton.setVisibility(View.GONE);
        }
        // the word on the button, beside it in the button's frame, shows with it
        ((View) spinnerButton.getParent()).setVisibility(spinnerButton.getVisibility());
      }
    });
  }

  private static boolean isHardwareKeyboardOpen(final Configuration configuration) {
    // Only HARDKEYBOARDHIDDEN_NO counts as open. YES and UNDEFINED both give false.
    return configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
  }

  private final View.OnClickListener onClickListener = new View.OnClickListener() {
    public void onClick(final View v) {
      // The metrics event is recorded before the dialog is requested.
      Events.register("fileinfo.open_title_presets");
      activity.showDialog(TITLE_PRESETS_DIALOG);
    }
  };

  private final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
    public void onClick(final DialogInterface dialog, final int which) {
      final String[] presets = activity.getResources()
          .getStringArray(R.array.video_title_presets);
      // The index is a position in the same string array the dialog listed, so reading the array
      // again gives the picked item.
      title.setText(presets[which]);
    }
  };

  public Dialog createTitlePresetsDialog() {
    final String[] presets = activity.getResources().getStringArray(R.array.video_title_presets);

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.title_presets_dialog);
    builder.setItems(presets, dialogListener);

    return builder.create();
  }

  public boolean hasChanged(final String origTitle) {
    // Uses an exact, case-sensitive comparison of the current text. A null origTitle always counts
    // as changed.
    return getTitle().equals(origTitle) ? false : true;
  }

  public String getTitle() {
    return title.getText().toString();
  }

  public void setTitle(CharSequence text) {
    title.setText(text);
  }

  public boolean onTouch(View v, MotionEvent event) {
    // Returning true consumes the touch, so the field's own touch handling does not run and the
    // only effect is the focus request.
    title.requestFocusFromTouch();
    return true;
  }

  public final void enableTouchListener() {
    this.title.setOnTouchListener(this);
  }

  public void disableTouchListener() {
    this.title.setOnTouchListener(null);
  }

}
