/*
 * Builds and posts notifications titled with the app's label, on a single channel that
 * initNotificationChannel must create first on API 26 and later, where a notification for a
 * channel that was never created is not shown. Posting again with a tag already on screen replaces
 * that notification.
 */
package com.evriren.notifications.impl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts local notifications on the app's one channel; the tag is the notification id.
 */
public class NotificationShower {
	static final String CHANNEL_ID = "local_notifications";

	public static void initNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT < 26)
			return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName(context), NotificationManager.IMPORTANCE_DEFAULT);
		manager.createNotificationChannel(channel);
	}

	/**
	 * img names a drawable of the app; without one the app icon is shown.
	 */
	public static void show(Context context, PendingIntent onClick, PendingIntent onDismiss, int defaults, int tag, String message, String img) {
		int icon = 0;
		if (img != null && !img.isEmpty())
			icon = context.getResources().getIdentifier(img, "drawable", context.getPackageName());
		if (icon == 0)
			icon = context.getApplicationInfo().icon;

		// defaults is the caller's Notification.DEFAULT_* bit mask, e.g. sound and vibration;
		// auto-cancel removes the notification once the user taps it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(appName(context))
				.setContentText(message)
				.setContentIntent(onClick)
				.setDeleteIntent(onDismiss)
				.setDefaults(defaults)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(tag, builder.build());
	}

	private static String appName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
