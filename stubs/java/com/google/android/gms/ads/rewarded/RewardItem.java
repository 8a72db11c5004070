package com.google.android.gms.ads.rewarded;

/** Stand-in for AdMob's reward (see MobileAds). */
public class RewardItem {
    public String getType() {
        return "reward";
    }

    public int getAmount() {
        return 1;
    }
}
