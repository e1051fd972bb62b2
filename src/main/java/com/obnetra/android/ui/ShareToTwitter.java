/*
 * An activity for editing the message to post on Twitter. It returns the text to its caller as the
 * TEXT extra of a result Intent, with result code 77. The editor starts with QikUtil's stored
 * message. If QikUtil reports that no editing is needed, that message is returned at once;
 * otherwise the button returns whatever is typed.
 */
package com.obnetra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obnetra.android.R;
import com.obnetra.android.utilities.QikUtil;

public class ShareToTwitter extends Activity {

    private EditText mText;
    private Button mButton;

    public static final String TEXT = "text";
    /**
     * A custom code rather than RESULT_OK, so callers must compare against this value. Leaving
     * with back gives RESULT_CANCELED and no data.
     */
    public static final int RESULT_CODE = 77;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Blurs whatever is behind this window, so the screen beneath shows through.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        setContentView(R.layout.share_to_twitter);

        mText = (EditText) findViewById(R.id.twitter_text);
        mText.setText(QikUtil.getTwitterOptMessage());

        mButton = (Button) findViewById(R.id.twitter_text_button);
        mButton.setOnClickListener(listener);

        // return the preset message right away if nothing to edit
        if (!QikUtil.needToEditTwitterText()) {
            Intent intent = new Intent();
            intent.putExtra(TEXT, QikUtil.getTwitterOptMessage());
            setResult(RESULT_CODE, intent);
            finish();
        }
    }

    /**
     * Instance initializers run at construction, before onCreate, so this field is already set
     * when it is attached to the button.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The edited text is returned as is, even when it is empty.
            intent.putExtra(TEXT, mText.getText().toString());
            setResult(RESULT_CODE, intent);
            finish();
        }
    };
}
