/*
 * Wraps the Google Mobile Ads rewarded-ad API behind IAdService, holding at most one loaded
 * RewardedAd together with the unit it belongs to. The constructor checks the configured app id
 * against the admob_app_id string resource and starts MobileAds initialization. A load requested
 * before that finishes is stored in mAutoLoadUnitId and replayed from the init callback. show
 * attaches callbacks that clear the held ad and report the result once through onAdFinished, so
 * the next load fetches a new ad.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobImplementation implements IAdService
{
    private IAdServiceListener mAdListener = null;
    private boolean mIsInited = false;
    private RewardedAd mAd = null;
    private String mAdUnitId = "";
    /**
     * Only the most recent unit requested before initialization is kept; each early loadVideo
     * overwrites it.
     */
    private String mAutoLoadUnitId = "";

    private final String TAG = "AdMobImplementation";

    public AdMobImplementation() {
        final AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;

        // The configured app id must match the admob_app_id string resource.
        final String[] params = AdServicesHelper.getParams(getType());
        // The app id is the first pipe-separated parameter, or empty when none is configured.
        final String AdMobAppId = (params != null && params.length > 0) ? params[0] : "";
        AMTActivity.log(TAG, "AdMob APP ID " + AdMobAppId);

        final int idResId = activity.getResources().getIdentifier("admob_app_id", "string", activity.getPackageName());
        final String AdMobAppIdSource = (idResId > 0) ? activity.getString(idResId) : "";
        // A mismatch throws from the constructor, so the service cannot be created with an
        // inconsistent app id.
        if (!AdMobAppId.equals(AdMobAppIdSource))
            throw new RuntimeException("AdMob app_id is invalid!");

        try {
            // The callback sets mIsInited before replaying the deferred load, since loadVideo
            // would otherwise defer it again.
            MobileAds.initialize( activity, status -> {
                mIsInited = true;
                if (!mAutoLoadUnitId.isEmpty()) {
                    loadVideo(mAutoLoadUnitId);
                    mAutoLoadUnitId = "";
                }
            });
        }
        catch (Exception e)
        {
            AMTActivity.log(TAG, "MobileAds.initialize exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Resets both fields together so hasAd sees neither a stale ad nor its unit.
     */
    void clearAd()
    {
        mAd = null;
        mAdUnitId = "";
    }

    @Override
    public void loadVideo(final String unitId)
    {
        if (!mIsInited)
        {
            AMTActivity.log(TAG, "Attempt to load video ads before MobileAds initialization completed!");
            mAutoLoadUnitId = unitId;
            return;
        }

        final AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;

        // Already loaded for this unit - ready to show it.
        if (mAdUnitId.equals(unitId) && mAd != null) {
            return;
        }
        final AdRequest.Builder builder = new AdRequest.Builder();
        final AdRequest adRequest = builder.build();
        // Home builds request a fixed unit id instead, while results are still stored and reported
        // under the caller's unitId.
        final String unitId2Request = activity.getHomeBuild() ? "ca-app-pub-3940256099942544/5224354917" : unitId;
        RewardedAd.load(activity, unitId2Request, adRequest, new RewardedAdLoadCallback()
            {
                @Override
                public void onAdLoaded(RewardedAd ad)
                {
                    super.onAdLoaded(ad);
                    mAd = ad;
                    mAdUnitId = unitId;
                    AMTActivity.log(TAG, "Ad successfully loaded");
                    if (mAdListener != null) {
                        mAdListener.onAdAvailabilityChange(getType(), unitId, true);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    AMTActivity.log(TAG, "Ad failed to load: " + adError);
                    // A later load for another unit keeps its state.
                    if (mAdUnitId.equals(unitId))
                        clearAd();
                    if (mAdListener != null) {
                        mAdListener.onAdAvailabilityChange(getType(), unitId, false);
                    }
                }
            });
        // Recorded when the request starts and again when its ad arrives, so the ad is kept under
        // its own unit. onAdFailedToLoad resets it through clearAd.
        mAdUnitId = unitId;
    }

    @Override
    public boolean hasAd(String unitId) {
        if (!mIsInited)
            return false;
        if (mAd ==  null)
            return false;
        // An empty unitId accepts the held ad for any unit; otherwise the ad must belong to the
        // requested unit.
        return unitId.isEmpty() || mAdUnitId.equals(unitId);
    }

    @Override
    public AdServiceType getType() {
        return AdServiceType.asAdMob;
    }

    @Override
    public void destroy() {
        clearAd();
        // With the flag cleared, later loadVideo calls are deferred again to mAutoLoadUnitId.
        mIsInited = false;
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public boolean show(String unitId)
    {
        // hasAd also covers initialization and a missing ad, so show returns false rather than
        // failing on a null mAd.
        if (!hasAd(unitId))
            return false;

        final AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return false;

        // The reward callback reports completion and clears mAd, so the next loadVideo for the
        // same unit requests a new ad. An ad closed before its reward reports no completion.
        final RewardedAd ad = mAd;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The identity check stops a dismissal that comes after the reward callback, which
                // has already cleared mAd, from reporting a second, false finish.
                if (mAd == ad)
                    onAdFinished(false);
            }
        });
        ad.show(activity, reward -> {
            AMTActivity.log(TAG, "onUserEarnedReward! currency: " + reward.getType() + "  amount: "
                + reward.getAmount());
            onAdFinished(true);
        });
        return true;
    }

    /**
     * Clears the ad before notifying, so a listener that calls loadVideo from onAdFinished starts
     * a new request.
     */
    void onAdFinished(boolean completed) {
        clearAd();
        if (mAdListener != null) {
            mAdListener.onAdFinished(getType(), completed);
        }
    }

    @Override
    public void addAdServiceListener(IAdServiceListener listener) {
        mAdListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void setAdvertisingId(String id) {}
}
