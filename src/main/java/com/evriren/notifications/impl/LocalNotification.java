/*
 * Turns each local notification into a one-time WorkManager job for NotificationWorker, carrying
 * the tag, message, sound and vibration flags and icon name as input data, delayed by the
 * requested seconds. Each job is enqueued as unique work named from its tag and also carries the
 * shared work tag, so one notification is cancelled by name and all of them by that tag. As a
 * BroadcastReceiver it only logs the intent it gets.
 */
package com.evriren.notifications.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evriren.AMTActivity;

import java.util.concurrent.TimeUnit;

/**
 * Schedules local notifications as NotificationWorker work, one unique work per tag. It is also
 * the receiver of the notification's dismiss intent.
 */
public class LocalNotification extends BroadcastReceiver {
	private static final String TAG = "LocalNotification";
	private static final String WORK_TAG = "local_notification";

	/**
	 * E.g. tag 7 names the work local_notification_7, the name both schedule and cancel use.
	 */
	static String workName(int tag) {
		return WORK_TAG + "_" + tag;
	}

	/**
	 * A later schedule for the same tag replaces the pending one.
	 */
	public static boolean schedule(Context context, String message, int tag, int delaySeconds, boolean hasSound, boolean hasVibration, String img) {
		try {
			Data input = new Data.Builder()
					.putInt("tag", tag)
					.putString("message", message)
					.putBoolean("withSound", hasSound)
					.putBoolean("withVibrate", hasVibration)
					.putString("icon", img)
					.build();
			// A negative delay is clamped to 0, so the work becomes due at once.
			OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
					.setInitialDelay(Math.max(delaySeconds, 0), TimeUnit.SECONDS)
					.setInputData(input)
					.addTag(WORK_TAG)
					.build();
			WorkManager.getInstance(context).enqueueUniqueWork(workName(tag), ExistingWorkPolicy.REPLACE, request);
			return true;
		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to schedule notification: " + e.getLocalizedMessage());
			return false;
		}
	}

	public static void cancel(int tag) {
		Context context = applicationContext();
		if (context != null)
			WorkManager.getInstance(context).cancelUniqueWork(workName(tag));
	}

	public static void cancelAll() {
		Context context = applicationContext();
		if (context != null)
			WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG);
	}

	/**
	 * With no activity there is no context to reach WorkManager with, so cancel and cancelAll then
	 * do nothing.
	 */
	private static Context applicationContext() {
		AMTActivity activity = AMTActivity.get();
		return activity != null ? activity.getApplicationContext() : null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A dismissed notification needs nothing more: its work is done.
		AMTActivity.log(TAG, "Notification dismissed: " + intent.getAction());
	}
}
