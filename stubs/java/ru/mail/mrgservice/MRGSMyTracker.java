package ru.mail.mrgservice;

import android.util.Log;

/** Stand-in for MRGS's MyTracker (not served): logs the events. */
public class MRGSMyTracker {
    private static final MRGSMyTracker INSTANCE = new MRGSMyTracker();

    public static MRGSMyTracker getInstance() {
        return INSTANCE;
    }

    public void trackRegistrationEvent() {
        Log.i(MRGService.TAG, "registration");
    }

    public void trackLoginEvent() {
        Log.i(MRGService.TAG, "login");
    }
}
