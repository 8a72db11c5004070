package ru.mail.mrgservice;

import android.util.Log;

/** Stand-in for MRGS's user registry (not served): logs the user id. */
public class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        Log.i(MRGService.TAG, "user " + userId);
    }
}
