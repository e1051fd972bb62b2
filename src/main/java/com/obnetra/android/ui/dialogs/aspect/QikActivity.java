package com.obnetra.android.ui.dialogs.aspect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.obnetra.android.R;
import com.obnetra.android.ui.dialogs.Dialogs;

/**
 * Base of the app's screens that show the shared {@link Dialogs}: showDialog(Dialogs.X.id) builds
 * them here.
 */
public abstract class QikActivity extends Activity {

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == Dialogs.HTTPS_ERROR.id) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.errordialog_title)
					.setMessage(R.string.https_error)
					.setPositiveButton(R.string.id_ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
