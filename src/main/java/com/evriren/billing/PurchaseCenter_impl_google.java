/*
 * Implements the purchase-center interface on top of the Play Billing client: init builds the
 * client and connects, and each public request runs as one session opened by _startSession and
 * ended by _closeSession. A session records its mode, product and finish-callback address, and
 * while the mode is not None, new sessions are refused as busy. Results collect in parallel lists
 * (product, state, item, receipt and additional data, or requested SKU, title, price and owned
 * flag) and go to the listener in one call when the session closes, after which they are cleared.
 * Purchases arrive through the client's purchases-updated listener, which records each one via
 * _applyPurchase and closes the session. Product-info requests made while disconnected are saved
 * and replayed with callback address -1 once setup succeeds.
 */
package com.evriren.billing;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.game_center.GameCenter;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurchaseCenter_impl_google implements PurchaseCenter_impl_base
{
	/**
	 * Package-visible so the listener classes log under the same tag.
	 */
	protected static final String TAG = "amt_Bil";

	/**
	 * Error codes passed to the listener's onError; getErrorDesc maps each one to text.
	 */
	public static final int Google_Error_InvalidParam					= 21;
	public static final int Google_Error_InvalidState					= 22;
	public static final int Google_Error_Unknown						= 23;
	public static final int Google_Error_BillingServiceNotConnected	= 24;
	public static final int Google_Error_BillingServiceUnavailable		= 25;
	public static final int Google_PurchasePending						= 26;
	public static final int Google_Cancelled_ByUser					= 27;

	BillingClient 		mBillingClient = null;
	/**
	 * Purchase tokens already sent for consume or acknowledge; created lazily, and nothing removes
	 * entries, so each token is submitted at most once for the lifetime of this object.
	 */
	private Set<String> mTokensToBeConsumed = null;

	/**
	 * Cached SKU details, one entry per SKU, appended by both details listeners and searched by
	 * _getPurchaseDetails and _isSubscription.
	 */
	List<SkuDetails>	mDetails = new ArrayList<>();
	private boolean 	mIsConnected = false;
	private boolean 	mIsSubscriptionSupported = false;
	private boolean 	mIsSubscriptionUpdateSupported = false;
	/**
	 * Product-info request saved while disconnected, replayed by the connection handler and reset
	 * to empty by the details listener.
	 */
	String []			mProductsToRequestAfterServiceBecomeConnected = new String[0];
	String []			mSubsToRequestAfterServiceBecomeConnected = new String[0];


	enum Mode { None, Purchase, Restore, GetProductInfo, CollectForgotten }

	/**
	 * Current session kind; None means idle and is what isBusy tests.
	 */
	private Mode		mMode=Mode.None;
	private String		mProductId;
	/**
	 * Native callback address returned with results; 0 is rejected as invalid and -1 marks an
	 * internal request whose results are not delivered.
	 */
	private long 		mFinishCallbackAddress = 0;

	/**
	 * Filled by MySkuDetailsResponseListener and emptied by _closeSession; index i in each list
	 * refers to the same product.
	 */
	final ArrayList<String> 	mProductsRequestedSkus = new ArrayList<>();
	final ArrayList<String> 	mProductsRequestedTitles = new ArrayList<>();
	final ArrayList<String> 	mProductsRequestedPrices = new ArrayList<>();
	final ArrayList<Boolean> 	mProductsRequestedOwnedSubscriptions = new ArrayList<>();

	/**
	 * SKUs seen in PENDING state; an entry is removed when _applyPurchase records that SKU as
	 * successful.
	 */
	final ArrayList<String> 	mPendingProductSkus = new ArrayList<>();
	/**
	 * True when the current purchase targets a previously pending SKU, so a generic ERROR reply is
	 * reported as still pending.
	 */
	private boolean 			mIsPurchasingPendingProduct = false;
	private boolean 			mProductIsSubscription = false;

	/**
	 * Owned purchases found by restore or product-info queries, held until collectForgotten
	 * reports and clears them.
	 */
	final ArrayList<Purchase> 	mForgottenPurchases = new ArrayList<>();

	/**
	 * Result rows: each _applyPurchase call adds one element to every one of these five lists,
	 * which are sent as arrays when the session closes.
	 */
	private final ArrayList<String> 		mPurchasingProductsData = new ArrayList<>();
	private final ArrayList<String> 		mPurchasingItemsData = new ArrayList<>();
	private final ArrayList<byte[]> 		mPurchasingReceiptsData = new ArrayList<>();
	private final ArrayList<PurchaseState> 	mPurchasingStatesData = new ArrayList<>();
	private final ArrayList<String> 		mPurchasingAdditionalData = new ArrayList<>();


	/**
	 * Whether subscriptions are allowed at all; both support flags stay false unless this is true.
	 */
	private final boolean 						mInitialParam_subsSupported;
	private PurchaseCenter_impl_base.CompleteListener 	mListener = null;


	public PurchaseCenter_impl_google(boolean bSubs)
	{
		mInitialParam_subsSupported = bSubs;
	}


	@Override
	public void init( PurchaseCenter_impl_base.CompleteListener listener )
	{
		/** mIsConnected == true - Already connected */
		mIsConnected = false;

		mListener = listener;

		try
		{
			// Pending purchases are enabled so PENDING states are reported. The listener handles
			// every purchases-updated reply and always ends by closing the current session, even
			// after an exception.
			mBillingClient = BillingClient.newBuilder(AMTActivity.get())
					.enablePendingPurchases()
					.setListener((billingResult, purchases) ->
							{
								try
								{
									int responseCode = billingResult.getResponseCode();
									// On success, PENDING purchases raise an error, remember their
									// first SKU and are recorded as not successful; only PURCHASED
									// ones are recorded as successful.
									if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
									{
										AMTActivity.log(TAG, "onPurchasesUpdated() - all is OK");
										for (Purchase purchase : purchases)
										{
											int purchaseState = purchase.getPurchaseState();
											if (purchaseState == Purchase.PurchaseState.PENDING)
											{
												mListener.onError(Google_PurchasePending, null);

												if (!purchase.getSkus().isEmpty())
												{
													String	sku = purchase.getSkus().get(0);
													if (!mPendingProductSkus.contains(sku))
														mPendingProductSkus.add(sku);
												}
											}

											_applyPurchase(purchaseState == Purchase.PurchaseState.PURCHASED, purchase);
										}
									}
									else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) // 7
									{
										AMTActivity.log(TAG, "onPurchasesUpdated() - already owned - try to apply all purchased items...");
										// Already owned: every owned in-app and subscription
										// purchase in PURCHASED state is recorded as successful,
										// not only the requested product.
										List<Purchase> purchases2 = _queryAllPurchases();
										for (Purchase purchase : purchases2)
											if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
												_applyPurchase(true, purchase);
									}
									else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) // 1
									{
										mListener.onError(Google_Cancelled_ByUser, "Purchasing item: " + (mProductId != null ? mProductId : "null"));
										// A null purchase records mProductId with CANCELED state,
										// so the caller still gets one row for the item it asked
										// for.
										_applyPurchase(false, null);
									}
									else
									{
										AMTActivity.log(TAG, "onPurchasesUpdated() got unknown response: " + responseCode);

										// ERROR while buying a SKU previously seen as pending is
										// reported as pending; the three service codes map to
										// service-unavailable and all others to unknown.
										if (responseCode == BillingClient.BillingResponseCode.ERROR && mIsPurchasingPendingProduct)// 6
											mListener.onError(Google_PurchasePending, "Purchasing item: " + (mProductId != null ? mProductId : "null"));
										else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||// -1
												responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||// 2
												responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT)// -3
											mListener.onError(Google_Error_BillingServiceUnavailable, "Google response code: " + responseCode);
										else
											mListener.onError(Google_Error_Unknown, "Google response code: " + responseCode);

										_applyPurchase(false, null);
									}
								}
								catch (Exception exc)
								{
									AMTActivity.log(TAG, "Exception '" + exc.getLocalizedMessage() + "' was thrown while call onPurchasesUpdated!");
								}

								// Also runs when no session is open; with mode None, _closeSession
								// delivers nothing and only resets state.
								_closeSession();
							}
					)
					.build();

			// Initialization completes only after the connection attempt reports back, whether or
			// not it succeeded.
			_startServiceConnection(() -> mListener.onInitializationComplete());
		}
		catch (Exception exc)
		{
			// On failure the user is warned and initialization still completes, leaving the center
			// disconnected.
			mIsConnected = false;

			AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + exc.getLocalizedMessage());
			AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0L);
			listener.onInitializationComplete();
		}
	}

	@Override
	public void destroy()
	{
		AMTActivity.log(TAG, "Destroying the manager.");

		// The client is ended and dropped only when it is ready; otherwise the reference is kept.
		if (mBillingClient != null && mBillingClient.isReady())
		{
			mBillingClient.endConnection();
			mBillingClient = null;
		}

		// Session state and collected results are dropped without notifying the listener.
		mMode=Mode.None;
		mProductId = null;
		mFinishCallbackAddress = 0;

		mForgottenPurchases.clear();

		mPurchasingProductsData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		mPurchasingStatesData.clear();
		mPurchasingAdditionalData.clear();
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
		// Reconnects after a disconnect; nothing is queued to run afterwards.
		if (!mIsConnected && mBillingClient != null)
			_startServiceConnection(null);
	}

	@Override
	public void onStart(AMTActivity amtAct)
	{
	}

	@Override
	public void onStop()
	{
	}


	@Override
	public boolean isBusy()
	{
		return mMode != Mode.None;
	}



	@Override
	public boolean requestProductInfo(String[] productIds, String[] subIds, long finishCallbackAddress)
	{
		// When the session is refused, _startSession has already sent an empty result. The request
		// is saved for replay only if disconnected and nothing is cached yet.
		if (!_startSession(Mode.GetProductInfo, finishCallbackAddress, null, null))
		{
			if (!mIsConnected && mDetails.isEmpty())
			{
				mProductsToRequestAfterServiceBecomeConnected = productIds;
				mSubsToRequestAfterServiceBecomeConnected = subIds;
			}

			return false;
		}

		try
		{
			// In-app details are queried first. Its finish callback queries subscriptions, and
			// that listener's callback closes the session, so both result sets arrive in one
			// report.
			ArrayList<String> ids = new ArrayList<>(Arrays.asList(productIds));
			SkuDetailsParams  params = SkuDetailsParams.newBuilder().setSkusList( ids ).setType(BillingClient.SkuType.INAPP).build();

			mBillingClient.querySkuDetailsAsync(params, new MySkuDetailsResponseListener(this, BillingClient.SkuType.INAPP, () ->
				{
					ArrayList<String>	subsIds = new ArrayList<>(Arrays.asList(subIds));
					SkuDetailsParams 	subsParams = SkuDetailsParams.newBuilder().setSkusList( subsIds ).setType(BillingClient.SkuType.SUBS).build();

					mBillingClient.querySkuDetailsAsync( subsParams, new MySkuDetailsResponseListener(this, BillingClient.SkuType.SUBS, () -> _closeSession()));
				})
			);
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to request product info, exception occured: " + exc.getLocalizedMessage());
			_closeSession();
		}

		// True means the request is underway; a later failure is still reported through the closed
		// session.
		return true;
	}


	@Override
	public boolean startPurchase(String productId, String dev_param, long finishCallbackAddress)
	{
		// An empty replacement id means there is no subscription to replace.
		return _startPurchaseImpl(productId, dev_param, "", finishCallbackAddress, false);
	}

	@Override
	public boolean startSubscribe(String subsId, String subsIdToReplace, String dev_param, long finishCallbackAddress)
	{
		return _startPurchaseImpl(subsId, dev_param, subsIdToReplace, finishCallbackAddress, true);
	}

	@Override
	public boolean collectForgotten(long finishCallbackAddress)
	{
		if (!_startSession(Mode.CollectForgotten, finishCallbackAddress, null, null))
			return false;

		try
		{
			// Each stored purchase adds a PURCHASED row, since the mode is CollectForgotten rather
			// than Restore; the session then closes to report them.
			for (int i=0; i < mForgottenPurchases.size(); i++)
				_applyPurchase(true, mForgottenPurchases.get(i));
			_closeSession();

			// Cleared only after a successful close; if applying throws, the purchases stay for a
			// later call.
			mForgottenPurchases.clear();
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occured: " + exc.getLocalizedMessage());
			_closeSession();
		}

		return true;
	}

	@Override
	public boolean restorePurchases(long finishCallbackAddress)
	{
		if (!_startSession(Mode.Restore, finishCallbackAddress, null, null))
			return false;

		try
		{
			// Restore only moves owned purchases into the forgotten store, so this session reports
			// no rows and a later collectForgotten delivers them.
			List<Purchase>	purchases = _queryAllPurchases();
			for (Purchase purchase: purchases)
			{
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					mForgottenPurchases.add(purchase);
			}
			_closeSession();
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + exc.getLocalizedMessage());
			_closeSession();
		}

		return true;
	}

	@Override
	public boolean consumePurchase(String productId, String dev_param, long finishCallbackAddress)
	{
		// Unlike the session calls, consuming ignores the session mode. Each failed check raises
		// its own error, and mListener.hasError() then decides whether to report failure.
		if (!mIsConnected)
			mListener.onError(Google_Error_BillingServiceNotConnected, "Fail to start consume for item: " + (productId != null ? productId : "null"));

		if (finishCallbackAddress == 0)
			mListener.onError(Google_Error_InvalidParam, "Finish callback address is invalid");

		if (AMTActivity.get() == null)
			mListener.onError(Google_Error_InvalidParam, "Activity not exists" );

		if (mListener.hasError())
		{
			mListener.onPurchaseConsumed(productId, false, dev_param, finishCallbackAddress );
			return false;
		}

		// Consume the purchase thru Google
		try
		{
			AMTActivity.log(TAG, "Consuming start for product: '" + productId);

			// Acts on the first PURCHASED purchase whose SKUs include productId. An already
			// acknowledged subscription is reported as consumed at once, an unacknowledged one is
			// acknowledged, and in-app items are consumed.
			List<Purchase>	purchases = _queryAllPurchases();
			for (Purchase purchase: purchases)
			{
				if (!purchase.getSkus().contains(productId))
					continue;

				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
				{
					if (_isSubscription(productId))
					{
						if (purchase.isAcknowledged())
							mListener.onPurchaseConsumed(productId, true, dev_param, finishCallbackAddress );
						else
							_consumeAsync(productId, purchase.getPurchaseToken(), dev_param, finishCallbackAddress);
					}
					else
						_consumeAsync(productId, purchase.getPurchaseToken(), dev_param, finishCallbackAddress);

					// True means a result was reported or will arrive through the async listener.
					return true;
				}
			}
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to consume product '" + productId + "', exception occured: " + exc.getLocalizedMessage() );
		}

		// Reached when no matching PURCHASED purchase exists or an exception occurred; the failure
		// is reported synchronously.
		AMTActivity.log(TAG, "Fail to consume product '" + productId);

		mListener.onPurchaseConsumed(productId, false, dev_param, finishCallbackAddress );
		return false;
	}

	@Override
	public boolean isSubscriptionSupported()
	{
		return mIsSubscriptionSupported;
	}

	@Override
	public boolean isSubscriptionUpdateSupported()
	{
		return mIsSubscriptionUpdateSupported;
	}

	@Override
	public boolean openSubscriptionSettings()
	{
		AMTActivity act = AMTActivity.get();
		if (act == null)
			return false;

		try
		{
			// Opens the store's subscription page for this app's bundle id; the method returns
			// false even when the page opens.
			String uri = "https://play.google.com/store/account/subscriptions?package=" + act.getAppParams().bundleId;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			act.startActivity(intent);
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Exception was thrown while opening subscription settings: " + exc.getLocalizedMessage());
			Toast.makeText(act.getApplicationContext(), "Cant open the browser", Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	@Override
	public String getErrorDesc( int error )
	{
		// Codes outside 21 to 27 map to the invalid-code text.
		if ( error == Google_Error_InvalidParam )
			return "Google Error: Invalid Param";
		else if ( error == Google_Error_InvalidState )
			return "Google Error: Invalid State";
		else if ( error == Google_Error_Unknown )
			return "Google Error: Unknown";
		else if ( error == Google_Error_BillingServiceNotConnected )
			return "Google: Service Not Connected";
		else if ( error == Google_Error_BillingServiceUnavailable )
			return "Google: Service Unavailable";
		else if ( error == Google_PurchasePending )
			return "Google: Purchase Is Pending";
		else if (error == Google_Cancelled_ByUser)
			return "Google: Cancelled By User";
		else
			return "Google: Invalid Error Code";
	}


	private void _consumeAsync(String productId, String purchaseToken, String dev_param, long finishCallbackAddress)
	{
		try
		{
			AMTActivity.log(TAG, "_consumeAsync()");

			// A token that is already queued is skipped with no callback for this call, so only
			// the first request for a token hears back.
			if (mTokensToBeConsumed == null)
				mTokensToBeConsumed = new HashSet<>();
			else if (mTokensToBeConsumed.contains(purchaseToken))
			{
				AMTActivity.log(TAG, "Token was already scheduled to be consumed - skipping...");
				return;
			}
			mTokensToBeConsumed.add(purchaseToken);

			// Subscriptions are acknowledged rather than consumed; in both branches success means
			// response code OK.
			if (_isSubscription(productId))
			{
				AcknowledgePurchaseParams 				acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
				AcknowledgePurchaseResponseListener 	acknowledgeResponseListener = result ->
				{
					AMTActivity.log(TAG, "onAcknowledgePurchaseResponse() skuId = " + productId + ", result.getResponseCode() = " + result.getResponseCode());
					mListener.onPurchaseConsumed(productId, result.getResponseCode() == BillingClient.BillingResponseCode.OK, dev_param, finishCallbackAddress );
				};

				mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResponseListener);
			}
			else
			{
				ConsumeResponseListener consumeResponseListener = (result, purchaseToken1) ->
				{
					AMTActivity.log(TAG, "onConsumeResponse() skuId = " + productId + ", purchaseToken = " + purchaseToken1 + ", result.getResponseCode() = " + result.getResponseCode());
					mListener.onPurchaseConsumed(productId, result.getResponseCode() == BillingClient.BillingResponseCode.OK, dev_param, finishCallbackAddress );
				};

				ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
				mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
			}
		}
		catch (Exception exc)
		{
			// Any synchronous failure is reported as an unsuccessful consume.
			mListener.onPurchaseConsumed(productId, false, dev_param, finishCallbackAddress );
		}
	}

	/**
	 * Runs the flow at once when connected, otherwise after one connection attempt. Missing SKU
	 * details trigger one details query, which re-enters here with requestMissedDetails false so
	 * there is no second query.
	 */
	public void _initiatePurchaseFlow(String skuId, String billingType, List<String> oldSkus, boolean requestMissedDetails)
    {
        AMTActivity.log(TAG, "initiatePurchaseFlow()");
        _executeServiceRequest(() ->
        {
            try
            {
				// Set before launching so that a later ERROR reply can be mapped to a
				// pending-purchase error.
				mIsPurchasingPendingProduct = mPendingProductSkus.contains(skuId);

				AMTActivity activity = AMTActivity.get();
                if (activity != null && mBillingClient != null)
                {
					SkuDetails skuDetails = _getPurchaseDetails(skuId);
					if (skuDetails != null)
					{
	                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
	                    builder.setSkuDetails(skuDetails);

	                    // For a subscription change, the token of a purchase that owns an old SKU
	                    // becomes the update source; each match overwrites the previous one, so
	                    // the last old SKU that has a purchase wins.
	                    if (billingType.equals(BillingClient.SkuType.SUBS) && oldSkus != null && !oldSkus.isEmpty())
						{
							AMTActivity.log(TAG, "WARNING: using old subscription SKU not tested yet! If all is ok, remove this line");

	                        if (oldSkus.size() > 1)
								AMTActivity.log(TAG, "Warning: Only one old sku can be applied!");

							List<Purchase> 	purchases = _queryAllPurchases();
							for (String oldSku: oldSkus)
							{
								for (Purchase purchase : purchases)
								{
									if (!purchase.getSkus().contains(oldSku))
										continue;

									BillingFlowParams.SubscriptionUpdateParams.Builder 	updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
									updateParams.setOldSkuPurchaseToken( purchase.getPurchaseToken() );
									builder.setSubscriptionUpdateParams(updateParams.build());
									break;
								}
							}
						}

						// On OK the session stays open; the purchases-updated listener records the
						// result and closes it.
						int responseCode = mBillingClient.launchBillingFlow(activity, builder.build()).getResponseCode();
						if (responseCode == BillingClient.BillingResponseCode.OK)
							return;

						AMTActivity.log(TAG, "launchBillingFlow() failed with response: " + responseCode);
					}
					else
					{
						if (requestMissedDetails)
						{
							List<String> skus = new ArrayList<>(Collections.singletonList(skuId));
							SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(billingType).build();
							// Returns without closing; the details listener either launches the
							// flow or ends the session.
							mBillingClient.querySkuDetailsAsync(params, new RequestMissedDetailsResponseListener(this, skuId, billingType, oldSkus));
							return;
						}
					}
                }

                mListener.onError(Google_Error_InvalidParam, "Initiate purchase flow failed");
            }
            catch (Exception exc)
            {
                mListener.onError(Google_Error_Unknown, "Initiate purchase flow exception: " + exc.getLocalizedMessage());
            }

            // Every failing path ends here, recording one CANCELED row for mProductId and closing
            // the session so the caller still gets its finish callback.
            _applyPurchase(false, null);
            _closeSession();
        });
    }

    /**
     * Linear search by exact SKU; returns null when the SKU is not cached.
     */
    SkuDetails _getPurchaseDetails(String productId)
	{
		for (int i = 0; i < mDetails.size(); i++)
		{
            SkuDetails skuDetails = mDetails.get(i);
			String skuId = skuDetails.getSku();
			if (skuId.equals(productId))
				return skuDetails;
		}

		return null;
	}

	/**
	 * Unknown SKUs give false, so an uncached subscription is handled as an in-app product.
	 */
	boolean _isSubscription(String skuId)
	{
		for (SkuDetails details: mDetails)
		{
			if ( details.getSku().equals(skuId) )
				return details.getType().equals(BillingClient.SkuType.SUBS);
		}

		return false;
	}

	/**
	 * Synchronous query of in-app purchases, then subscriptions. A failed type is skipped, and an
	 * exception stops the rest, so the result can be partial or empty but is never null.
	 */
	List<Purchase> _queryAllPurchases()
	{
		List<Purchase>	purchases = new ArrayList<>();

		try
		{
			Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				List<Purchase> purchases1 = purchasesResult.getPurchasesList();
				if (purchases1 != null)
					purchases.addAll(purchases1);
			}
			else
				AMTActivity.log(TAG, "Fail to query purchases 'inapps', response: " + purchasesResult.getResponseCode());

			purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
			if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				List<Purchase> purchases2 = purchasesResult.getPurchasesList();
				if (purchases2 != null)
					purchases.addAll(purchases2);
			}
			else
				AMTActivity.log(TAG, "Fail to query purchases 'subs', response: " + purchasesResult.getResponseCode());
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to query purchases, exception: " + exc.getLocalizedMessage());
		}

		return purchases;
	}








	boolean _startPurchaseImpl( String productId, String dev_param, String subsIdToReplace, long finishCallbackAddress, boolean bSubscription)
	{
		// A refused session has already sent a CANCELED finish for this product, or an empty one
		// if the id or param was null.
		if (!_startSession(Mode.Purchase, finishCallbackAddress, productId, dev_param))
			return false;

		try
		{
			mProductIsSubscription = bSubscription;

			if (bSubscription)
				_initiatePurchaseFlow(productId, BillingClient.SkuType.SUBS, subsIdToReplace != null && subsIdToReplace.length() > 0 ? new ArrayList<>(Collections.singletonList(subsIdToReplace)) : null, true);
			else
				_initiatePurchaseFlow(productId, BillingClient.SkuType.INAPP, null, true);
		}
		catch (Exception exc)
		{
			AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + exc.getLocalizedMessage());
			_closeSession();
		}

		return true;
	}

	/**
	 * Runs every check, so each problem raises its own onError. On failure it sends an empty or
	 * CANCELED finish for the mode unless the address is -1; on success it records mode, address
	 * and product. Example: a purchase started while another runs raises InvalidState and reports
	 * the new product as CANCELED.
	 */
	boolean _startSession(Mode mode, long finishCallbackAddress, String purchaseId, String dev_param )
	{
		AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + (purchaseId != null ? " and product '" + purchaseId + "'" : ""));

		boolean ok = true;

		if (!mIsConnected)
		{
			mListener.onError(Google_Error_BillingServiceNotConnected, "Fail to start session");

			if (mode == Mode.Purchase || mode == Mode.Restore)
			{
				String message = "Sorry, Google Billing Service is not available now.";
				AMTActivity act = AMTActivity.get();
				if (act != null)
				{
					GameCenter gc = act.getGameCenter();
					if (gc != null && !gc.isLoggedIn())
						message += " Please try to log in to Google Play Games.";
				}

				AMTRoot.showMessageBox("Warning", message, 0L);
			}

			ok = false;
		}

		if (isBusy())
		{
			mListener.onError(Google_Error_InvalidState, "System is busy. Mode: " + mMode );
			ok = false;
		}

		if (mode == Mode.Purchase || mode == Mode.Restore || mode == Mode.GetProductInfo || mode == Mode.CollectForgotten)
		{
		}
		else
		{
			AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
			mListener.onError(Google_Error_InvalidParam, "Invalid mode: " + mMode );
			ok = false;
		}

		if (finishCallbackAddress == 0)
		{
			mListener.onError(Google_Error_InvalidParam, "Invalid callback address");
			ok = false;
		}

		if (mode == Mode.Purchase )
		{
			if (purchaseId == null || purchaseId.equals("") || dev_param == null)
			{
				AMTActivity.log(TAG, "Invalid params for purchasing!");
				mListener.onError(Google_Error_InvalidParam, "Invalid product");
				ok = false;
			}
		}

		if (AMTActivity.get() == null)
		{
			AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
			mListener.onError(Google_Error_InvalidState, "Activity not exists" );
			ok = false;
		}

		if (!ok)
		{
			// -1 marks a request from the connection handler, which has no caller to notify.
			if (finishCallbackAddress != -1)
			{
				if (mode == Mode.Purchase)
				{
					if (purchaseId != null && dev_param != null)
						mListener.onPurchaseFinish(new String[]{purchaseId}, new PurchaseState[]{PurchaseState.CANCELED}, new String[]{dev_param}, new byte[][]{new byte[0]}, new String[0], finishCallbackAddress);
					else
						mListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][], new String[0], finishCallbackAddress);
				}
				else if (mode == Mode.CollectForgotten || mode == Mode.Restore)
				{
					mListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][], new String[0], finishCallbackAddress);
				}
				else if (mode == Mode.GetProductInfo)
				{
					mListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], new boolean[0], finishCallbackAddress);
				}
				else
					AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
			}
			else
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!" );

			return false;
		}

		mMode = mode;
		mFinishCallbackAddress = finishCallbackAddress;
		mProductId = purchaseId;

		return true;
	}

	private void _closeSession()
	{
		try
		{
			// Results for -1 sessions are dropped, but the lists and state are still reset below.
			if (mFinishCallbackAddress != -1)
			{
				if (mMode == Mode.Purchase || mMode == Mode.Restore || mMode == Mode.CollectForgotten)
					mListener.onPurchaseFinish(
							mPurchasingProductsData.toArray(new String[0]), mPurchasingStatesData.toArray(new PurchaseState[0]), mPurchasingItemsData.toArray(new String[0]), mPurchasingReceiptsData.toArray(new byte[0][]), mPurchasingAdditionalData.toArray(new String[0]),
							mFinishCallbackAddress);
				else if (mMode == Mode.GetProductInfo)
				{
					// Boxed flags are copied into the primitive array the listener expects.
					boolean []ownedSubscriptions = new boolean[mProductsRequestedOwnedSubscriptions.size()];
					for (int i=0; i<mProductsRequestedOwnedSubscriptions.size(); i++)
						ownedSubscriptions[i] = mProductsRequestedOwnedSubscriptions.get(i);

					mListener.onRequestProductInfoFinish(mProductsRequestedSkus.toArray(new String[0]), mProductsRequestedTitles.toArray(new String[0]), mProductsRequestedPrices.toArray(new String[0]), ownedSubscriptions, mFinishCallbackAddress);
				}
			}
		}
		catch ( Exception exc )
		{
			exc.printStackTrace();
			AMTActivity.log(TAG, "Exception '" + exc.getLocalizedMessage() + "' was thrown while call complete listener!" );
		}

		// State is reset even if the listener threw, so a close always leaves the center idle.
		mProductsRequestedSkus.clear();
		mProductsRequestedTitles.clear();
		mProductsRequestedPrices.clear();
		mProductsRequestedOwnedSubscriptions.clear();

		mPurchasingProductsData.clear();
		mPurchasingStatesData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		mPurchasingAdditionalData.clear();

		mFinishCallbackAddress = 0;
		mProductId = null;
		mProductIsSubscription = false;
		mMode = Mode.None;

		mIsPurchasingPendingProduct = false;
	}







	/**
	 * Appends one row to the five result lists. The product is the purchase's first SKU, else
	 * mProductId, else the text null. Success gives RESTORED in Restore mode and PURCHASED
	 * otherwise, and failure gives CANCELED. The receipt is the base64 signature, a bar, then the
	 * base64 JSON. Additional data appends a bar and the base64 details JSON when details are
	 * cached. Item data is always empty.
	 */
	private void _applyPurchase( boolean ok, Purchase purchase )
	{
		String purchasingProductData = null;
		if (purchase != null && !purchase.getSkus().isEmpty())
			purchasingProductData = purchase.getSkus().get(0);
		else
			purchasingProductData = mProductId;

		PurchaseState 	purchasingState = PurchaseState.CANCELED;
		String 			purchasingItemData = "";
		String 			purchasingReceiptData = "";
		String 			purchasingAdditionalData = "";

		if (purchasingProductData != null)
		{
			// A successful row clears that SKU from the pending list.
			if (ok && !mPendingProductSkus.isEmpty())
				mPendingProductSkus.remove(purchasingProductData);

			purchasingState = ok ? (mMode == Mode.Restore ? PurchaseState.RESTORED : PurchaseState.PURCHASED) : PurchaseState.CANCELED;
			if (purchase != null)
			{
				purchasingReceiptData = Base64.encodeToString(purchase.getSignature().getBytes(), Base64.DEFAULT);
				purchasingReceiptData += "|";
				purchasingReceiptData += Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);

				SkuDetails details = _getPurchaseDetails(purchasingProductData);
				if (details != null)
				{
					// Additional data is the receipt followed by the product details
					purchasingAdditionalData = purchasingReceiptData + "|" + Base64.encodeToString(details.getOriginalJson().getBytes(), Base64.DEFAULT);
				}
			}
		}

		mPurchasingProductsData.add(purchasingProductData != null ? purchasingProductData : "null");
		mPurchasingStatesData.add(purchasingState);
		mPurchasingItemsData.add(purchasingItemData );
		mPurchasingReceiptsData.add(purchasingReceiptData.getBytes());
		mPurchasingAdditionalData.add(purchasingAdditionalData);
	}



	/**
	 * When disconnected, the runnable runs after the connection attempt finishes, whether or not
	 * it connected.
	 */
	private void _executeServiceRequest(Runnable runnable)
	{
		AMTActivity.log(TAG, "_executeServiceRequest() mIsServiceConnected = " + mIsConnected);

		if (mIsConnected)
			runnable.run();
		else
		{
			// If billing service was disconnected, we try to reconnect 1 time.
			AMTActivity.log(TAG, "_executeServiceRequest() ERROR service isnt connected.");
			_startServiceConnection(runnable);
		}
	}

	/**
	 * Each call starts a new connection attempt; executeOnFinish runs after setup finishes
	 * whatever the result.
	 */
	private void _startServiceConnection(final Runnable executeOnFinish)
	{
		AMTActivity.log(TAG, "startServiceConnection()");
		mBillingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				AMTActivity.log(TAG, "onBillingSetupFinished() Response code: " + billingResult.getResponseCode());

				// The BillingClient is ready. You can query purchases here.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && mBillingClient != null)
				{
					mIsConnected = true;
					// Each support flag needs both the constructor flag and an OK feature check.
					mIsSubscriptionSupported = mInitialParam_subsSupported && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
					mIsSubscriptionUpdateSupported = mInitialParam_subsSupported && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() == BillingClient.BillingResponseCode.OK;

					if (mProductsToRequestAfterServiceBecomeConnected.length > 0 ||
						mSubsToRequestAfterServiceBecomeConnected.length > 0)
					{
						// Try to request product info now - if possible.
						requestProductInfo(mProductsToRequestAfterServiceBecomeConnected, mSubsToRequestAfterServiceBecomeConnected, -1);
					}
				}

				if (executeOnFinish != null)
					executeOnFinish.run();
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				AMTActivity.log(TAG, "onBillingServiceDisconnected()");
				// Only marks the service as disconnected; the next onResume or service request
				// reconnects.
				mIsConnected = false;
			}
		});
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }
}
