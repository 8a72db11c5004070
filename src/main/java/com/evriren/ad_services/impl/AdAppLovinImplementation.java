/*
 * Wraps the AppLovin MAX rewarded-ad SDK behind IAdService. The constructor starts SDK
 * initialization, and until its callback sets mInited, loadVideo, hasAd and show do nothing or
 * return false. Each call fetches the per-unit MaxRewardedAd, and loadVideo registers this object
 * as its listener, so load and reward callbacks come back here and are passed on to the single
 * IAdServiceListener. Closing an ad, or failing to display it, reloads the unit last shown.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

public class AdAppLovinImplementation implements IAdService, MaxRewardedAdListener, MaxAdViewAdListener
{
    private final String TAG = "AdAppLovinImplementation";
    private IAdServiceListener mAdListener;
    private int mRetryAttempt = 0;
    /**
     * Unit passed to the last successful show, used by onAdHidden and onAdDisplayFailed to reload
     * that unit.
     */
    private String mCurrentShowingUnitId;

    /**
     * Written from the SDK init callback, and cleared by destroy so later calls become no-ops.
     */
    private boolean mInited = false;

    public AdAppLovinImplementation() {
        final AMTActivity activity = AMTActivity.get();
        try {
            // An exception from either SDK call is only logged, leaving mInited false so the
            // service stays inert.
            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            AppLovinSdk.initializeSdk(activity, config -> {
                AMTActivity.log(TAG, "onSdkInitialized");
                mInited = true;
            });
        }
        catch (Exception e)
        {
            AMTActivity.log(TAG, "Initialize ads exception: " + e.getMessage());
        }
    }

    @Override
    public void loadVideo(String unitId) {
        try {
            AMTActivity.log(TAG, "loadVideo() unitId = " + unitId);
            // Loads requested before initialization finishes are dropped, not queued.
            if (mInited) {
                final AMTActivity activity = AMTActivity.get();
                if (activity != null) {
                    final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(unitId, activity);
                    // The listener must be set before loadAd so the load result reaches onAdLoaded
                    // or onAdLoadFailed.
                    rewardedAd.setListener(this);
                    rewardedAd.loadAd();
                }
            }
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Load ads exception: " + e.getMessage());
        }
    }

    @Override
    public boolean hasAd(String unitId) {
        try {
            AMTActivity.log(TAG, "hasAd()");
            if (mInited) {
                final AMTActivity activity = AMTActivity.get();
                if (activity != null) {
                    final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(unitId, activity);
                    AMTActivity.log(TAG, "hasAd() unitId = " + unitId + " isReady = " + rewardedAd.isReady());
                    // Readiness is read from the instance for this unitId, so each unit is checked
                    // separately.
                    return rewardedAd.isReady();
                }
            }
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Has ads exception: " + e.getMessage());
        }
        return false;
    }

    @Override
    public AdServiceType getType() {
        return AdServiceType.asAppLovin;
    }

    @Override
    public void destroy() {
        // Only the flag is cleared; the SDK is not shut down, and nothing sets mInited true again
        // except the init callback.
        mInited = false;
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public boolean show(String unitId) {
        try {
            AMTActivity.log(TAG, "show");
            if (mInited) {
                final AMTActivity activity = AMTActivity.get();
                if (null != activity) {
                    MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(unitId, activity);
                    // Only a ready ad is shown; otherwise false is returned and
                    // mCurrentShowingUnitId keeps its previous unit.
                    if (rewardedAd.isReady()) {
                        AMTActivity.log(TAG, "Show isReady unitId = " + unitId);
                        mCurrentShowingUnitId = unitId;
                        rewardedAd.showAd();
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Show ads exception: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void addAdServiceListener(IAdServiceListener listener) {
        mAdListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void setAdvertisingId(String id) {}

    @Override
    public void onAdLoaded(MaxAd ad)
    {
        AMTActivity.log(TAG, "onAdLoaded networkName = " + ad.getNetworkName());
        if (null != mAdListener) {
            // Reports the unit id taken from the loaded ad, so one listener can track several
            // units.
            mAdListener.onAdAvailabilityChange(getType(), ad.getAdUnitId(), true);
        }
        mRetryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error)
    {
        AMTActivity.log(TAG, "onAdLoadFailed errorCode = " + error.getCode() + " error = " + error.getMessage() + ". Info: " + error.getAdLoadFailureInfo());
        if (null != mAdListener) {
            // The failure is only reported; nothing here requests the unit again.
            mAdListener.onAdAvailabilityChange(getType(), adUnitId, false);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error)
    {
        AMTActivity.log(TAG, "onAdDisplayFailed networkName = " + ad.getNetworkName() + " errorCode = " + error.getCode() + " error = " + error.getMessage() + ". Info: " + error.getAdLoadFailureInfo());
        // Reloads the unit whose show was attempted, so it becomes available again without a
        // caller request.
        loadVideo( mCurrentShowingUnitId );
    }

    @Override
    public void onAdHidden(MaxAd ad)
    {
        loadVideo(mCurrentShowingUnitId); // Load the next one
    }

    @Override
    public void onAdClicked(MaxAd ad) {}

    @Override
    public void onAdDisplayed(MaxAd ad) {}

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        if (null != mAdListener) {
            // The listener learns of a finished ad only here, always with completed true; an ad
            // closed without a reward reports no finish.
            mAdListener.onAdFinished(getType(), true);
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {}

    @Override
    public void onAdCollapsed(MaxAd ad) {}

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {}
    
    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {}
}
