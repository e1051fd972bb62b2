// Stand-in for the video-call engine's notification helper (com.obnetra.qikky is outside code).
package com.obnetra.qikky;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Removes the notifications the app and the engine put in the status bar.
 */
public class TitleBarNotificationHelper {

	/**
	 * @param id the id the notification was posted with
	 */
	public static void cancelNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}
}
