/*
 * Reports to Facebook app events. init activates the app and creates a logger from the current
 * activity. logEvent sends only the name and ignores params; logPurchase sends the price in USD
 * with the product id. Both do nothing while mLogger is null.
 */
package com.evriren.analytics.impl;

import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.analytics.IAnalytics;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class Analytics_Facebook extends Analytics_empty {
	static final String TAG = "Analytics_Facebook";
	/**
	 * Null until init succeeds.
	 */
	AppEventsLogger mLogger;

	@Override
	public IAnalytics.Type getType() {
		return IAnalytics.Type.Facebook;
	}

	@Override
	public void init() {
		try {
			// If no activity exists, the next line throws and is caught, leaving mLogger null.
			AMTActivity activity = AMTActivity.get();

			// load SDK
			AppEventsLogger.activateApp(activity.getApplication());

			// create logger
			mLogger = AppEventsLogger.newLogger(activity);
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "Fail to init Facebook analytics: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void logEvent(String eventName, String params) {
		if (mLogger != null) {
			mLogger.logEvent(eventName);
		}
	}

	@Override
	public void logPurchase(String eventName, String productId, double price, String transactionId, String params) {
		try {
			if (mLogger != null) {
				Bundle parameters = new Bundle();
				// A null product id is sent as an empty string.
				parameters.putString("fb_content_id", (productId != null ? productId : ""));

				// BigDecimal.valueOf uses the double's decimal string form, so 0.99 is sent as
				// 0.99.
				mLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"), parameters);

				AMTActivity.log(TAG, "Facebook log purchase event: " + eventName + ", for product id: " + productId + " and price " + price);
			}
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "Facebook failed to log purchase event: " + eventName + ", for product id: " + productId + " and price " + price + ", e: " + e.getLocalizedMessage());
		}
	}
}
