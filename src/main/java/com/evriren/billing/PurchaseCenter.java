/*
 * Wraps a platform billing backend obtained from AMTActivity and turns its results into calls on
 * AMTRoot, made on the game thread. The constructor binds the backend and hands it this object as
 * its CompleteListener. Request methods pass through to the backend, and the backend answers
 * through the listener methods here. The shared field mErrorCode is cleared when each request
 * starts and also when its result is delivered, and onError keeps only the first code it sees in
 * between. When there is no backend, requests do nothing, queries return false, and the
 * initialization callback runs at once.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseCenter implements PurchaseCenter_impl_base.CompleteListener
{
  /**
   * Stays null when there is no activity or the activity offers no backend; every method checks it
   * before using it.
   */
  private PurchaseCenter_impl_base mImpl = null;
  /**
   * Holds the initialization callback until onInitializationComplete runs it once and clears it.
   */
  private Runnable mInitializationFinishCallback = null;
  
  public PurchaseCenter(Runnable initializationFinishCallback)
  {
    AMTActivity activity = AMTActivity.get();
    if (activity != null)
    {
      this.mImpl = activity.getPurchaseObserverImpl();
    }
    if (this.mImpl != null)
    {
      // Stored before init(this) so that a backend which finishes initializing inside init still
      // finds the callback.
      this.mInitializationFinishCallback = initializationFinishCallback;
      this.mImpl.init(this);
      if (activity != null)
      {
        // Replays the lifecycle state the activity already reached, so a backend created after
        // onStart or onResume does not miss those calls.
        if (activity.isStarted()) {
          this.mImpl.onStart(activity);
        }
        if (activity.isActivated()) {
          this.mImpl.onResume();
        }
      }
    }
    else
    {
      // With no backend nothing will ever call onInitializationComplete, so the caller is released
      // here, during construction.
      if (initializationFinishCallback != null) {
        initializationFinishCallback.run();
      }
    }
  }
  
  public void destroy()
  {
    if (this.mImpl != null) {
      this.mImpl.destroy();
    }
  }
  
  public void onStart(AMTActivity activity)
  {
    if (this.mImpl != null) {
      this.mImpl.onStart(activity);
    }
  }
  
  public void onStop()
  {
    if (this.mImpl != null) {
      this.mImpl.onStop();
    }
  }
  
  public void onResume()
  {
    if (this.mImpl != null) {
      this.mImpl.onResume();
    }
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (this.mImpl != null) {
      this.mImpl.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  /**
   * Builds a dialog that cannot be cancelled and uses the current AMTActivity as its context. A
   * null OK listener means the button only dismisses it.
   */
  public static Dialog createDialog(int titleResourceId, int messageResourceId)
  {
    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(AMTActivity.get());
    dlgBuilder.setTitle(titleResourceId);
    dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    dlgBuilder.setMessage(messageResourceId);
    dlgBuilder.setCancelable(false);
    dlgBuilder.setPositiveButton(android.R.string.ok, null);
    return dlgBuilder.create();
  }
  
  /**
   * Each request clears mErrorCode first, so an error from an earlier operation is not reported
   * with this one.
   */
  public void requestProductInfo(String[] products, String[] subscriptionProducts, long observer)
  {
    this.mErrorCode = 0;
    if (this.mImpl != null) {
      this.mImpl.requestProductInfo(products, subscriptionProducts, observer);
    }
  }
  
  public void startPurchase(String product, String productDevPayload, long observer)
  {
    this.mErrorCode = 0;
    if (this.mImpl != null) {
      this.mImpl.startPurchase(product, productDevPayload, observer);
    }
  }
  
  public void consumePurchase(String product, String token, long observer)
  {
    this.mErrorCode = 0;
    if (this.mImpl != null) {
      this.mImpl.consumePurchase(product, token, observer);
    }
  }
  
  public void restorePurchases(long observer)
  {
    this.mErrorCode = 0;
    if (this.mImpl != null) {
      this.mImpl.restorePurchases(observer);
    }
  }
  
  public void startSubscribe(String subscriptionProduct, String subscriptionProductToReplace, String productDevPayload, long observer)
  {
    this.mErrorCode = 0;
    if (this.mImpl != null) {
      this.mImpl.startSubscribe(subscriptionProduct, subscriptionProductToReplace, productDevPayload, observer);
    }
  }
  
  public void collectForgotten(long observer)
  {
    this.mErrorCode = 0;
    if (this.mImpl != null) {
      this.mImpl.collectForgotten(observer);
    }
  }
  
  /**
   * Clearing after the run makes repeated completion notices harmless.
   */
  public void onInitializationComplete()
  {
    if (this.mInitializationFinishCallback != null)
    {
      this.mInitializationFinishCallback.run();
      this.mInitializationFinishCallback = null;
    }
  }
  
  /**
   * Clears any pending error without passing it on. If there is no activity, the result is
   * dropped.
   */
  public void onRequestProductInfoFinish(final String[] products, final String[] localizedTitles, final String[] localizedPrices, final boolean[] ownedSubscriptions, final long observer)
  {
    this.mErrorCode = 0;
    AMTActivity activity = AMTActivity.get();
    if (activity != null) {
      activity.runInGameThread(new Runnable()
      {
        public void run()
        {
          AMTRoot.onPurchaseRequestProductInfoFinish(products, localizedTitles, localizedPrices, ownedSubscriptions, observer);
        }
      });
    }
  }
  
  public void onPurchaseFinish(final String[] products, PurchaseCenter_impl_base.PurchaseState[] purchaseStates, final String[] itemsData, final byte[][] receipts, final String[] additionalData, final long observer)
  {
    // The code is captured and reset before switching threads, so the game-thread runnable sees
    // the value from this operation even if a new request resets the field.
    final int localErrorCode = this.mErrorCode;
    
    this.mErrorCode = 0;
    int[] localPurchaseStates = new int[purchaseStates.length];
    for (int i = 0; i < purchaseStates.length; i++)
    {
      // Maps each state to an int for AMTRoot: PURCHASED is 1, RESTORED is 2, and CANCELED or null
      // is 0. For example, [PURCHASED, CANCELED, RESTORED] becomes [1, 0, 2].
      localPurchaseStates[i] = (purchaseStates[i] == PurchaseCenter_impl_base.PurchaseState.PURCHASED ? 1 : purchaseStates[i] == PurchaseCenter_impl_base.PurchaseState.RESTORED ? 2 : 0);
    }
    AMTActivity activity = AMTActivity.get();
    // The error code was already reset above, so an error is lost when there is no activity.
    if (activity == null) {
      return;
    }
    activity.runInGameThread(new Runnable()
    {
      public void run()
      {
        AMTRoot.onPurchaseFinish(products, localPurchaseStates, itemsData, receipts, additionalData, observer, localErrorCode);
      }
    });
  }
  
  public void onPurchaseConsumed(final String product, final boolean completed, final String token, final long observer)
  {
    final int localErrorCode = this.mErrorCode;
    this.mErrorCode = 0;
    AMTActivity activity = AMTActivity.get();
    if (activity == null) {
      return;
    }
    activity.runInGameThread(new Runnable()
    {
      public void run()
      {
        AMTRoot.onPurchaseConsumed(product, completed, token, observer, localErrorCode);
      }
    });
  }
  
  /**
   * Zero means no error. It is written by onError, read by hasError, and snapshotted by the finish
   * callbacks.
   */
  private int mErrorCode = 0;
  
  public void onError(int errorCode, String message)
  {
    // Only the first error since the last reset is kept; later ones are logged and ignored.
    if (this.mErrorCode != 0)
    {
      AMTActivity.log("amt_Bil", "Attempt to rewrite error code from " + this.mErrorCode + " to " + errorCode);
      return;
    }
    this.mErrorCode = errorCode;
    String errorCodeDesc = this.mImpl.getErrorDesc(errorCode);
    String msg = "Purchase error: " + (errorCodeDesc == null ? "null" : errorCodeDesc);
    if (message != null) {
      msg = msg + ". Additional info: " + message;
    }
    AMTActivity.log("amt_Bil", msg);
  }
  
  public boolean hasError()
  {
    return this.mErrorCode != 0;
  }
  
  public boolean isSubscriptionSupported()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.isSubscriptionSupported();
  }
  
  public boolean isSubscriptionUpdateSupported()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.isSubscriptionUpdateSupported();
  }
  
  public boolean openSubscriptionSettings()
  {
    if (this.mImpl == null) {
      return false;
    }
    return this.mImpl.openSubscriptionSettings();
  }
  
  /**
   * Holds the same string that onError passes literally to AMTActivity.log.
   */
  protected static final String TAG = "amt_Bil";
}
