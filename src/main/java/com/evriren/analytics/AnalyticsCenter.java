/*
 * Routes analytics calls from the engine to the backends the activity supplies, and forwards
 * crash-report calls to one crashlytics backend. init pulls both from AMTActivity and initializes
 * each of them. Until it does, the backend list is empty and every call does nothing. Event,
 * purchase and custom-param calls carry an int type, which is converted with
 * IAnalytics.Type.fromInt and sent only to the first backend of that type. onResume and onPause go
 * to every backend.
 */
package com.evriren.analytics;

import com.evriren.AMTActivity;

public class AnalyticsCenter {

    /**
     * Starts as an empty array rather than null, so the loops and lookups work before init.
     */
    private IAnalytics[] mAnalyticsImpls = new IAnalytics[0];
    private ICrashlytics mCrashlyticsImpl = null;
    private final String TAG = "AnalyticsCenter";

    public void init() {
        try {
            AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                IAnalytics[] analyticsImpls = activity.getAnalyticsImpls();
                // A null list from the activity leaves the current array in place.
                if (analyticsImpls != null) {
                    mAnalyticsImpls = analyticsImpls;
                }
                // If one backend's init throws, the loop stops and the catch logs it. Later
                // backends and crashlytics are then not initialized.
                for (var impl : mAnalyticsImpls) {
                    impl.init();
                }

                mCrashlyticsImpl = activity.getCrashlyticsImpl();
                if (mCrashlyticsImpl != null) {
                    mCrashlyticsImpl.init();
                }
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
    }

    public void onResume() {
        // There is no try/catch here, so an exception from a backend reaches the caller and skips
        // the remaining backends.
        for (var impl : mAnalyticsImpls) {
            impl.onResume();
        }
    }

    public void onPause() {
        for (var impl : mAnalyticsImpls) {
            impl.onPause();
        }
    }

    /*
     * -------------------------------------------------------------------------------------
     * logEvent
     * -------------------------------------------------------------------------------------
     */
    public void logEvent(int type, String eventName, String params) {
        // An unknown int becomes Type.Num. Example: type 7 maps to Num, no backend matches, and
        // the event is dropped silently.
        IAnalytics impl = _getImplByType(IAnalytics.Type.fromInt(type));
        if (impl != null) {
            impl.logEvent(eventName, params);
        }
    }

    /*
     * -------------------------------------------------------------------------------------
     * logPurchase
     * -------------------------------------------------------------------------------------
     */
    public void logPurchase(int type, String eventName, String productId, double price, String orderId, String params) {
        IAnalytics impl = _getImplByType(IAnalytics.Type.fromInt(type));
        if (impl != null) {
            impl.logPurchase(eventName, productId, price, orderId, params);
        }
    }

    /*
     * -------------------------------------------------------------------------------------
     * setCustomParam
     * -------------------------------------------------------------------------------------
     */
    public void setCustomParam(int type, String paramName, String paramValue) {
        IAnalytics impl = _getImplByType(IAnalytics.Type.fromInt(type));
        if (impl != null) {
            impl.setCustomParam(paramName, paramValue);
        }
    }

    /**
     * Linear search that returns the first backend whose getType matches, or null when none does.
     */
    IAnalytics _getImplByType(IAnalytics.Type aType) {
        for (var impl : mAnalyticsImpls) {
            if (impl.getType() == aType) {
                return impl;
            }
        }
        return null;
    }

    /*
     * -------------------------------------------------------------------------------------
     * Crashlytics
     * -------------------------------------------------------------------------------------
     */

    public void setCrashlyticsParams(String params) {
        try {
            // Null until init finds a crashlytics backend; until then these calls do nothing.
            if (mCrashlyticsImpl != null) {
                mCrashlyticsImpl.setParams(params);
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
    }

    public void logCrashlyticsMessage(String message) {
        try {
            if (mCrashlyticsImpl != null) {
                mCrashlyticsImpl.logMessage(message);
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
    }
}
