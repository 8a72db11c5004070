/*
 * Wraps the Unity Ads SDK behind IAdService using two sets of unit ids. loadVideo records each
 * requested unit in mUnitIds and starts a load unless the unit is already marked loaded. The load
 * callback marks the unit in mLoadedUnitIds and notifies the listener for requested units. show
 * removes the loaded mark and starts playback, and the show callbacks report completion to the
 * listener.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.HashSet;

public class AdUnityImplementation implements IAdService, IUnityAdsInitializationListener, IUnityAdsLoadListener, IUnityAdsShowListener
{
    IAdServiceListener mAdListener;
    /**
     * Units requested through loadVideo; the load callbacks notify the listener only for these.
     */
    private HashSet<String> mUnitIds = new HashSet<>();
    /**
     * Units whose ad finished loading and has not been shown since.
     */
    private HashSet<String> mLoadedUnitIds = new HashSet<>();
    private final String TAG = "AdUnityImplementation";

    public AdUnityImplementation() {
        final AMTActivity activity = AMTActivity.get();
        final String[] params = AdServicesHelper.getParams(getType());
        if (UnityAds.isSupported()) {
            // The first configured parameter is passed as the game id, with test mode following
            // the debug flag.
            UnityAds.initialize(activity.getApplicationContext(), params[0], AMTActivity.isDebug(), this);
        } else {
            AMTActivity.log(TAG, "is not supported by this device");
        }
    }

    @Override
    public void loadVideo(String unitId) {
        mUnitIds.add(unitId);
        // An already loaded unit is reported available at once instead of being loaded again.
        if (hasAd(unitId))
        {
            mAdListener.onAdAvailabilityChange(getType(), unitId, true);
        }
        else
        {
            UnityAds.load(unitId, this);
        }
    }

    private boolean hasAdUnitImpl(String unitId)
    {
        return mLoadedUnitIds.contains(unitId);
    }

    @Override
    public boolean hasAd(String unitId) {
        // An empty unitId asks whether any requested unit has a loaded ad.
        if (unitId.isEmpty())
        {
            for (String id : mUnitIds) {
                if (hasAdUnitImpl(id))
                    return true;
            }
            return false;
        }
        else
            return hasAdUnitImpl(unitId);
    }

    @Override
    public AdServiceType getType() {
        return AdServiceType.asUnity;
    }

    @Override
    public void destroy() { 
    }

    @Override
    public void resume() { }

    @Override
    public void pause() { }

    @Override
    public boolean show(String unitId)
    {
        final AMTActivity activity = AMTActivity.get();
        if (mLoadedUnitIds.contains(unitId)) {
            // The mark is dropped before showing, so hasAd returns false for this unit until a new
            // load completes.
            mLoadedUnitIds.remove(unitId);
        }
        if (activity != null) {
            AMTActivity.log(TAG, "--- Show ads = " + unitId);
            // Playback starts whether or not the unit was marked loaded; true means only that an
            // activity existed.
            UnityAds.show(activity, unitId, this);
            return true;
        }
        return false;
    }

    @Override
    public void addAdServiceListener(IAdServiceListener listener) {
        mAdListener = listener;
    }

    @Override
    public void onInitializationComplete() {
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void setAdvertisingId(String id) {
    }

    @Override
    public void onUnityAdsAdLoaded(String unitId) {
        // The campaign has loaded successfully from UnityAds and is ready to show.
        AMTActivity.log(TAG, "campaign fetched successfully for "+unitId);
        // Marked even when the unit was not requested here, so a later loadVideo for it reports
        // availability without loading.
        mLoadedUnitIds.add(unitId);
        if (mAdListener != null && mUnitIds.contains(unitId)) {
            mAdListener.onAdAvailabilityChange(getType(), unitId, true);
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String unitId, UnityAds.UnityAdsLoadError error,
                                       String message) {
        AMTActivity.log(TAG, "Error: " + message);
        // The campaign has failed to load from UnityAds for some reason.
        if (mAdListener != null && mUnitIds.contains(unitId)) {
            mAdListener.onAdAvailabilityChange(getType(), unitId, false);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String unitId, UnityAds.UnityAdsShowError error,
                                      String message) {
        AMTActivity.log(TAG, "Error: " + message);
        // The show for the campaign has failed.
        mAdListener.onAdFinished(AdServiceType.asUnity, false);
    }

    @Override
    public void onUnityAdsShowStart(String unitId) {
    }

    @Override
    public void onUnityAdsShowClick(String unitId) {
    }

    @Override
    public void onUnityAdsShowComplete(String unitId, UnityAds.UnityAdsShowCompletionState state) {
        // Only the COMPLETED state counts as success, so a skipped ad reports false.
        final boolean success = state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED);
        if (mAdListener != null)
            mAdListener.onAdFinished(AdServiceType.asUnity, success);
    }
}
