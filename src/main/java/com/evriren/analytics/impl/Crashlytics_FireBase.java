/*
 * Sends crash-report keys and log messages to Firebase Crashlytics. init must run first: until
 * then mCrashlytics is null and every call is dropped.
 */
package com.evriren.analytics.impl;

import com.evriren.AMTActivity;
import com.evriren.analytics.ICrashlytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics_FireBase implements ICrashlytics {
	private final String TAG = "Crashlytics_FireBase";
	private FirebaseCrashlytics mCrashlytics;

	@Override
	public void init() {
		mCrashlytics = FirebaseCrashlytics.getInstance();
	}

	/**
	 * Same format as the Firebase event params: key1|value1|key2|value2; an unpaired last key is
	 * dropped.
	 */
	@Override
	public void setParams(String params) {
		if (mCrashlytics == null || params == null || params.isEmpty())
			return;
		// The -1 limit keeps empty trailing parts, so "a|" sets key a to an empty value instead of
		// losing it.
		String[] parts = params.split("\\|", -1);
		for (int i = 0; i + 1 < parts.length; i += 2)
			mCrashlytics.setCustomKey(parts[i], parts[i + 1]);
		AMTActivity.log(TAG, "Crashlytics params: " + params);
	}

	@Override
	public void logMessage(String message) {
		if (mCrashlytics != null)
			mCrashlytics.log(message);
	}
}
