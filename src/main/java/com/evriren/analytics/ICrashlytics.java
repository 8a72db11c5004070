/*
 * Crash-report backend: init first, then attach key/value params and log messages.
 */
package com.evriren.analytics;

public interface ICrashlytics {
    void init();

    /**
     * params: key1|value1|key2|value2
     */
    void setParams(String params);

    void logMessage(String message);
}
