/*
 * Requests a Firebase Cloud Messaging token and reports the outcome asynchronously to
 * AMTRoot.onRegisterPushNotification on the game thread, together with the caller's listener
 * value. The boolean returned only says whether the request was started.
 */
package com.evriren.notifications.impl;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushNotification_impl implements PushNotification_impl_base {
	
	private static final String TAG = "PushNotification";
	
	@Override
	public boolean register(long listener) {
		try
		{
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> 
			{
				final boolean success = task.isSuccessful();
				// On failure the token slot carries the exception message instead, or "unknown
				// error" when there is none, so the receiver must check success before treating it
				// as a token.
				final String token = success ? task.getResult() : task.getException() != null ? task.getException().getMessage() : "unknown error";
				if (!success && task.getException() != null)
					AMTActivity.log(TAG, "Register for push failed: " + task.getException().getLocalizedMessage());
				
				final AMTActivity currentActivity = AMTActivity.get();
				if (currentActivity != null)
					currentActivity.runInGameThread(() -> AMTRoot.onRegisterPushNotification(success, token, listener));
			});
			return true;
		}
		catch(Exception e)
		{
			AMTActivity.log(TAG, "Fail to register for push: " + e.getLocalizedMessage());
			final AMTActivity currentActivity = AMTActivity.get();
			if (currentActivity != null)
				currentActivity.runInGameThread(() -> AMTRoot.onRegisterPushNotification(false, "", listener));
		}
		return false;
	}
}
