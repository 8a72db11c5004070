package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads (AdMob), whose served versions don't fit (see README): it
 * initialises at once, loads a rewarded ad for any non-empty unit id and grants its reward when
 * shown. Callbacks come on the main thread, as the SDK's do.
 */
public class MobileAds {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        MAIN.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
