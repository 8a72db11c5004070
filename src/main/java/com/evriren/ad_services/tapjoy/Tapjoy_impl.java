/*
 * Connects the app to Tapjoy and drives one content placement and the user's virtual currency
 * balance. init reuses or opens the SDK connection, then requests the placement named by
 * params[1]. Each connect success and each content dismissal fetches the balance and asks for new
 * content. Balance responses are cached in mCurrencyBalance and announced to the engine on the
 * game thread. spend then spends the whole cached balance and hands the amount spent back through
 * AMTRoot.onTapjoySpendCurrency with the caller's address. show dereferences mPlacement, so before
 * init succeeds it hits the catch and returns false.
 */
package com.evriren.ad_services.tapjoy;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.ad_services.AdServicesHelper;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

/**
 * Implements the balance listener itself, so the same object can be passed to
 * Tapjoy.getCurrencyBalance from init and from the listeners.
 */
public class Tapjoy_impl implements Tapjoy_impl_base, TJGetCurrencyBalanceListener {
    private static String TAG = "AMTTapjoy_impl";

    private TJPlacement mPlacement = null;
    /**
     * Set true by onContentReady or by requestContent when content is already loaded. Cleared by
     * show right after showContent, so isReady stays false until fresh content arrives.
     */
    private boolean mIsReady = false;

    /**
     * Last balance Tapjoy reported, from either a balance response or a spend response. It is 0
     * until the first response, which keeps isReadyToSpend false.
     */
    private int mCurrencyBalance = 0;
    /**
     * Engine-side address from the latest spend call. It is passed back with the result and then
     * reset to 0, so each address is delivered once.
     */
    private long mSpendCallbackAddress = 0L;

    @Override
    public boolean init(AMTActivity activity) {
        try {
            // params[0] goes to connect and params[1] names the placement. With fewer than two
            // entries this throws, and the catch below reports the failure.
            final String[] params = AdServicesHelper.getTapjoyParams();

            // Empty: connect is called without any extra options.
            Hashtable connectFlags = new Hashtable();

            Tapjoy.setActivity(activity);

            // Captured here because inside the anonymous listeners `this` means the listener, not
            // this class.
            final TJGetCurrencyBalanceListener getCurrencyBalanceListener = this;

            mPlacement = Tapjoy.getPlacement(params[1],
                    new TJPlacementListener() {
                        @Override
                        public void onRequestSuccess(TJPlacement placement) {
                            AMTActivity.log(TAG, "onRequestSuccess.");
                        }

                        @Override
                        public void onRequestFailure(TJPlacement placement, TJError error) {
                            AMTActivity.log(TAG, "onRequestFailure.");
                        }

                        @Override
                        public void onContentReady(TJPlacement placement) {
                            AMTActivity.log(TAG, "onContentReady.");

                            // mIsReady is set only when the placement itself confirms content is
                            // loaded.
                            if (placement.isContentReady()) {
                                mIsReady = true;
                            }
                        }

                        @Override
                        public void onContentShow(TJPlacement placement) {
                            AMTActivity.log(TAG, "onContentShow.");
                        }

                        @Override
                        public void onContentDismiss(TJPlacement placement) {
                            AMTActivity.log(TAG, "onContentDismiss.");

                            // Refreshes the balance after every dismissal. The answer arrives in
                            // onGetCurrencyBalanceResponse, which updates the cache and notifies
                            // the engine.
                            Tapjoy.getCurrencyBalance(getCurrencyBalanceListener);

                            // Request the next content right after dismissal
                            requestContent();
                        }

                        @Override
                        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                            AMTActivity.log(TAG, "onPurchaseRequest.");
                        }

                        @Override
                        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                            AMTActivity.log(TAG, "onRewardRequest.");
                        }

                        @Override
                        public void onClick(TJPlacement placement) {
                            AMTActivity.log(TAG, "onClick.");
                        }
                    });

