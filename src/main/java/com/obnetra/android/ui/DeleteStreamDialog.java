/*
 * Builds a Yes/No confirmation for deleting a stream through StreamMetadataDao. The upload state
 * picks the message when the dialog is built, and it is read again when Yes is pressed to decide
 * the DAO flag. The optional callback runs only after deleteStream returns. The dialog is created
 * but not shown, so the caller must show it.
 */
package com.obnetra.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnetra.android.R;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;

public class DeleteStreamDialog {

    public static AlertDialog create(final Activity activity, final StreamMetadataDao dao, final StreamMetadataImpl meta) {
        return create(activity, dao, meta, null);
    }

    public static AlertDialog create(final Activity activity, final StreamMetadataDao dao,
            final StreamMetadataImpl meta, final Runnable deleteCallback) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // The message is chosen once, so if the state changes while the dialog is open, the
        // wording stays the same.
        if (meta.getUploadState() == StreamMetadataImpl.UploadState.UPLOADING) {
            dialogBuilder.setMessage(R.string.deletedialog_message_uploading);
        }
        else {
            dialogBuilder.setMessage(R.string.deletedialog_message);
        }

        final android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons, so it branches on which button was pressed:
                // BUTTON1 is the positive button and BUTTON2 the negative one.
                if (which == DialogInterface.BUTTON1) // YES
                {
                    // True for UPLOADED or UPLOADING, and false for every other state. For
                    // example, an UPLOADING stream passes true.
                    boolean needToCheckForDeletion = ((meta.getUploadState() == StreamMetadataImpl.UploadState.UPLOADED) || (meta
                            .getUploadState() == StreamMetadataImpl.UploadState.UPLOADING));
                    dao.deleteStream(meta, needToCheckForDeletion);
                    // Null when the three-argument create was used.
                    if (deleteCallback != null) {
                        deleteCallback.run();
                    }
                }
                else if (which == DialogInterface.BUTTON2) // NO
                {
                    dialog.dismiss();
                }
            }
        };

        // Both buttons get the same listener, registered as positive and negative, which is how
        // the BUTTON1 and BUTTON2 checks above tell them apart.
        dialogBuilder.setPositiveButton(R.string.r_qik_common_yes, listener);
        dialogBuilder.setNegativeButton(R.string.r_qik_common_no, listener);

        AlertDialog alertDialog = dialogBuilder.create();
        return alertDialog;
    }
}
