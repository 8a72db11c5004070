/*
 * Sends events and user properties to Firebase Analytics. init gets the instance and logs a start
 * event. logEvent turns "key|value" pairs into a Bundle. logPurchase folds its arguments into the
 * same format and reuses logEvent. setCustomParam handles two reserved names specially.
 */
package com.evriren.analytics.impl;

import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.analytics.IAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class Analytics_FireBase extends Analytics_empty {
	/**
	 * Null until init runs with an activity; while null, logEvent only logs an error.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	private final String TAG = "Analytics_FireBase";

	@Override
	public IAnalytics.Type getType() {
		return IAnalytics.Type.Firebase;
	}

	@Override
	public void init() {
		try {
			AMTActivity activity = AMTActivity.get();

			if (activity != null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

				// Goes through logEvent with no params, so it is sent with an empty Bundle.
				logEvent("game_start_java", "");

			} else {
				AMTActivity.log(TAG, "ERROR: AMTActivity is NULL in init().");
			}
		} catch (Exception e) {
			AMTActivity.log(TAG, "ERROR: " + e.toString());
		}
	}

	@Override
	public void logEvent(String eventName, String params) {
		try {
			if (mFirebaseAnalytics != null) {
				Bundle eventParams = new Bundle();

				// from params with format: key1|value1|key2|value2
				if (params != null && params.length() > 0) {
					ArrayList<Bundle> itemsList = null;

					// The -1 limit keeps empty values. An odd last key has no value and is skipped
					// by iterations = length/2.
					String[] parts = params.split("\\|", -1);

					// parts should be even number
					int iterations = parts.length / 2;

					for (int i = 0; i < iterations; i++) {
						int index = i * 2;
						String key = parts[index];
						String value = parts[index + 1];

						// Reserved key: every occurrence adds an item Bundle instead of a flat
						// parameter. Example
						// "item_id_for_items_array|sword|item_id_for_items_array|shield|level|3"
						// gives items [sword, shield] and level=3.
						if (key.equals("item_id_for_items_array")) {
							if (itemsList == null) {
								itemsList = new ArrayList<>();
							}

							// adding new item to array
							Bundle item = new Bundle();
							item.putString("item_id", value);
							itemsList.add(item);
						} else {
							// A repeated key keeps only its last value.
							eventParams.putString(key, value);
						}
					}

					if (itemsList != null) {
						eventParams.putParcelableArray("items", itemsList.toArray(new Bundle[]{}));
					}
				}

				mFirebaseAnalytics.logEvent(eventName, eventParams);

				// Only the group and step params are echoed, with empty strings when absent.
				AMTActivity.log(TAG, "--- Analytics log event: " + eventName
						+ ", group:" + eventParams.getString("group", "")
						+ ", step: " + eventParams.getString("step", ""));
			} else {
				AMTActivity.log(TAG, "ERROR: mFirebaseAnalytics is null in logFirebaseEvent().");
			}
		} catch (Exception e) {
			AMTActivity.log(TAG, "ERROR: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void logPurchase(String eventName, String productId, double usdPrice, String transactionId, String params) {
		// The price is appended with Double's string form, for example 4.99 becomes "4.99". A null
		// productId or transactionId becomes the text "null".
		var paramsFull = "product_id|" + productId + "|usd_amount|" + usdPrice + "|transaction_id|" + transactionId;
		if (params != null && !params.isEmpty()) {
			paramsFull += "|" + params;
		}
		logEvent(eventName, paramsFull);

		AMTActivity.log(TAG, "Firebase log purchase event: " + eventName + ", for product id: " + productId + " and price " + usdPrice);
	}

	@Override
	public void setCustomParam(String paramName, String paramValue) {
		try {
			if (mFirebaseAnalytics != null) {
				// Parsed as milliseconds and not stored as a user property. A non-numeric value
				// throws, is caught and is logged.
				if (paramName.equals("amt_session_timeout_ms")) {
					mFirebaseAnalytics.setSessionTimeoutDuration(Integer.parseInt(paramValue));
				} else {
					// The account id also becomes the Firebase user id, then falls through to be
					// stored as a user property too.
					if (paramName.equals("amt_account_id")) {
						mFirebaseAnalytics.setUserId(paramValue);
					}

					mFirebaseAnalytics.setUserProperty(paramName, paramValue);
				}
			}
		} catch (Exception e) {
			AMTActivity.log(TAG, "ERROR: " + e.toString());
		}
	}
}
