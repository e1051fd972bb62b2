/*
 * Hands the last sticky battery broadcast to a receiver right away. Registering returns that
 * intent, and the receiver is unregistered at once so later broadcasts skip it. Then onReceive is
 * called directly if an intent was returned.
 */
package com.obnetra.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BatteryStatusChecker {
public static void instantCheck(Context context, BroadcastReceiver receiver) {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    final Intent status = context.registerReceiver(receiver, filter);
    context.unregisterReceiver(receiver);
    if (status != null) {
        receiver.onReceive(context, status);
    }
   
}
}
