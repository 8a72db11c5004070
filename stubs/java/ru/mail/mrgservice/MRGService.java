package ru.mail.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the MRGS SDK (not served): it accepts the set-up and logs it under the tag "MRGS",
 * like every MRGS stand-in here logs the events it gets.
 */
public class MRGService {
    static final String TAG = "MRGS";

    public static void service(Context context, Object delegate, String appId, String secret, Bundle options, Bundle additionalOptions) {
        Log.i(TAG, "service " + appId + " options " + options + " additional " + additionalOptions.keySet());
    }
}
