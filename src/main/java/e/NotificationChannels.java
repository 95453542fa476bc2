/*
 * Forwards the notification channel calls added in API 26: the app posts every notification on
 * one channel, "fhta_default", built once by register.
 */
package e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationChannels {
	public static final String CHANNEL_ID = "fhta_default";
	private static NotificationChannel channel;

	public static synchronized void register() {
		if (channel == null) {
			channel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
		}
	}
	public static synchronized NotificationChannel channel() {
		register();
		return channel;
	}
	public static Notification.Builder builder(Context context) { return new Notification.Builder(context, CHANNEL_ID); }
}
