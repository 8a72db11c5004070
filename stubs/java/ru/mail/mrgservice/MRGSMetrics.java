package ru.mail.mrgservice;

import android.util.Log;

/** Stand-in for MRGS's metrics (not served): logs the purchase. */
public class MRGSMetrics {
    public static void addPurchase(MRGSPurchaseEvent event) {
        Log.i(MRGService.TAG, "purchase " + event.orderId + " " + event.currency + " " + event.signature);
    }
}
