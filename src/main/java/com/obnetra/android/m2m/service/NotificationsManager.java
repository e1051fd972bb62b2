/*
 * Schedules and cancels the wakeup alarm that sends ACTION_PING to QikEngineService. Both methods
 * build a PendingIntent with the same component, action and request code 0, so stopPings cancels
 * what pendPing set, and each pendPing replaces the earlier alarm rather than adding another.
 */
package com.obnetra.android.m2m.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obnetra.android.utilities.QLog;

public class NotificationsManager {

    private static final String TAG = "QikEngineService";

    static final String         ACTION_PING = "com.obnetra.android.keepalive.PING";
    private Context mContext;
    public NotificationsManager(final Context context){
        this.mContext = context;
    }
    
    public void stopPings() {
        QLog.v(TAG, "stopPings");
        Intent intent = new Intent();
        intent.setClass(mContext, QikEngineService.class);
        intent.setAction(NotificationsManager.ACTION_PING);

        PendingIntent sender = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        alarm.cancel(sender);
    }
    
    public void pendPing(long timeout) {

        QLog.v(TAG, "PEND_PING");
        Intent intent = new Intent();
        intent.setClass(mContext, QikEngineService.class);
        intent.setAction(ACTION_PING);

        PendingIntent sender = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires at wall-clock now plus timeout ms and wakes the device; a timeout of
        // 180000 fires three minutes later.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, sender);

    }
}
