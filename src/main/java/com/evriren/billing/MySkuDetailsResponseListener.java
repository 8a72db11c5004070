/*
 * Handles one SKU-details reply for a single SKU type. It copies the returned details, then asks
 * the billing client for that type's current purchases. In that second callback it merges details
 * and purchase state into the shared lists of the PurchaseCenter_impl_google it was given. Each
 * detail entry appends one element to each of the four parallel requested-product lists. The
 * finish callback runs once the purchase query answers, or at once if anything throws, which lets
 * callers chain the in-app query to the subscription query.
 */
package com.evriren.billing;

import com.evriren.AMTActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

class MySkuDetailsResponseListener implements SkuDetailsResponseListener
{
	/**
	 * Billing SKU type, either in-app or subscription, used both to query purchases and to decide
	 * whether an owned item counts as a subscription.
	 */
	final String		mSKUType;
	/**
	 * Runs after results are merged or after an exception; callers use it to start the next query
	 * or to close the session.
	 */
	final Runnable 		mFinishCallback;

	final PurchaseCenter_impl_google impl;


	MySkuDetailsResponseListener(PurchaseCenter_impl_google impl, String skuType, Runnable finishCallback)
	{
		this.impl = impl;
		mSKUType = skuType;
		mFinishCallback = finishCallback;
	}


	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
	{
		try
		{
			// A failed reply is only logged; processing continues with whatever list was
			// delivered.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
			{
				AMTActivity.log(PurchaseCenter_impl_google.TAG, "Get product info request was failed: " + billingResult.getDebugMessage());
			}

			// Copied so the asynchronous purchase callback works on its own list; a null list
			// throws here and lands in the catch, which still runs the finish callback.
			List<SkuDetails> detailsList = new ArrayList<>(skuDetailsList);

			PurchasesResponseListener listener = (queryBillingResult, purchases) ->
			{
				for (SkuDetails details: detailsList)
				{
					boolean 	subscriptionsBought = false;

					// Only the first purchase whose SKUs include this SKU is examined, because the
					// break below leaves the loop after it whatever its state.
					for ( Purchase purchase: purchases)
					{
						if (!purchase.getSkus().contains(details.getSku()))
							continue;

						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						{
							// The owned flag is true only for a PURCHASED item queried as a
							// subscription; owned in-app items report false.
							subscriptionsBought = mSKUType.equals(BillingClient.SkuType.SUBS);

							if (!impl.mForgottenPurchases.contains(purchase))
							{
								AMTActivity.log(PurchaseCenter_impl_google.TAG, "Purchased item found for product: " + details.getSku() + ", state: " + purchase.getPurchaseState());
								impl.mForgottenPurchases.add(purchase);
							}
						}
						else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
						{
							if (!impl.mPendingProductSkus.contains(details.getSku()))
								impl.mPendingProductSkus.add(details.getSku());
						}

						break;
					}

					// These four appends happen for every detail entry, matched or not, so index i
					// in each list describes the same product.
					impl.mProductsRequestedSkus.add(details.getSku());
					impl.mProductsRequestedTitles.add(details.getTitle());
					impl.mProductsRequestedPrices.add(details.getPrice());
					impl.mProductsRequestedOwnedSubscriptions.add(subscriptionsBought);

					// Details are cached once per SKU, so later lookups by SKU find a single
					// entry.
					if (impl._getPurchaseDetails(details.getSku()) == null)
						impl.mDetails.add(details);
				}

				// Empties the deferred request so the connection handler does not replay it again.
				impl.mSubsToRequestAfterServiceBecomeConnected = impl.mProductsToRequestAfterServiceBecomeConnected = new String[0];

				mFinishCallback.run();
			};

			impl.mBillingClient.queryPurchasesAsync(mSKUType, listener);
		}
		catch (Exception exc)
		{
			AMTActivity.log(PurchaseCenter_impl_google.TAG, "Exception '" + exc.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
			mFinishCallback.run();
		}
	}
}
