/*
 * Shown when an upload finishes: each resume cancels the upload-finished notification and shows a
 * dialog offering to view the profile in a browser or just close.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OpenProfile extends Activity
{
	private NotificationManager mNotificationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The notification id is the string resource id, so this cancels only a notification
		// posted with that same id.
		mNotificationManager.cancel(R.string.qtn_upload_finished_ticker);
		
		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this);
		dlgBldr.setMessage(R.string.qtn_upload_finished_dialog);
		dlgBldr.setNegativeButton(R.string.qtn_view_profile, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// With no profile URL extra, the button just closes the screen.
				String profileURL = getIntent().getStringExtra("com.obnetra.android.ProfileURL");
				if(profileURL != null)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(profileURL)));
				finish();
			}
		});
		dlgBldr.setPositiveButton(R.string.id_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		// Shown on every resume, not only on creation.
		dlgBldr.create().show();
	}
}
