/*
 * Reports to MRGS. logEvent sends registration and login through dedicated tracker calls and
 * everything else as custom events, with params only logged. logPurchase reports a Google purchase
 * built from three Base64 fields in params. setCustomParam acts only on the account id.
 */
package com.evriren.analytics.impl;

import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.analytics.IAnalytics;

import java.nio.charset.StandardCharsets;

import ru.mail.mrgservice.MRGSMetrics;
import ru.mail.mrgservice.MRGSMyTracker;
import ru.mail.mrgservice.MRGSPurchaseEvent;
import ru.mail.mrgservice.MRGSUsers;
import ru.mail.mrgservice.tracker.MRGSTracker;
import ru.mail.mrgservice.tracker.MRGSTrackerEvents;

public class Analytics_MRGS extends Analytics_empty {

	private final String TAG = "Analytics_MRGS";

	@Override
	public IAnalytics.Type getType() {
		return IAnalytics.Type.MRGS;
	}

	@Override
	public void logEvent(String eventName, String params) {
		try {
			// A null eventName makes the switch throw, which the catch logs.
			switch (eventName) {
				case "registration":
					MRGSMyTracker.getInstance().trackRegistrationEvent();
					break;

				case "login":
					MRGSMyTracker.getInstance().trackLoginEvent();
					break;

				default:
					MRGSTrackerEvents.CustomEvent eventToTrack = new MRGSTrackerEvents.CustomEvent(eventName);
					MRGSTracker.trackEvent(eventToTrack);
					break;
			}

			AMTActivity.log(TAG, "--- Analytics log event: " + eventName + ", params: " + params);
		} catch (Exception e) {
			AMTActivity.log(TAG, "ERROR: " + e.toString());
		}
	}

	@Override
	public void logPurchase(String eventName, String productId, double usdPrice, String transactionId, String params) {
		try {
			// params holds three Base64-encoded values separated by '|'
			var tmpParams = params.split("\\|", -1);
			// Exactly three fields are required: "a|b" or "a|b|c|d" are logged and nothing is
			// reported.
			if (tmpParams.length != 3) {
				AMTActivity.log(TAG, "MRGS log purchase failed, wrong params count: " + tmpParams.length);
				return;
			}
			// Invalid Base64 throws and is caught. The decoded values go to google() in the order
			// sign, oID, currencyCode, which is the reverse of their order in params.
			var currencyCode = new String(Base64.decode(tmpParams[0], Base64.DEFAULT), StandardCharsets.UTF_8);
			var oID = new String(Base64.decode(tmpParams[1], Base64.DEFAULT), StandardCharsets.UTF_8);
			var sign = new String(Base64.decode(tmpParams[2], Base64.DEFAULT), StandardCharsets.UTF_8);

			MRGSMetrics.addPurchase(MRGSPurchaseEvent.google(sign, oID, currencyCode));

			AMTActivity.log(TAG, "MRGS log purchase event: " + eventName + ", for product id: " + productId + " and price " + usdPrice);
		} catch (Exception e) {
			AMTActivity.log(TAG, "ERROR: " + e.toString());
		}
	}

	@Override
	public void setCustomParam(String paramName, String paramValue) {
		try {
			// Other parameter names are ignored.
			if (paramName.equals("amt_account_id")) {
				MRGSUsers.getInstance().setUserId(paramValue);
			}
		} catch (Exception e) {
			AMTActivity.log(TAG, "ERROR: " + e.toString());
		}
	}
}
