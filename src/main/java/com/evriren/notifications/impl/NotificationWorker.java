/*
 * Runs as a WorkManager job that turns its input data into a local notification. If the activity
 * exists and reports itself started, only the tag is handed to it. Otherwise a notification is
 * built with a launch intent carrying the tag and a dismiss broadcast aimed at LocalNotification,
 * and NotificationShower displays it. Any exception is logged and the job still reports success.
 */
package com.evriren.notifications.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evriren.AMTActivity;

public class NotificationWorker extends Worker {

	public NotificationWorker(final Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public Result doWork() {
		try
		{
			final Context context = getApplicationContext();
			// Missing keys fall back to tag 0 and false flags, while message and icon may come
			// back null.
			final int tag = getInputData().getInt("tag", 0);
			final String message = getInputData().getString("message");
			final boolean hasSound = getInputData().getBoolean("withSound", false);
			final boolean hasVibration = getInputData().getBoolean("withVibrate", false);
			final String img = getInputData().getString("icon");
			final AMTActivity activity = AMTActivity.get();			
			// A running game gets the tag directly and no system notification is shown.
			if (activity != null && activity.isStarted())
				activity.onLocalNotificationReceived(tag);
			else
			{
				Intent mainActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				mainActivityIntent.setAction(Intent.ACTION_MAIN);
				mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// CLEAR_TOP with SINGLE_TOP brings an existing activity instance to the front
				// instead of stacking a new one, and the tag extra lets it tell which notification
				// was tapped.
				mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mainActivityIntent.putExtra("localNotificationTag", tag);
				
				// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
				// PendingIntent, and the newest extras replace earlier ones. API 31 and newer
				// targets require a mutability flag; FLAG_IMMUTABLE only exists from API 23, hence
				// the version check. The dismiss intent below takes the same flags.
				final int pendingIntentFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
				final PendingIntent pendingIntentOnClick = PendingIntent.getActivity(context, 0, mainActivityIntent, pendingIntentFlags);

				
				Intent notificationIntent = new Intent(context, LocalNotification.class);
				// The action is built from the package name, so it differs for each application
				// id.
				notificationIntent.setAction(context.getPackageName() + ".DISMISS_LOCAL_NOTIFICATION");

				// Lights are always on; sound and vibration are added on request
				int notificationTypes = NotificationCompat.DEFAULT_LIGHTS;
				if (hasSound)
					notificationTypes |= NotificationCompat.DEFAULT_SOUND;
				if (hasVibration)
					notificationTypes |= NotificationCompat.DEFAULT_VIBRATE;
				
				final PendingIntent pendingIntentOnNotificationDismiss = PendingIntent.getBroadcast(context, 0, notificationIntent, pendingIntentFlags);
				NotificationShower.show(context, pendingIntentOnClick, pendingIntentOnNotificationDismiss, notificationTypes, tag, message, img);
			}
		}
		catch(Exception e)
		{
			AMTActivity.log("NotificationWorker", "Exception while processing notification: " + e.getLocalizedMessage());
		}
	            
		// Success is returned even after a caught exception, so WorkManager does not retry a
		// notification that failed to show.
		return Result.success();
	}
}
