package com.evriren.billing;

import static com.evriren.stub.DeviceStandIn.answer;
import static com.evriren.stub.DeviceStandIn.idle;
import static com.evriren.stub.DeviceStandIn.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.stub.DeviceStandIn;
import com.mivadex.TrenchAssault.WW2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Purchases from the engine's calls to its callbacks, on the real billing library.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private ActivityController<WW2Activity> mGame;

    @Before
    public void startGame() {
        // Drops lines left from an earlier test; the second call below drops the startup's own
        // lines, so each answer holds only what a test's call produced.
        DeviceStandIn.forgetReceived();
        mGame = DeviceStandIn.start(1080, 1920);
        DeviceStandIn.forgetReceived();
    }

    @After
    public void finishGame() {
        DeviceStandIn.finish(mGame);
    }

    @Test
    public void withoutAStoreEveryCallStillAnswersWithItsError() {
        // Without a store the info answer has empty lists and keeps the callback 11; each later
        // answer ends with its callback and 24.
        AMTRoot.purchaseRequestProductInfo(new String[] {"gold"}, new String[] {"vip"}, 11);
        assertEquals("onPurchaseRequestProductInfoFinish([], [], [], [], 11)\n", answer(mGame.get()));
        AMTRoot.purchaseStart("gold", "payload", 12);
        assertEquals("onPurchaseFinish([gold], [0], [payload], [], [], 12, 24)\n", answer(mGame.get()));
        // purchaseStart also shows a dialog to the user, checked here by the start of its message.
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(box).getMessage().toString().startsWith("Sorry, Google Billing Service is not available now."));
        AMTRoot.purchaseConsume("gold", "token", 13);
        assertEquals("onPurchaseConsumed(gold, false, token, 13, 24)\n", answer(mGame.get()));
        AMTRoot.purchaseRestore(14);
        assertEquals("onPurchaseFinish([], [], [], [], [], 14, 24)\n", answer(mGame.get()));
        AMTRoot.purchaseCollectForgotten(15);
        assertEquals("onPurchaseFinish([], [], [], [], [], 15, 24)\n", answer(mGame.get()));
        assertFalse(AMTRoot.purchaseIsSubscriptionSupported());
    }

    /** The store, played by the test: the one place where something is paid. */
    static class StoreForTests extends BillingClient {
        /**
         * Names of store calls in the order made, such as "details inapp [gold]" then "launch";
         * tests compare the list whole or by containment.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The catalog: querySkuDetailsAsync and ofType look up products and their types here.
         */
        final List<SkuDetails> details = new ArrayList<>();
        /**
         * Purchases the user owns; tests add to this list before the app asks.
         */
        final List<Purchase> purchases = new ArrayList<>();
        /**
         * Params of the last launchBillingFlow, searched by the subscription replacement test.
         */
        BillingFlowParams launched;

        static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        /**
         * Owned purchases whose skus include a catalog product of the given type; with the catalog
         * from openStore, a "vip" purchase is returned for "subs" and not for "inapp".
         */
        List<Purchase> ofType(String type) {
            List<Purchase> list = new ArrayList<>();
            for (Purchase p : purchases)
                for (SkuDetails d : details)
                    if (p.getSkus().contains(d.getSku()) && d.getType().equals(type))
                        list.add(p);
            return list;
        }

        /**
         * Always connected, and every feature is reported supported, so the app sees a ready
         * store.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.OK); }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            launched = params;
            calls.add("launch");
            return result(BillingResponseCode.OK);
        }
        @Override public Purchase.PurchasesResult queryPurchases(String type) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ofType(type));
        }
        /**
         * Listeners are answered at once on the calling thread, so the result reaches the app
         * before the call returns.
         */
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            calls.add("acknowledge " + params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            calls.add("consume " + params.getPurchaseToken());
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
        }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), ofType(type));
        }
        /**
         * Answers only catalog entries that match both the requested skus and the requested type:
         * asking subs for [gold] returns an empty list.
         */
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            calls.add("details " + params.getSkuType() + " " + params.getSkusList());
            List<SkuDetails> list = new ArrayList<>();
            for (SkuDetails d : details)
                if (params.getSkusList().contains(d.getSku()) && d.getType().equals(params.getSkuType()))
                    list.add(d);
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
        }
        /**
         * Reports setup as finished with OK right away.
         */
        @Override public void startConnection(BillingClientStateListener listener) {
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }
        @Override public boolean isReady() { return true; }
    }

    private StoreForTests mStore;
    /**
     * The app's own purchase listener, taken from its real client; tests deliver purchase results
     * through it.
     */
    private PurchasesUpdatedListener mUpdates;

    /**
     * Reads the field as declared on type rather than on owner's class, so a field declared on a
     * superclass, such as PurchaseCenter's mImpl, can be reached.
     */
    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The first of o and the objects held in its billing-library fields that match accepts. */
    private static Object find(Object o, Predicate<Object> match, int depth) throws IllegalAccessException {
        // The predicate sees o before the null check; both predicates used here reject null, so
        // null is never returned as a match.
        if (match.test(o))
            return o;
        // Only billing library objects are opened, and depth caps the descent: with depth 4 the
        // search reaches objects up to four fields below the client.
        if (o == null || depth == 0 || !o.getClass().getName().startsWith("com.android.billingclient"))
            return null;
        // Walks up the class chain so that fields inherited from library superclasses are searched
        // too.
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                // Primitives can't match an object predicate, and statics are not part of this
                // object's state.
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                Object found = find(f.get(o), match, depth - 1);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void openStore() throws Exception {
        // The purchase center of the current activity, then its implementation, whose field is
        // declared on PurchaseCenter.
        Object center = field(AMTActivity.get(), AMTActivity.class, "mPurchaseCenter");
        PurchaseCenter_impl_google impl = (PurchaseCenter_impl_google) field(center, PurchaseCenter.class, "mImpl");
        // The listener the app gave the real client, found where the client keeps it.
        mUpdates = (PurchasesUpdatedListener) find(impl.mBillingClient, PurchasesUpdatedListener.class::isInstance, 4);
        // The listener has to be taken before the swap, because the test store keeps none and
        // tests call it directly to deliver purchases.
        mStore = new StoreForTests();
        // One in-app product and two subscriptions; vip and vip2 serve the replacement test.
        mStore.details.add(new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"title\":\"Gold\",\"price\":\"$1.99\"}"));
        mStore.details.add(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"price\":\"$4.99\"}"));
        mStore.details.add(new SkuDetails("{\"productId\":\"vip2\",\"type\":\"subs\",\"title\":\"VIP 2\",\"price\":\"$9.99\"}"));
        impl.mBillingClient = mStore;
        // Calls the implementation's resume, as the activity would, with the test store now in
        // place.
        impl.onResume();
    }

    /**
     * The state number goes into the JSON as given; the tests use 0 for owned purchases and 4 for
     * the t-pending one. The signature is always "sig".
     */
    private static Purchase purchase(String sku, String token, int state) throws Exception {
        return new Purchase("{\"orderId\":\"order-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + ",\"acknowledged\":false}", "sig");
    }

    private static String receipt(Purchase p) {
        // Base64.DEFAULT breaks lines and ends with a newline, and each newline becomes the four
        // characters \x0a, the form the engine's log shows. For example, the signature "sig"
        // encodes to "c2ln" plus a newline, giving "c2ln\x0a|".
        return Base64.encodeToString("sig".getBytes(), Base64.DEFAULT).replace("\n", "\\x0a") + "|"
                + Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.DEFAULT).replace("\n", "\\x0a");
    }

    /** PURCHASED with the receipt, then the receipt and the product's details as additional data. */
    private void assertPurchased(Purchase p, long callback) {
        String log = answer(mGame.get());
        // Product gold, state 1, an empty payload field and the escaped receipt, then additional
        // data that opens with the receipt in raw form, followed by "|" and the product details,
        // which are not compared.
        assertTrue(log, log.startsWith("onPurchaseFinish([gold], [1], [], [" + receipt(p) + "], [" + receipt(p).replace("\\x0a", "\n") + "|"));
        // The answer ends with the engine's callback and 0.
        assertTrue(log, log.endsWith("], " + callback + ", 0)\n"));
    }

    @Test
    public void productInfoAsksInAppsThenSubscriptionsAndReportsOwnedOnes() throws Exception {
        openStore();
        mStore.purchases.add(purchase("vip", "t-vip", 0));
        AMTRoot.purchaseRequestProductInfo(new String[] {"gold"}, new String[] {"vip"}, 21);
        // The owned vip is reported true; gold, with no purchase, is reported false.
        assertEquals("onPurchaseRequestProductInfoFinish([gold, vip], [Gold, VIP], [$1.99, $4.99], [false, true], 21)\n", answer(mGame.get()));
        // Exactly one details query per type, in-app products first.
        assertEquals(List.of("details inapp [gold]", "details subs [vip]"), mStore.calls);
    }

    @Test
    public void purchasesReportTheirStateReceiptAndError() throws Exception {
        openStore();
        Purchase gold = purchase("gold", "t-gold", 0);
        AMTRoot.purchaseStart("gold", "payload", 31);
        // Lets the queued detail query and the launch run before their calls are checked.
        idle(100);
        assertEquals(List.of("details inapp [gold]", "launch"), mStore.calls);
        AMTRoot.purchaseRestore(32);
        // A restore while the purchase flow is open answers with nothing and 22, and the flow's
        // callback 31 is still answered later.
        assertEquals("onPurchaseFinish([], [], [], [], [], 32, 22)\n", answer(mGame.get()));
        // Plays the store finishing the flow: gold is delivered to callback 31, not to the
        // restore's 32.
        mUpdates.onPurchasesUpdated(StoreForTests.result(BillingClient.BillingResponseCode.OK), List.of(gold));
        assertPurchased(gold, 31);

        AMTRoot.purchaseStart("gold", "payload", 33);
        idle(100);
        // A cancel comes with no purchase list; the answer keeps the product and ends with 27.
        mUpdates.onPurchasesUpdated(StoreForTests.result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("onPurchaseFinish([gold], [0], [], [], [], 33, 27)\n", answer(mGame.get()));

        AMTRoot.purchaseStart("gold", "payload", 34);
        idle(100);
        mUpdates.onPurchasesUpdated(StoreForTests.result(BillingClient.BillingResponseCode.OK), List.of(purchase("gold", "t-pending", 4)));
        // A purchase with state 4 ends the answer with 26.
        assertTrue(answer(mGame.get()).endsWith(", 34, 26)\n"));
    }

    @Test
    public void consumeConsumesInAppsAndAcknowledgesSubscriptions() throws Exception {
        openStore();
        mStore.purchases.add(purchase("gold", "t-gold", 0));
        mStore.purchases.add(purchase("vip", "t-vip", 0));
        // Asks for the product info first, so the app has seen the owned purchases before
        // consuming; the answer is discarded.
        AMTRoot.purchaseRequestProductInfo(new String[] {"gold"}, new String[] {"vip"}, 41);
        answer(mGame.get());
        // The engine's "dev" string is echoed in the answer, while the store is called with the
        // purchase's own token, as the check below shows.
        AMTRoot.purchaseConsume("gold", "dev", 42);
        assertEquals("onPurchaseConsumed(gold, true, dev, 42, 0)\n", answer(mGame.get()));
        AMTRoot.purchaseConsume("vip", "dev", 43);
        assertEquals("onPurchaseConsumed(vip, true, dev, 43, 0)\n", answer(mGame.get()));
        // The in-app product is consumed and the subscription only acknowledged.
        assertTrue(mStore.calls.containsAll(List.of("consume t-gold", "acknowledge t-vip")));
    }

    @Test
    public void restoreAnswersThenCollectForgottenDeliversThePurchase() throws Exception {
        openStore();
        AMTRoot.purchaseRequestProductInfo(new String[] {"gold"}, new String[0], 51);
        answer(mGame.get());
        Purchase gold = purchase("gold", "t-gold", 0);
        // Added after the info call, so the purchase is new to the app when restore runs.
        mStore.purchases.add(gold);
        AMTRoot.purchaseRestore(52);
        // Restore answers with empty lists and 0 here.
        assertEquals("onPurchaseFinish([], [], [], [], [], 52, 0)\n", answer(mGame.get()));
        AMTRoot.purchaseCollectForgotten(53);
        // The forgotten gold purchase goes out as a PURCHASED answer for callback 53; a second
        // collect finds nothing left.
        assertPurchased(gold, 53);
        AMTRoot.purchaseCollectForgotten(54);
        assertEquals("onPurchaseFinish([], [], [], [], [], 54, 0)\n", answer(mGame.get()));
    }

    @Test
    public void subscribingWithAnOldProductReplacesItsPurchase() throws Exception {
        openStore();
        mStore.purchases.add(purchase("vip", "t-vip", 0));
        // Asks for info on both subscriptions, with vip owned, before moving from vip to vip2.
        AMTRoot.purchaseRequestProductInfo(new String[0], new String[] {"vip", "vip2"}, 61);
        answer(mGame.get());
        AMTRoot.purchaseSubscribe("vip2", "vip", "payload", 62);
        idle(100);
        assertTrue(mStore.calls.contains("launch"));
        // The old purchase's token appears within three field levels of the launched params, which
        // are billing library objects, so find can open them.
        assertNotNull(find(mStore.launched, "t-vip"::equals, 3));
    }
}
