package com.bz.simplesdk.adviewdomestic;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the AdViewDomestic SDK (not served): run accepts the activity and shows nothing.
 */
public class AdViewDomestic {
    public static void run(Activity activity) {
        Log.i("AdViewDomestic", "run " + activity.getClass().getSimpleName());
    }
}
