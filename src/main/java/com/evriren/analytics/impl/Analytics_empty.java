package com.evriren.analytics.impl;

import com.evriren.analytics.IAnalytics;

/**
 * Base of the analytics services: every call does nothing until a service overrides it.
 */
public abstract class Analytics_empty implements IAnalytics {
	@Override public void init() { }

	@Override public void onResume() { }

	@Override public void onPause() { }

	@Override public void setCustomParam(String paramName, String paramValue) { }
}
