/*
 * Checks the local and push notification paths reached through AMTRoot's engine calls. While the
 * game is stopped, a due local notification is posted and read back through Robolectric's
 * notification manager shadow, together with the intent it opens. While the game is started, the
 * engine receives the notification instead. Launch and new intents with notification extras are
 * checked to reach the engine after its init, and push registration is checked to answer with its
 * callback.
 */
package com.evriren.notifications;

import static com.evriren.stub.DeviceStandIn.await;
import static com.evriren.stub.DeviceStandIn.idle;
import static com.evriren.stub.DeviceStandIn.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evriren.AMTRoot;
import com.evriren.stub.DeviceStandIn;
import com.mivadex.TrenchAssault.WW2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/**
 * Local notifications through WorkManager, push registration, notifications that
 * open the game.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private ActivityController<WW2Activity> mGame;

    @Before
    public void startGame() {
        // Unlike the billing tests, the startup's own lines stay in the log.
        DeviceStandIn.forgetReceived();
        mGame = DeviceStandIn.start(1080, 1920);
    }

    @After
    public void finishGame() {
        DeviceStandIn.finish(mGame);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits up to ms for the posted notifications (the worker runs on WorkManager's threads). */
    private List<Notification> postedWithin(long ms) {
        // Polls until at least one notification is posted or time runs out, so it may return
        // before all scheduled ones arrive.
        long end = System.currentTimeMillis() + ms;
        while (notifications().getAllNotifications().isEmpty() && System.currentTimeMillis() < end)
            idle(50);
        return notifications().getAllNotifications();
    }

    @Test
    public void aDueNotificationIsPostedWhileTheGameIsStoppedAndOpensItWithItsTag() {
        // Stopped, so the due notification is posted rather than delivered to the game.
        mGame.pause().stop();
        // Tag 7 with a delay argument of 1; the call returns true.
        assertTrue(AMTRoot.scheduleLocalNotification("Reinforcements", "Reinforcements arrived", 7, 1, true, false, ""));
        List<Notification> posted = postedWithin(5000);
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Reinforcements arrived", shadowOf(notification).getContentText().toString());
        // The intent the notification opens carries the tag as localNotificationTag.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(7, open.getIntExtra("localNotificationTag", 0));
        // The notification is posted under the tag as its id.
        assertEquals(7, notifications().getNotification(7) == notification ? 7 : 0);
        // Started and resumed again, so the finish in @After, which pauses, stops and destroys,
        // follows a valid lifecycle.
        mGame.start().resume();
    }

    @Test
    public void aDueNotificationGoesStraightToTheStartedGame() {
        AMTRoot.scheduleLocalNotification("Reinforcements arrived", "", 8, 1, false, false, "");
        await("onReceiveLocalNotification");
        assertTrue(received().contains("onReceiveLocalNotification(8)"));
        // Nothing is posted while the game runs.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void cancelledNotificationsNeverCome() {
        mGame.pause().stop();
        AMTRoot.scheduleLocalNotification("one", "", 1, 1, false, false, "");
        AMTRoot.scheduleLocalNotification("two", "", 2, 1, false, false, "");
        AMTRoot.scheduleLocalNotification("three", "", 3, 1, false, false, "");
        AMTRoot.cancelLocalNotification(1);
        postedWithin(5000);
        // postedWithin returns at the first notification; the extra idle gives the remaining
        // worker time to post.
        idle(500);
        assertEquals(2, notifications().size());
        assertEquals(null, notifications().getNotification(1));

        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        AMTRoot.scheduleLocalNotification("four", "", 4, 1, false, false, "");
        // Cancelling all at once keeps tag 4 from being posted within the two seconds.
        AMTRoot.cancelAllLocalNotifications();
        assertTrue(postedWithin(2000).isEmpty());
        mGame.start().resume();
    }

    @Test
    public void notificationExtrasReachTheEngineOnceItExists() {
        // Replaces the game started by @Before with one launched from an intent that carries both
        // kinds of extra.
        DeviceStandIn.finish(mGame);
        DeviceStandIn.forgetReceived();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WW2Activity.class)
                .putExtra("localNotificationTag", 5).putExtra("push_id", "push-17");
        mGame = DeviceStandIn.start(Robolectric.buildActivity(WW2Activity.class, intent), 1080, 1920);
        await("onReceivePushNotification");
        String log = received();
        // The local tag reaches the engine only after init appears in the log.
        assertTrue(log, log.indexOf("init(") < log.indexOf("onReceiveLocalNotification(5)"));
        assertTrue(log, log.contains("onReceivePushNotification(push-17)"));

        // A new intent to the running game uses the remoteNotificationPushId key, unlike push_id
        // at launch; the loop polls up to 5 s for it.
        mGame.newIntent(new Intent().putExtra("remoteNotificationPushId", "push-18"));
        long end = System.currentTimeMillis() + 5000;
        while (!received().contains("onReceivePushNotification(push-18)") && System.currentTimeMillis() < end)
            idle(20);
        assertTrue(received().contains("onReceivePushNotification(push-18)"));
    }

    @Test
    public void pushRegistrationAnswersTheEngine() {
        AMTRoot.registerForPushNotification(42);
        await("onRegisterPushNotification");
        // The answer carries true or false, any text, then the callback 42.
        assertTrue(received(), received().matches("(?s).*onRegisterPushNotification\\((true|false), [^\\n]*, 42\\)\n.*"));
    }
}
