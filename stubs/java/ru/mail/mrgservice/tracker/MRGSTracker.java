package ru.mail.mrgservice.tracker;

import android.util.Log;

/** Stand-in for MRGS's tracker (not served): logs the event. */
public class MRGSTracker {
    public static void trackEvent(MRGSTrackerEvents.CustomEvent event) {
        Log.i("MRGS", "event " + event.name);
    }
}
