package com.google.android.gms.ads;

/** Stand-in for AdMob's full-screen ad callback (see MobileAds): told when the ad is closed. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() { }
}
