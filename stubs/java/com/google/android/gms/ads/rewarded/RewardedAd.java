package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Stand-in for AdMob's rewarded ad (see MobileAds): an empty unit id fails to load. */
public class RewardedAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void load(Context context, String unitId, AdRequest request, RewardedAdLoadCallback callback) {
        MAIN.post(() -> {
            if (unitId == null || unitId.isEmpty())
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
            else
                callback.onAdLoaded(new RewardedAd());
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        MAIN.post(() -> listener.onUserEarnedReward(new RewardItem()));
    }
}
