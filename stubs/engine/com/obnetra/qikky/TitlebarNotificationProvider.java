// Stand-in for the video-call engine's in-call notification (com.obnetra.qikky is outside code).
package com.obnetra.qikky;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * While the call screen is in the background, an ongoing notification leads back to it.
 */
public class TitlebarNotificationProvider {

	/** The id of the ongoing notification. */
	public static final int NOTIFICATION_ID = 4;
	static final String CHANNEL = "calls";

	private final Activity activity;
	private final NotificationManager manager;

	public TitlebarNotificationProvider(Activity activity) {
		this.activity = activity;
		this.manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void startNotifications() {
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Video calls", NotificationManager.IMPORTANCE_HIGH));
		Intent back = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(activity, CHANNEL)
				.setSmallIcon(activity.getApplicationInfo().icon)
				.setContentTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
				.setContentText("Video call in progress")
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(activity, 0, back, PendingIntent.FLAG_IMMUTABLE))
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	public void stopNotifications() {
		manager.cancel(NOTIFICATION_ID);
	}

	public void clean() {
		stopNotifications();
	}
}
