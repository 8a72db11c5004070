package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * Contract for a platform billing backend. PurchaseCenter owns one instance and passes itself as
 * the CompleteListener.
 */
public abstract interface PurchaseCenter_impl_base
{
  public abstract void init(CompleteListener listener);
  
  public abstract void destroy();
  
  public abstract void onStart(AMTActivity activity);
  
  public abstract void onStop();
  
  public abstract void onPause();
  
  public abstract void onResume();
  
  public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
  
  public abstract boolean isBusy();
  
  /**
   * Outcomes of these requests reach the caller through CompleteListener callbacks, keyed by the
   * observer value.
   */
  public abstract boolean requestProductInfo(String[] products, String[] productDevPayloads, long observer);
  
  public abstract boolean startPurchase(String product, String productDevPayload, long observer);
  
  public abstract boolean startSubscribe(String subscriptionProduct, String test, String productDevPayload, long observer);
  
  public abstract boolean consumePurchase(String product, String token, long observer);
  
  public abstract boolean restorePurchases(long observer);
  
  public abstract boolean collectForgotten(long observer);
  
  public abstract boolean isSubscriptionSupported();
  
  public abstract boolean isSubscriptionUpdateSupported();
  
  public abstract boolean openSubscriptionSettings();
  
  public abstract String getErrorDesc(int errorCode);
  
  /**
   * Report an error through onError before the matching finish callback, because PurchaseCenter
   * attaches the recorded code to the next result.
   */
  public static abstract interface CompleteListener
  {
    public abstract void onInitializationComplete();
    
    public abstract void onRequestProductInfoFinish(String[] products, String[] localizedDescriptions, String[] localizedPrices, boolean[] subscriptions, long observer);
    
    public abstract void onPurchaseFinish(String[] products, PurchaseCenter_impl_base.PurchaseState[] purchaseStates, String[] orderIds, byte[][] packageNames, String[] productDevPayloads, long observer);
    
    public abstract void onPurchaseConsumed(String product, boolean completed, String token, long observer);
    
    public abstract void onError(int errorCode, String message);
    
    public abstract boolean hasError();
  }
  
  /**
   * PurchaseCenter sends PURCHASED as 1, RESTORED as 2 and every other value as 0, so any added
   * constant reaches the engine as 0.
   */
  public static enum PurchaseState
  {
    PURCHASED,  CANCELED,  RESTORED;
    
    private PurchaseState() {}
  }
}
