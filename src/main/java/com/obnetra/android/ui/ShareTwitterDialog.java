/*
 * A dialog form of the Twitter share screen, reusing the same share_to_twitter layout with no
 * title bar. onCreateDialog builds it and wires the button. The button takes the typed message, or
 * the stored message from QikUtil if the field is empty, and passes it with the stream metadata to
 * Sharing.shareToTwitter. It then shows a progress toast and closes the dialog. The dialog is
 * returned without being shown.
 */
package com.obnetra.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.dao.Sharing;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.utilities.QikUtil;

public class ShareTwitterDialog extends Dialog {

    public ShareTwitterDialog(Context context) {
        super(context);

        // requestWindowFeature must come before setContentView, or Android throws an error.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_to_twitter);

    }

    final StreamMetadataImpl mMeta = null;

    /**
     * The caller must show the returned dialog. The metadata argument is captured by the button's
     * click handler.
     */
    public static Dialog onCreateDialog(Context context, final StreamMetadataImpl mMeta) {

        final ShareTwitterDialog twitterDialog = new ShareTwitterDialog(context);

        Button button = (Button) twitterDialog.findViewById(R.id.twitter_text_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // parse message for sharing
                EditText text = (EditText) twitterDialog.findViewById(R.id.twitter_text);
                String message = text.getText().toString();
                // Catches both null and empty text. A blank field therefore shares the stored
                // message rather than nothing.
                if (TextUtils.isEmpty(message)) {
                    message = QikUtil.getTwitterOptMessage();
                }

                // share to twitter
                Sharing.shareToTwitter(mMeta, message);

                // show toast to inform
                Toast toast = Toast.makeText(QikApp.context(), "", Toast.LENGTH_SHORT);

                // The progress string gets the localized "twitter" name as its format argument.
                // The toast uses the application context, so it is not tied to the dialog that
                // closes right after.
                toast.setText(String.format(QikApp.context().getResources().getString(R.string.qtn_qik_share_progress),
                        QikApp.context().getResources().getString(R.string.twitter)));
                toast.show();

                // close dialog
                twitterDialog.dismiss();
            }
        });

        return twitterDialog;
    }
}
