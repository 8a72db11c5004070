package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for AdMob's rewarded ad (see MobileAds): an empty unit id fails to load; a shown ad
 * is watched to its reward and then closed.
 */
public class RewardedAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback mCallback;

    public static void load(Context context, String unitId, AdRequest request, RewardedAdLoadCallback callback) {
        MAIN.post(() -> {
            if (unitId == null || unitId.isEmpty())
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
            else
                callback.onAdLoaded(new RewardedAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /**
     * Shows nothing and ignores the activity: the reward and then the dismissal arrive on the next
     * main-loop turn, while AdMob first displays the ad.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        MAIN.post(() -> {
            listener.onUserEarnedReward(new RewardItem());
            if (mCallback != null)
                mCallback.onAdDismissedFullScreenContent();
        });
    }
}
