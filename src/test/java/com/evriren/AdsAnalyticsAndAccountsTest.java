/*
 * Robolectric tests of the ad, offerwall, analytics, crash-report, Facebook and game-center
 * bridges, driven through the AMTRoot entry points the engine calls. Before each test, system
 * properties supply the ad-service params per service number and the offerwall params and balance;
 * the game is started at 1080×1920, engine loading is played, and the received log is kept in
 * mStartLog and then forgotten. Answers the Java side sends back to the engine are read from
 * answer() as text lines such as onAdPrepared(0, video, true, 5). Where an SDK object matters,
 * reflection puts a Mockito mock into the service's private field.
 */
package com.evriren;

import static com.evriren.stub.DeviceStandIn.answer;
import static com.evriren.stub.DeviceStandIn.idle;
import static com.evriren.stub.DeviceStandIn.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.analytics.IAnalytics;
import com.evriren.stub.DeviceStandIn;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivadex.TrenchAssault.WW2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Rewarded ads, the offerwall, analytics, Facebook, the game center.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsAndAccountsTest {
    private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private ActivityController<WW2Activity> mGame;
    /**
     * The log received during start-up; the game-center test matches the engine's init call
     * against it.
     */
    private String mStartLog;

    @Before
    public void startGame() {
        // What the engine's game data names: Unity and AdMob ads, AppLovin, the offerwall.
        System.setProperty("ww2.engine.adServiceParams.0", "unity-game-id");
        // The property suffix is the AdServiceType ordinal: 0 is asUnity, 1 asAdMob and 4
        // asAppLovin, the same numbers prepareAd and showAd take below.
        System.setProperty("ww2.engine.adServiceParams.1", ADMOB_APP_ID);
        System.setProperty("ww2.engine.adServiceParams.4", "max");
        System.setProperty("ww2.engine.tapjoyParams", "tapjoy-sdk-key|offerwall");
        // The offerwall balance; the offerwall test expects all 50 to be spent in one call.
        System.setProperty("ww2.tapjoy.balance", "50");
        // Cleared before start so an earlier test's log does not end up in mStartLog.
        DeviceStandIn.forgetReceived();
        mGame = DeviceStandIn.start(1080, 1920);
        DeviceStandIn.playEngineLoading();
        // Lets queued start-up work run before the log is read.
        idle(200);
        mStartLog = received();
        // Forgotten again so each test's answers start empty.
        DeviceStandIn.forgetReceived();
    }

    @After
    public void finishGame() {
        DeviceStandIn.finish(mGame);
        // Clears the same three ad-service keys startGame set.
        for (String key : new String[] {"0", "1", "4"})
            System.clearProperty("ww2.engine.adServiceParams." + key);
        System.clearProperty("ww2.engine.tapjoyParams");
    }

    @Test
    public void rewardedAdsArePreparedShownAndRewardedByServiceNumber() {
        // The last argument is the engine's callback value and comes back as the last field of the
        // answer, e.g. 5 here.
        AMTRoot.prepareAd(0, "video", 5);
        assertEquals("onAdPrepared(0, video, true, 5)\n", answer(mGame.get()));
        assertTrue(AMTRoot.hasAd(0, "video"));
        AMTRoot.showAd(0, "video", 6);
        // A second show before the answer is read yields no second reward: only callback 6 is
        // answered, and the ad is then used up.
        AMTRoot.showAd(0, "video", 7);
        assertEquals("onAdReward(0, 1, 6)\n", answer(mGame.get()));
        assertFalse(AMTRoot.hasAd(0, "video"));

        AMTRoot.prepareAd(1, "admob-unit", 10);
        assertEquals("onAdPrepared(1, admob-unit, true, 10)\n", answer(mGame.get()));
        AMTRoot.showAd(1, "admob-unit", 11);
        assertEquals("onAdReward(1, 1, 11)\n", answer(mGame.get()));

        // Service 2, asTapligh, got no params in startGame; it answers prepared false, and a show
        // still answers, with reward 0.
        AMTRoot.prepareAd(2, "none", 8);
        assertEquals("onAdPrepared(2, none, false, 8)\n", answer(mGame.get()));
        AMTRoot.showAd(2, "none", 9);
        assertEquals("onAdReward(2, 0, 9)\n", answer(mGame.get()));
    }

    @Test
    public void eachPrepareGetsItsOwnResultOnce() {
        // The first result waits on a busy game thread while a second prepare starts.
        CountDownLatch gameThreadBusy = new CountDownLatch(1);
        // queueEvent runs this on the game thread, which then blocks on the latch and holds back
        // the first prepare's answer.
        mGame.get().getMainView().queueEvent(() -> {
            try {
                gameThreadBusy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        AMTRoot.prepareAd(0, "first", 20);
        // Lets the first prepare proceed before the second one starts.
        idle(100);
        AMTRoot.prepareAd(1, "second", 21);
        gameThreadBusy.countDown();
        // Both answers arrive in order, each with its own unit and callback, so the second prepare
        // neither took over nor dropped the first.
        assertEquals("onAdPrepared(0, first, true, 20)\nonAdPrepared(1, second, true, 21)\n", answer(mGame.get()));
        // A service's later availability change, with no prepare waiting, answers no one.
        ((AMTActivity) mGame.get()).getAdCenter().onAdAvailabilityChange(AdServiceType.asUnity, "first", true);
        assertEquals("", answer(mGame.get()));
    }

    @Test
    public void anAdMobAdClosedBeforeItsRewardEndsUnrewarded() throws Exception {
        AMTRoot.prepareAd(1, "admob-unit", 10);
        // Reads and drops the prepare answer so only the show's answer is checked below.
        answer(mGame.get());
        Object adMob = null;
        for (IAdService service : services())
            if (service.getType() == AdServiceType.asAdMob)
                adMob = service;
        RewardedAd ad = mock(RewardedAd.class);
        // The mock replaces the loaded ad so the test can capture the callback the show registers
        // on it.
        inject(adMob, "mAd", ad);
        AMTRoot.showAd(1, "admob-unit", 12);
        idle(50);
        ArgumentCaptor<FullScreenContentCallback> shown = ArgumentCaptor.forClass(FullScreenContentCallback.class);
        verify(ad).setFullScreenContentCallback(shown.capture());
        // Dismissal is fired with no earned-reward callback before it, which must answer reward 0.
        shown.getValue().onAdDismissedFullScreenContent();
        assertEquals("onAdReward(1, 0, 12)\n", answer(mGame.get()));
        // The dismissed ad is used up as well.
        assertFalse(AMTRoot.hasAd(1, "admob-unit"));
    }

    @SuppressWarnings("unchecked")
    private List<IAdService> services() throws Exception {
        // mAdServices is private, so reflection reads it from this game's AdCenter.
        Field f = AdCenter.class.getDeclaredField("mAdServices");
        f.setAccessible(true);
        return (List<IAdService>) f.get(((AMTActivity) mGame.get()).getAdCenter());
    }

    @Test
    public void attributionIsAnsweredOnceDataAndRequestAreBothThere() {
        AdCenter.setTrackingAttributionData(null);
        // A request made while no data is set is held: nothing is answered yet.
        AMTRoot.getTrackingAttribution(20);
        assertEquals("", answer(mGame.get()));
        AdCenter.setTrackingAttributionData("network=ads");
        // Setting the data answers the waiting request 20.
        assertEquals("onTrackingAttributionDataReceived(network=ads, 20)\n", answer(mGame.get()));
        AdCenter.setTrackingAttributionData("network=ads");
        // Setting the same data again with no request waiting answers nothing, so each request is
        // answered once.
        assertEquals("", answer(mGame.get()));
        AMTRoot.getTrackingAttribution(21);
        // A request made after the data is in is answered at once.
        assertEquals("onTrackingAttributionDataReceived(network=ads, 21)\n", answer(mGame.get()));
    }

    @Test
    public void theOfferwallShowsAndSpendsTheWholeBalance() {
        assertTrue(AMTRoot.isTapjoyReady());
        assertTrue(AMTRoot.isTapjoyReadyToSpend());
        // Spending answers callback 77 with the whole balance of 50 from startGame, after which
        // nothing is left to spend.
        assertTrue(AMTRoot.spendTapjoy(77));
        assertEquals("onTapjoySpendCurrency(77, 50)\n", answer(mGame.get()));
        assertFalse(AMTRoot.isTapjoyReadyToSpend());

        assertTrue(AMTRoot.showTapjoy());
        // While the offerwall is showing it reports not ready; the currency update answer follows
        // and readiness returns.
        assertFalse(AMTRoot.isTapjoyReady());
        assertEquals("onTapjoyUpdateCurrency()\n", answer(mGame.get()));
        assertTrue(AMTRoot.isTapjoyReady());
    }

    /** Puts the mock where the service keeps its SDK object. */
    private static void inject(Object service, String field, Object mock) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, so an inherited
        // field would not be found.
        Field f = service.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(service, mock);
    }

    private static String b64(String s) {
        // NO_WRAP keeps each encoded part on one line, so the |-joined purchase fields stay
        // intact.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void analyticsRouteByServiceAndParseTheirParams() throws Exception {
        Field implsField = com.evriren.analytics.AnalyticsCenter.class.getDeclaredField("mAnalyticsImpls");
        implsField.setAccessible(true);
        // The mock put in impls[2] is the one service 3 is expected to reach below, so array index
        // and service number differ.
        IAnalytics[] impls = (IAnalytics[]) implsField.get(AMTActivity.get().getAnalyticsCenter());
        FirebaseAnalytics firebase = mock(FirebaseAnalytics.class);
        AppEventsLogger facebook = mock(AppEventsLogger.class);
        inject(impls[0], "mFirebaseAnalytics", firebase);
        inject(impls[2], "mLogger", facebook);

        // Repeated item_id_for_items_array pairs become Bundles in an items array and the unpaired
        // last odd is dropped, leaving just group and items, size 2.
        AMTRoot.analyticsLogEvent(0, "battle_won", "group|a|item_id_for_items_array|x|item_id_for_items_array|y|odd");
        ArgumentCaptor<Bundle> params = ArgumentCaptor.forClass(Bundle.class);
        verify(firebase).logEvent(eq("battle_won"), params.capture());
        assertEquals("a", params.getValue().getString("group"));
        Parcelable[] items = params.getValue().getParcelableArray("items");
        assertEquals("x", ((Bundle) items[0]).getString("item_id"));
        assertEquals("y", ((Bundle) items[1]).getString("item_id"));
        assertEquals(2, params.getValue().size());
        // For service 0, amt_account_id also becomes the user id.
        AMTRoot.analyticsSetCustomParam(0, "amt_account_id", "u1");
        verify(firebase).setUserId("u1");
        verify(firebase).setUserProperty("amt_account_id", "u1");

        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            // Service 2 goes through Adjust's static API, mocked for this block; the event's
            // callback parameters keep level=3 and drop dangling.
            AMTRoot.analyticsLogEvent(2, "abc123", "level|3|dangling");
            ArgumentCaptor<AdjustEvent> event = ArgumentCaptor.forClass(AdjustEvent.class);
            adjust.verify(() -> Adjust.trackEvent(event.capture()));
            assertEquals(Map.of("level", "3"), event.getValue().callbackParameters);
        }

        // Service 3 logs only the event name; its params string is not passed on.
        AMTRoot.analyticsLogEvent(3, "fb_event", "ignored");
        verify(facebook).logEvent("fb_event");
        // The purchase goes out as a BigDecimal amount and a Currency, with the item, gold, as
        // fb_content_id.
        AMTRoot.analyticsLogPurchase(3, "buy", "gold", 1.99, "USD", "");
        ArgumentCaptor<Bundle> fbParams = ArgumentCaptor.forClass(Bundle.class);
        verify(facebook).logPurchase(eq(BigDecimal.valueOf(1.99)), eq(Currency.getInstance("USD")), fbParams.capture());
        assertEquals("gold", fbParams.getValue().getString("fb_content_id"));

        // Cleared so only this block's MRGS lines are compared.
        ShadowLog.clear();
        AMTRoot.analyticsLogEvent(4, "login", "");
        AMTRoot.analyticsLogEvent(4, "battle", "");
        AMTRoot.analyticsSetCustomParam(4, "amt_account_id", "u1");
        // The last argument is Base64 parts joined by |: currency, order id and signature.
        AMTRoot.analyticsLogPurchase(4, "buy", "gold", 1.99, "USD", b64("EUR") + "|" + b64("GPA.1") + "|" + b64("sig"));
        // With only two parts this purchase writes no line, unlike the three-part one above.
        AMTRoot.analyticsLogPurchase(4, "buy", "gold", 1.99, "USD", b64("EUR") + "|" + b64("GPA.2"));
        // An unknown service number, 99, reaches no service, Firebase included.
        AMTRoot.analyticsLogEvent(99, "lost", "group|a");
        StringBuilder mrgs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRGS"))
            mrgs.append(item.msg).append('\n');
        // The first event, login, is logged by name alone and later ones as event <name>; the
        // two-part purchase is absent.
        assertEquals("login\nevent battle\nuser u1\npurchase GPA.1 EUR sig\n", mrgs.toString());
        verify(firebase, never()).logEvent(eq("lost"), any());
    }

    @Test
    public void crashlyticsGetsParamsAndMessages() throws Exception {
        Field f = com.evriren.analytics.AnalyticsCenter.class.getDeclaredField("mCrashlyticsImpl");
        f.setAccessible(true);
        Object crashlyticsImpl = f.get(AMTActivity.get().getAnalyticsCenter());
        FirebaseCrashlytics crashlytics = mock(FirebaseCrashlytics.class);
        inject(crashlyticsImpl, "mCrashlytics", crashlytics);
        // The unpaired last key, dangling, must not be set.
        AMTRoot.crashlyticsSetParams("level|3|dangling");
        verify(crashlytics).setCustomKey("level", "3");
        verify(crashlytics, never()).setCustomKey(eq("dangling"), anyString());
        AMTRoot.crashlyticsLogMessage("entered bunker");
        verify(crashlytics).log("entered bunker");
    }

    @Test
    public void withoutABackendFacebookCallsAreHarmless() {
        AMTRoot.facebookLogin(5);
        AMTRoot.facebookLogout(6);
        AMTRoot.facebookShare("Victory!", "https://example.org", 7);
        // With no backend, nothing is answered to the engine and the activity keeps running.
        assertEquals("", answer(mGame.get()));
        assertFalse(mGame.get().isFinishing());
    }

    @Test
    public void withoutPlayServicesTheGameCenterAnswersNotLoggedIn() {
        // The start-up log must show the engine's init call with an empty sixth argument; on
        // failure the assertion message shows the whole log.
        assertTrue(mStartLog, mStartLog.matches("(?s).*init\\(assets, [^,]*, [^,]*, [^,]*, [^,]*, , .*"));
        AMTRoot.gameCenterSetStatusChecker(5);
        AMTRoot.gameCenterLogin();
        // Login answers the checker address 5 with two false flags.
        assertEquals("onGameCenterLoggedInStatusChanged(false, false, 5)\n", answer(mGame.get()));
        AMTRoot.gameCenterSilentLogin();
        assertEquals("onGameCenterLoggedInStatusChanged(false, false, 5)\n", answer(mGame.get()));
        AMTRoot.gameCenterLogout();
        assertFalse(AMTRoot.gameCenterIsSupported());
        assertFalse(AMTRoot.gameCenterIsLoggedIn());
        assertEquals("", AMTRoot.gameCenterGetPlayerName());
        assertEquals("", AMTRoot.gameCenterGetPlayerId());
        assertFalse(AMTRoot.gameCenterLoadAchievements(6));
        assertFalse(AMTRoot.gameCenterUpdateAchievementProgress("first_blood", 0.5, 7));
        assertFalse(AMTRoot.gameCenterShowAchievementsUI());
        assertFalse(AMTRoot.gameCenterShowSettingsUI());
        assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(100, "board"));
        assertFalse(AMTRoot.gameCenterShowLeaderboardsUI("board"));
        assertFalse(AMTRoot.gameCenterSaveGame(new byte[] {1}, "save", 8));
        assertFalse(AMTRoot.gameCenterLoadGame("save", 9));
        // None of the calls after logout sent anything to the engine.
        assertEquals("", answer(mGame.get()));
    }
}
