package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy offerwall SDK (not served): connecting with a non-empty SDK key
 * succeeds; the currency balance starts at the system property ww2.tapjoy.balance (default 0) and
 * spending lowers it, refused past the balance. Callbacks come on the main thread.
 */
public class Tapjoy {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final String CURRENCY = "coins";

    private static boolean msConnected = false;
    private static Integer msBalance = null;

    public static void setActivity(Activity activity) { }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    public static boolean isConnected() {
        return msConnected;
    }

    /**
     * Succeeds for any non-empty key without a network call; context and flags are ignored.
     */
    public static void connect(Context context, String sdkKey, Hashtable flags, TJConnectListener listener) {
        MAIN.post(() -> {
            msConnected = sdkKey != null && !sdkKey.isEmpty();
            if (msConnected)
                listener.onConnectSuccess();
            else
                listener.onConnectFailure();
        });
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        MAIN.post(() -> {
            if (msConnected)
                listener.onGetCurrencyBalanceResponse(CURRENCY, balance());
            else
                listener.onGetCurrencyBalanceResponseFailure("Not connected");
        });
    }

    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        MAIN.post(() -> {
            if (!msConnected)
                listener.onSpendCurrencyResponseFailure("Not connected");
            else if (amount < 0 || amount > balance())
                listener.onSpendCurrencyResponseFailure("Balance too low");
            else {
                msBalance = balance() - amount;
                listener.onSpendCurrencyResponse(CURRENCY, msBalance);
            }
        });
    }

    /**
     * Read once from the system property, then kept only in memory for the process, where Tapjoy
     * keeps balances on its servers.
     */
    private static int balance() {
        if (msBalance == null)
            msBalance = Integer.getInteger("ww2.tapjoy.balance", 0);
        return msBalance;
    }
}
