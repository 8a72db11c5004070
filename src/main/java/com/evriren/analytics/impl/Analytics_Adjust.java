/*
 * Sends events and purchases to Adjust. The SDK is set up by the static globalInit from an
 * Application, token and sandbox flag, not by the instance init. globalInit also registers
 * lifecycle callbacks that pass every activity resume and pause to Adjust. Event params arrive as
 * "key|value|key|value" and become callback parameters.
 */
package com.evriren.analytics.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.evriren.AMTActivity;
import com.evriren.analytics.IAnalytics;

public class Analytics_Adjust extends Analytics_empty {
	private final String TAG = "Analytics_Adjust";

	@Override
	public IAnalytics.Type getType() {
		return IAnalytics.Type.Adjust;
	}

    /**
     * Empty because globalInit performs all SDK setup.
     */
    @Override public void init(){}

	public static void globalInit(Application app, String token, boolean isSandbox) {
		String environment = isSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(app, token, environment);
		config.setLogLevel(LogLevel.INFO);
		Adjust.onCreate(config);
		app.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}

	@Override
	public void logEvent(String eventName, String params) {
		try {
			AdjustEvent event = new AdjustEvent(eventName);
			// The -1 limit keeps trailing empty strings, so "a|" still pairs a with "". count =
			// length/2 drops an unpaired last key: "a|1|b" sends only a=1. A null params throws
			// and the event is not tracked.
			String[] parts = params.split("\\|", -1);

			int index = 0;
			int count = parts.length / 2;
			while (index < count) {
				event.addCallbackParameter(parts[index * 2], parts[index * 2 + 1]);
				++index;
			}

			Adjust.trackEvent(event);
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "Fail to track event, exception: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void logPurchase(String eventName, String productId, double usdPrice, String transactionId, String params) {
		try {
			AdjustEvent event = new AdjustEvent(eventName);
			// The price is recorded as USD revenue, and transactionId is set as the order id.
			event.setRevenue(usdPrice, "USD");
			event.setOrderId(transactionId);
			String[] parts = params.split("\\|", -1);

			int index = 0;
			int count = parts.length / 2;
			while (index < count) {
				event.addCallbackParameter(parts[index * 2], parts[index * 2 + 1]);
				++index;
			}

			Adjust.trackEvent(event);

			AMTActivity.log(TAG, "Adjust log purchase event: " + eventName + ", for product id: " + productId + " and price " + usdPrice);
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "Fail to track purchase, exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Registered on the Application, so resume and pause of any activity reach Adjust; the other
	 * callbacks do nothing.
	 */
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}

		// not needed
		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
		@Override public void onActivityDestroyed(Activity activity) { }
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
		@Override public void onActivityStarted(Activity activity) { }
		@Override public void onActivityStopped(Activity activity) { }
	}
}
