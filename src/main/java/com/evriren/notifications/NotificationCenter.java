/*
 * Gives callers one entry point for notifications. The constructor reads the current activity
 * once, prepares the notification channel and keeps the activity's push implementation for
 * push_register to use, while the local_* methods pass straight through to LocalNotification's
 * static methods.
 */
package com.evriren.notifications;

import android.content.Context;

import com.evriren.AMTActivity;
import com.evriren.notifications.impl.LocalNotification;
import com.evriren.notifications.impl.NotificationShower;
import com.evriren.notifications.impl.PushNotification_impl_base;

public class NotificationCenter {
	
	PushNotification_impl_base mPushNotificationImpl;
	
	public NotificationCenter()
	{
		final AMTActivity activity = AMTActivity.get();
		// With no current activity the channel is not prepared and the push implementation stays
		// null, so push_register then returns false.
		if (activity == null)
			return;
	
		NotificationShower.initNotificationChannel(activity.getApplicationContext());
		mPushNotificationImpl = activity.getPushNotificationImpl();
	}

	public boolean push_register(final long listener)
	{
		if (mPushNotificationImpl == null)
			return false;
		return mPushNotificationImpl.register(listener);
	}
	
	public boolean local_schedule(final Context context, final String message, final int tag, final int delaySeconds, final boolean hasSound, final boolean hasVibration, final String img)
	{
		return LocalNotification.schedule(context, message, tag, delaySeconds, hasSound, hasVibration, img);
	}

	public void local_cancel(final int tag)
	{
		LocalNotification.cancel(tag);
	}

	public void local_cancelAll()
	{
		LocalNotification.cancelAll();
	}
}
