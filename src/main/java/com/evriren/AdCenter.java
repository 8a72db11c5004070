/*
 * Coordinates the ad services that the activity's factory creates and sends their results to the
 * game thread through numeric callback addresses. fillStartTaskQueue queues several steps in
 * order: creating each service, creating the Tapjoy helper, and a final step that resumes the
 * services if the activity is active. prepareAd, hasAd and showAd find services by comparing the
 * requested ad type with the ordinal of each service's type. Prepare callbacks wait per placement
 * until a service reports availability, and one show callback waits until the ad finishes or no
 * service can show it. Tracking attribution lives in static fields and is delivered once both the
 * data and a callback are present.
 */
package com.evriren;

import android.content.Intent;

import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.ad_services.tapjoy.Tapjoy_impl_base;

import java.util.ArrayList;
import java.util.HashMap;

public class AdCenter implements IAdServiceListener {

    AdCenter() {
    }

    /**
     * Throws on a second call only if the first call stored a factory. With no factory, nothing is
     * queued and every ad call later finds no services. The Unity step is added with addAsync and
     * the other types with add.
     */
    void fillStartTaskQueue(AMTActivity activity, StartTaskQueue queue) {
        if(mADFactory != null)
            throw new RuntimeException("Attempt to second initialization!");
        mADFactory = activity.getAdServicesFactory();
        mActivity = activity;
        if(mADFactory == null)
            return;

        AdServiceType[] types = {
                AdServiceType.asUnity,
                AdServiceType.asAdMob,
                AdServiceType.asTapligh,
                AdServiceType.asFacebook,
                AdServiceType.asAppLovin
        };

        for(AdServiceType type : types){
            if(type == AdServiceType.asUnity)
                queue.addAsync(()->tryToCreateService(type));
            else
                queue.add(()->tryToCreateService(type));
        }

        // If createTapjoy returns null, every Tapjoy wrapper below returns false.
        queue.add(()->{
            mTapjoyImpl = mADFactory.createTapjoy();
            if(mTapjoyImpl != null)
                mTapjoyImpl.init(mActivity);
        });

        // Queued after every creation step, so the resume covers services that those steps have
        // already added.
        queue.add(this::onInitializationCompleted);
    }

    /**
     * Returns without effect when there is no activity or factory, or when the factory returns
     * null for this type. That type then counts as unavailable. The listener is registered before
     * the service is stored, so the service's reports reach onAdAvailabilityChange and
     * onAdFinished.
     */
    private void tryToCreateService(AdServiceType type){
        AMTActivity activity = AMTActivity.get();
        if(activity == null)
            return;
        if(mADFactory == null)
            return;
        IAdService service = mADFactory.createAdService(type);
        if(service != null){
            service.addAdServiceListener(this);
            mAdServices.add(service);
        }
    }

    /**
     * If the activity is not activated at this point, services stay un-resumed until a later
     * onResume.
     */
    private void onInitializationCompleted() {
        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;
        if(activity.isActivated())
            onResume();
    }

    void onResume() {
        for (IAdService service : mAdServices)
            service.resume();
    }

    void onPause() {
        for (IAdService service : mAdServices)
            service.pause();
    }

    void onDestroy() {
        for (IAdService service : mAdServices)
            service.destroy();
    }

    void onAppActivate(){
    }

    void onAppDeactivate(){
    }

    /**
     * Ignored, with no callback, while a show is pending. Only the first service with a matching
     * type is asked hasAd. A true answer is reported at once. Otherwise the callback is stored
     * under the placement, replacing any earlier pending one for that placement, and loading
     * starts. If no service matches, false is reported. A callback of 0 gets no immediate report.
     */
    void prepareAd(final int adType, final String placement, final long callbackAddress) {
        final AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;
        if (mCompleteCallbackAddress != 0)
            return; // Reward is in process right now

        {//Already
            boolean bRes = false;
            for (IAdService service : mAdServices) {
                // adType is compared with the AdServiceType ordinal, so the game's numbering must
                // follow the enum's declaration order.
                if(service.getType().ordinal() == adType) {
                    bRes = service.hasAd(placement);
                    break;
                }
            }
            if(bRes) {
                if(callbackAddress != 0)
                    activity.runInGameThread(()->AMTRoot.onAdPrepared(adType, placement, true, callbackAddress));
                return;
            }
        }

        {//Run load
            boolean bRes = false;
            for (IAdService service : mAdServices) {
                if(service.getType().ordinal() == adType) {
                    mDelayPreparingCallbacks.put(placement, callbackAddress);
                    service.loadVideo(placement);
                    bRes = true;
                    break;
                }
            }

            if(!bRes && (callbackAddress != 0))
                activity.runInGameThread(()->AMTRoot.onAdPrepared(adType, placement, false, callbackAddress));
        }
    }

    /**
     * Only the first service with a matching type is consulted; returns false when none matches.
     */
    boolean hasAd(final int adType, final String placement) {
        for (IAdService service : mAdServices)
            if(service.getType().ordinal() == adType)
                return service.hasAd(placement);
        return false;
    }