            // When the SDK is already connected, the balance fetch and content request run at
            // once. Otherwise the same two calls wait for onConnectSuccess.
            if (Tapjoy.isConnected()) {
                Tapjoy.getCurrencyBalance(this);

                requestContent();
            } else {
                Tapjoy.connect(activity.getApplicationContext(), params[0], connectFlags, new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        AMTActivity.log(TAG, "onConnectSuccess");

                        Tapjoy.getCurrencyBalance(getCurrencyBalanceListener);

                        requestContent();
                    }

                    @Override
                    public void onConnectFailure() {
                        // Nothing is retried here. Without a connection this init requests no
                        // content or balance, so isReady and isReadyToSpend stay false.
                        AMTActivity.log(TAG, "onConnectFailure");
                    }
                });
            }

            // True means only that setup was issued; connecting and loading content finish later
            // in the callbacks.
            return true;
        }

        catch (Exception e) {
            AMTActivity.log(TAG, "init exception: " + e.getLocalizedMessage());

            return false;
        }
    }

    @Override
    public boolean show() {
        try {
            AMTActivity.log(TAG, "show.");

            // Asks the placement directly instead of trusting mIsReady, so stale flags cannot
            // trigger showContent.
            if (mPlacement.isContentReady()) {
                AMTActivity.log(TAG, "isContentReady true.");

                mPlacement.showContent();

                mIsReady = false;

                return true;
            }
            else {
                AMTActivity.log(TAG, "isContentReady false.");

                return false;
            }

        } catch (Exception exception) {
            AMTActivity.log(TAG, "show exception: " + exception.getLocalizedMessage());

            return false;
        }
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public boolean isReadyToSpend() {
        // Example: a cached balance of 5 gives true; 0, or no response yet, gives false.
        return mCurrencyBalance > 0;
    }

    @Override
    public boolean spend(long callbackAddress) {
        try {
            AMTActivity.log(TAG, "spend.");

            mSpendCallbackAddress = callbackAddress;

            // Snapshot taken before the async call so the amount spent can be derived. Example:
            // old 50, response balance 0, so 50 is reported to the engine.
            final int oldCurrencyBalance = mCurrencyBalance;

            AMTActivity.log(TAG, "spend oldCurrencyBalance = " + oldCurrencyBalance);

            Tapjoy.spendCurrency(mCurrencyBalance, new TJSpendCurrencyListener() {
                @Override
                public void onSpendCurrencyResponse(String currencyName, int balance) {
                    try {
                        AMTActivity.log(TAG, currencyName + ": " + balance);

                        mCurrencyBalance = balance;

                        AMTActivity.log(TAG, "spend newCurrencyBalance = " + mCurrencyBalance);

                        final int spendedCurrency = oldCurrencyBalance - mCurrencyBalance;

                        AMTActivity activity = AMTActivity.get();

                        // With no activity the engine is not notified and mSpendCallbackAddress
                        // keeps its value.
                        if (activity != null) {
                            activity.runInGameThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again when the runnable runs on the game thread; if
                                    // the activity is gone by then, the callback is skipped.
                                    AMTActivity activity = AMTActivity.get();

                                    if (activity != null) {
                                        AMTActivity.log(TAG, "spend spendedCurrency = " + spendedCurrency);

                                        AMTRoot.onTapjoySpendCurrency(mSpendCallbackAddress, spendedCurrency);

                                        mSpendCallbackAddress = 0L;
                                    }
                                }
                            });
                        }
                    } catch (Exception exception) {
                        AMTActivity.log(TAG, "spendCurrency exception: " + exception.getLocalizedMessage());
                    }
                }

                @Override
                public void onSpendCurrencyResponseFailure(String error) {
                    // Nothing was spent: the engine is told so and the address is cleared.
                    AMTActivity.log(TAG, "spendCurrency error: " + error);
                    AMTActivity activity = AMTActivity.get();
                    if (activity != null)
                        activity.runInGameThread(() -> {
                            AMTRoot.onTapjoySpendCurrency(mSpendCallbackAddress, 0);
                            mSpendCallbackAddress = 0L;
                        });
                }
            });

        } catch (Exception exception) {
            AMTActivity.log(TAG, "spend exception: " + exception.getLocalizedMessage());
        }

        // Always true, whether or not the spend request was issued.
        return true;
    }

    /**
     * Called from init when already connected, from onConnectSuccess, and after each dismissal.
     * Connection state is re-checked here each time.
     */
    private void requestContent(){
        try {
            // If Tapjoy has finished connecting
            if (Tapjoy.isConnected()) {
                // If we already have content
                if (mPlacement.isContentReady()){
                    AMTActivity.log(TAG, "requestContent() mPlacement.isContentReady() true.");

                    // Content is already loaded, so the placement is marked ready without issuing
                    // another request.
                    mIsReady = true;
                } else { // If we have no content
                    AMTActivity.log(TAG, "requestContent() mPlacement.isContentReady() false.");

                    mPlacement.requestContent();
                }
            } else {
                AMTActivity.log(TAG, "Tapjoy SDK must finish connecting before requesting content.");
            }
        }

        catch (Exception e) {
            AMTActivity.log(TAG,"requestContent exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onGetCurrencyBalanceResponse(String currencyName, int currencyBalance) {
        AMTActivity.log(TAG, "getCurrencyBalance returned " + currencyName + ":" + currencyBalance);

        // The engine is told only that the balance changed; the value itself stays in
        // mCurrencyBalance, which isReadyToSpend and spend read.
        mCurrencyBalance = currencyBalance;

        AMTActivity activity = AMTActivity.get();

        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTActivity.log(TAG, "getCurrencyBalance = " + mCurrencyBalance);

                    AMTRoot.onTapjoyUpdateCurrency();
                }
            });
        }
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String error) {
        // On failure the previously cached balance is kept unchanged.
        AMTActivity.log(TAG, "getCurrencyBalance error: " + error);
    }
}
