package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

/**
 * Stand-in for Unity Ads (not served): initialising with a non-empty game id succeeds; after that
 * any non-empty placement loads, and a loaded placement shows once to completion. Callbacks come
 * on the main thread.
 */
public class UnityAds {
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INVALID_ARGUMENT }

    public enum UnityAdsShowError { NOT_READY }

    /**
     * Only COMPLETED exists here, while Unity Ads also reports skipped ads.
     */
    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean msInitialized = false;
    private static final HashSet<String> msLoaded = new HashSet<>();

    public static boolean isSupported() {
        return true;
    }

    /**
     * testMode and context are ignored.
     */
    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        MAIN.post(() -> {
            msInitialized = gameId != null && !gameId.isEmpty();
            if (msInitialized)
                listener.onInitializationComplete();
            else
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Empty game id");
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        MAIN.post(() -> {
            if (!msInitialized)
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Not initialized");
            else if (placementId == null || placementId.isEmpty())
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Empty placement");
            else {
                msLoaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /**
     * Shows nothing and ignores the activity; each load allows one show, which starts and
     * completes at once.
     */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        MAIN.post(() -> {
            if (!msLoaded.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
