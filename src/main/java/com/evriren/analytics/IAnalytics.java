/*
 * Contract each analytics backend fulfils for AnalyticsCenter. Type tells which backend a typed
 * call reaches, and the engine sends it as an int.
 */
package com.evriren.analytics;

public interface IAnalytics {

	public enum Type {
		Firebase,
		AppsFlyer,
		Adjust,
		Facebook,
		MRGS,

		/**
		 * Fallback for ints outside 0 to 4, and also the count of real types.
		 */
		Num;

		/**
		 * Example: 2 gives Adjust, while -1 or 9 give Num.
		 */
		public static Type fromInt(int aIType) {
			return switch(aIType) {
				case 0 -> Firebase;
				case 1 -> AppsFlyer;
				case 2 -> Adjust;
				case 3 -> Facebook;
				case 4 -> MRGS;
				default -> Num;
			};
		}
	}

	public Type getType();

	public void init();

	public void onResume();
	public void onPause();

	public void logEvent(String eventName, String params);
	public void logPurchase(String eventName, String productId, double usdPrice, String transactionId, String params);
	public void setCustomParam(String paramName, String paramValue);
}
