/*
 * Receives details for one SKU that was missing when a purchase started and adds any entries not
 * already cached to the owner's shared details list. It then restarts the purchase flow for that
 * SKU with requestMissedDetails false, so a second miss ends the flow with an error instead of
 * querying again.
 */
package com.evriren.billing;

import com.evriren.AMTActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class RequestMissedDetailsResponseListener implements SkuDetailsResponseListener
{
    final String 	skuId;
    final String 	billingType;
    final List 		oldSkus;
    /**
     * Set by the first reply; any later call returns without doing anything.
     */
    boolean			mStarted;

    final PurchaseCenter_impl_google impl;

    RequestMissedDetailsResponseListener(PurchaseCenter_impl_google impl, String skuId, String billingType, List oldSkus)
    {
        this.impl = impl;
        this.skuId = skuId;
        this.billingType = billingType;
        this.oldSkus = oldSkus;
        mStarted = false;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        if (mStarted)
            return;
        mStarted = true;

        // A failed query is only logged; the flow is retried anyway and fails there if the details
        // are still absent.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            AMTActivity.log(PurchaseCenter_impl_google.TAG, "Get product info request (purchase flow) was failed: " + billingResult.getDebugMessage());

        if (skuDetailsList != null)
        {
            for (SkuDetails details : skuDetailsList)
                if (impl._getPurchaseDetails(details.getSku()) == null)
                    impl.mDetails.add(details);
        }

        impl._initiatePurchaseFlow(skuId, billingType, oldSkus, false);
    }
}
