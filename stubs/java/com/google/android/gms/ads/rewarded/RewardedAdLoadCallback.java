package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/** Stand-in for AdMob's rewarded-ad load callback (see MobileAds). */
public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) { }

    public void onAdFailedToLoad(LoadAdError error) { }
}
