package com.obnetra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.QikUtil;

public class BootReceiver extends BroadcastReceiver
{
	private static final String TAG = "QikEngineService";
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.w(TAG, "NOTIFICATION: BootReceiver");
		// Nothing starts on boot unless a user is signed in. The network service also starts only
		// when streams wait for upload.
		if (QikUtil.isSignedIn(context))
		{
			context.startService(new Intent(context, QikEngineService.class));
			Stream[] pending = DB.getInstance().getStreamsToUpload();
			if (pending != null && pending.length > 0)
			{
				context.startService(new Intent(context, NetworkService.class));
			}
		}
	}
}