    /**
     * A callbackAddress of 0 leaves the pending value at 0, so that show does not block later
     * shows.
     */
    void showAd(final int adType, final String placement, final long callbackAddress) {
        if (mCompleteCallbackAddress != 0)
            return; // Do not call show while other call is in process
        mCompleteCallbackAddress = callbackAddress;
        tryShowService(adType, placement);
    }

    /**
     * Tries every matching service in list order until one's show returns true. If none succeeds,
     * the pending callback is copied, then cleared, and reward 0 is reported on the game thread.
     */
    private void tryShowService(final int adType, final String placement) {
        for (IAdService service : mAdServices) {
            if (service.getType().ordinal() == adType) {
                if (service.show(placement)) {
                    return;
                }
            }
        }

        //Failed
        final long callback = mCompleteCallbackAddress;
        mCompleteCallbackAddress = 0;

        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            activity.runInGameThread(() -> AMTRoot.onAdReward(adType, 0, callback));
    }

    public static void setTrackingAttributionData(String data){
        // A null argument is stored as empty, which onTrackingAttributionReceived treats as no
        // data yet.
        msTrackingAttributionData = (data != null) ? data : "";
        onTrackingAttributionReceived();
    }

    public static void getTrackingAttributionData(long callbackAddress){
        // A later call replaces a callback that has not been answered yet.
        msTrackingAttributionResultCallback = callbackAddress;
        onTrackingAttributionReceived();
    }
    /**
     * Only the callback is cleared, so the data stays for later requests. Example: get(A) before
     * data arrives keeps A; set("x") delivers "x" to A; a later get(B) receives "x" at once. With
     * no activity, the callback is cleared and nothing is sent.
     */
    private static void onTrackingAttributionReceived(){
        if(msTrackingAttributionData == null || msTrackingAttributionData.isEmpty())
            return;
        if(msTrackingAttributionResultCallback == 0)
            return;

        final String data = msTrackingAttributionData;
        final long callback = msTrackingAttributionResultCallback;
        msTrackingAttributionResultCallback = 0;

        AMTActivity activity = AMTActivity.get();
        if(activity != null)
            activity.runInGameThread(() -> AMTRoot.onTrackingAttributionDataReceived(data, callback));
    }

    public static String getTrackingUID(){
        // Returns an empty string in every case.
        return "";
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        for (IAdService service : mAdServices)
            service.onActivityResult(requestCode, resultCode, data);
    }

    void setAdvertisingId(String uid){
        for (IAdService service : mAdServices)
            service.setAdvertisingId(uid);
    }

    /**
     * Each Tapjoy wrapper returns false when no Tapjoy helper was created.
     */
    public boolean showTapjoy(){
        if(mTapjoyImpl != null)
            return mTapjoyImpl.show();
        return false;
    }
    public boolean isTapjoyReady(){
        if(mTapjoyImpl != null)
            return mTapjoyImpl.isReady();
        return false;
    }
    public boolean isTapjoyReadyToSpend(){
        if(mTapjoyImpl != null)
            return mTapjoyImpl.isReadyToSpend();
        return false;
    }
    public boolean spendTapjoy(long value){
        if(mTapjoyImpl != null)
            return mTapjoyImpl.spend(value);
        return false;
    }

    //implement IAdServiceListener below
    @Override
    public void onAdAvailabilityChange(AdServiceType type, String adId, boolean bHasAd){
        // Each prepare's callback gets its own placement's result, once; availability changes with
        // no pending prepare are not sent.
        final Long callback = mDelayPreparingCallbacks.remove(adId);
        // An entry stored with callback 0 is removed here but not reported.
        if (callback != null && callback != 0){
            final int adType = type.ordinal();
            AMTActivity activity = AMTActivity.get();
            if (activity != null)
                activity.runInGameThread(() -> AMTRoot.onAdPrepared(adType, adId, bHasAd, callback));
        }
    }

    @Override
    public void onAdFinished(AdServiceType type, boolean completionStatus){
        final long callback = mCompleteCallbackAddress;
        final int adType = type.ordinal();
        mCompleteCallbackAddress = 0;
        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            activity.runInGameThread(() -> AMTRoot.onAdReward(adType, completionStatus ? 1 : 0, callback));
    }

    //Data
    private long mCompleteCallbackAddress = 0;
    /**
     * Keyed by placement alone, so two ad types preparing the same placement share one entry.
     */
    private final HashMap<String, Long> mDelayPreparingCallbacks = new HashMap<>();
    /**
     * Static, so attribution data and its callback are shared by every AdCenter instance.
     */
    private static String msTrackingAttributionData = "";
    private static long msTrackingAttributionResultCallback = 0;
    /**
     * Filled in queue order; that order decides which matching service the type lookups reach
     * first.
     */
    private final ArrayList<IAdService> mAdServices = new ArrayList<>();
    private AMTActivity mActivity = null;
    private IAdServicesFactory mADFactory;
    private Tapjoy_impl_base mTapjoyImpl = null;
}
