/*
 * Defines the contract between PurchaseCenter and a store-specific billing backend. PurchaseCenter
 * calls the lifecycle and request methods, and the backend reports back through the
 * CompleteListener it received in init. Each request carries an observer value that the backend
 * must return unchanged in the matching listener callback.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface PurchaseCenter_impl_base
{
  /**
   * The listener must be kept and used for all later results and errors.
   */
  public void init(CompleteListener listener);
  
  public void destroy();
  
  public void onStart(AMTActivity activity);
  
  public void onStop();
  
  public void onPause();
  
  public void onResume();
  
  public void onActivityResult(int requestCode, int resultCode, Intent data);
  
  public boolean isBusy();
  
  public boolean requestProductInfo(String[] products, String[] subscriptionProducts, long observer);
  
  public boolean startPurchase(String product, String productDevPayload, long observer);
  
  public boolean startSubscribe(String subscriptionProduct, String subscriptionProductToReplace, String productDevPayload, long observer);
  
  public boolean consumePurchase(String product, String token, long observer);
  
  public boolean restorePurchases(long observer);
  
  public boolean collectForgotten(long observer);
  
  public boolean isSubscriptionSupported();
  
  public boolean isSubscriptionUpdateSupported();
  
  public boolean openSubscriptionSettings();
  
  public String getErrorDesc(int errorCode);
  
  public static interface CompleteListener
  {
    public void onInitializationComplete();
    
    public void onRequestProductInfoFinish(String[] products, String[] localizedTitles, String[] localizedPrices, boolean[] ownedSubscriptions, long observer);
    
    public void onPurchaseFinish(String[] products, PurchaseCenter_impl_base.PurchaseState[] purchaseStates, String[] itemsData, byte[][] receipts, String[] additionalData, long observer);
    
    public void onPurchaseConsumed(String product, boolean completed, String token, long observer);
    
    public void onError(int errorCode, String message);
    
    /**
     * Lets the backend ask whether an error was already recorded for the current operation.
     */
    public boolean hasError();
  }
  
  /**
   * PurchaseCenter turns these into ints for AMTRoot: PURCHASED is 1, RESTORED is 2, and CANCELED
   * is 0.
   */
  public static enum PurchaseState
  {
    PURCHASED,  CANCELED,  RESTORED;
  }
}
