package com.evriren;

import static com.evriren.stub.DeviceStandIn.await;
import static com.evriren.stub.DeviceStandIn.frames;
import static com.evriren.stub.DeviceStandIn.idle;
import static com.evriren.stub.DeviceStandIn.received;
import static com.evriren.stub.DeviceStandIn.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evriren.stub.DeviceStandIn;
import com.mivadex.TrenchAssault.R;
import com.mivadex.TrenchAssault.WW2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * Start, loading and input, surface and frames, lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * Stays null when a test never starts a game, and a test sets it to null after finishing it
     * itself.
     */
    private ActivityController<WW2Activity> mGame;

    @Before
    public void forget() {
        DeviceStandIn.forgetReceived();
    }

    @After
    public void finishGame() {
        // System properties last for the whole JVM, so clearing them keeps them from reaching the
        // next test.
        System.clearProperty("ww2.engine.init");
        System.clearProperty("ww2.engine.runInBg");
        if (mGame != null)
            DeviceStandIn.finish(mGame);
    }

    private MainView view() {
        return mGame.get().getMainView();
    }

    @Test
    public void startInitialisesTheEngineWithTheAppParamsInLandscape() {
        mGame = DeviceStandIn.start(1080, 1920);
        frames(view(), 1);
        // The id is read from the preferences where the shell stores it, and it must match what
        // was passed to init after the files, cache and files directories.
        String deviceId = mGame.get().getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE).getString("amt_device_udid_new", "");
        String filesDir = mGame.get().getFilesDir().getAbsolutePath();
        assertEquals(36, deviceId.length());
        assertTrue(received(), received().contains("init(assets, " + filesDir + ", " + mGame.get().getCacheDir().getAbsolutePath() + ", " + filesDir + ", " + deviceId + ", "));
        String log = received();
        assertTrue(log, log.indexOf("init(") < log.indexOf("onActivate()"));
        // The surface is reported as 1920 by 1080 for a 1080 by 1920 start, with width and height
        // swapped into landscape.
        assertTrue(log, log.contains("onSurfaceChanged(1920, 1080)"));
        assertTrue(log, log.contains("process()"));
        assertEquals("r1", ((TextView) mGame.get().findViewById(R.id.versionCode)).getText().toString());
        assertEquals("v1.0", ((TextView) mGame.get().findViewById(R.id.versionName)).getText().toString());
        assertEquals("com.mivadex.TrenchAssault", AMTRoot.getPlatformParam(6));

        DeviceStandIn.finish(mGame);
        // A second start reuses the stored id instead of making a new one.
        mGame = DeviceStandIn.start(1920, 1080);
        assertTrue(received().contains(", " + deviceId + ", "));
    }

    @Test
    public void touchesReachTheEngineOnlyAfterTheSplashAndBackOnlyAfterLoading() {
        mGame = DeviceStandIn.start(1080, 1920);
        touch(view(), MotionEvent.ACTION_DOWN, 10, 20);
        mGame.get().onBackPressed();
        // The progress value 4567 is shown as 45%.
        AMTRoot.onInitialLoadingProgress(4567);
        idle(50);
        TextView loading = mGame.get().findViewById(R.id.loadingText);
        assertEquals("Loading 45%", loading.getText().toString());

        AMTRoot.hideSplashScreen();
        idle(50);
        // A no-op on the GL thread lets earlier work there run before the log is read.
        DeviceStandIn.onGlThread(view(), () -> { });
        assertFalse(received().contains("onInputEvent"));
        assertTrue(mGame.get().findViewById(R.id.loadingText) == null);
        touch(view(), MotionEvent.ACTION_DOWN, 10, 20);
        DeviceStandIn.onGlThread(view(), () -> { });
        // The two arrays hold four x,y slots each, with -1 for an empty slot, and each is followed
        // by the count 4. The last value is the action code, here 0 for the down.
        assertTrue(received().contains("onInputEvent([10, 20, -1, -1, -1, -1, -1, -1], 4, [10, 20, -1, -1, -1, -1, -1, -1], 4, 0)"));
        assertFalse(received().contains("onBackBtnPressed"));

        // Pointers 1 and 2 come down and pointer 0 lifts: a move then tracks 1 and 2 in order.
        view().dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40));
        view().dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40, 2, 50, 60));
        view().dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP, 0, 10, 20, 1, 30, 40, 2, 50, 60));
        view().dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, 1, 31, 41, 2, 51, 61));
        DeviceStandIn.onGlThread(view(), () -> { });
        // The first array keeps each pointer in its id's slot, so lifted pointer 0 shows -1. The
        // second packs the active pointers from the start, in order.
        assertTrue(received(), received().contains("onInputEvent([-1, -1, 31, 41, 51, 61, -1, -1], 4, [31, 41, 51, 61, -1, -1, -1, -1], 4, 1)"));

        AMTRoot.onInitialLoadingComplete();
        // The back press is forwarded only once initial loading has completed.
        mGame.get().onBackPressed();
        await("onBackBtnPressed");
    }

    /** A touch event of several pointers, given as id, x, y for each. */
    private static MotionEvent pointers(int action, float... idXY) {
        // Each pointer takes three values, and any values left over are ignored.
        int count = idXY.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) idXY[i * 3];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[i * 3 + 1];
            coords[i].y = idXY[i * 3 + 2];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pauseAndResumeReachTheEngineAndSkipFramesAfterwards() {
        mGame = DeviceStandIn.start(1080, 1920);
        DeviceStandIn.playEngineLoading();
        // Pausing and stopping report deactivation and entering the background. Starting and
        // resuming report returning to the foreground and activation.
        mGame.pause().stop();
        await("onDeactivate");
        await("onEnterBackground");
        DeviceStandIn.forgetReceived();
        mGame.start().resume();
        await("onResumeForeground");
        await("onActivate");
        DeviceStandIn.forgetReceived();

        touch(view(), MotionEvent.ACTION_DOWN, 10, 20);
        // After resuming, nine frames pass with no engine call, not even for the touch, and the
        // tenth brings process().
        frames(view(), 9);
        assertEquals("", received());
        frames(view(), 1);
        assertEquals("process()\n", received());
    }

    @Test
    public void theEngineTicksInTheBackgroundWhenItAsks() {
        // With this property set the engine keeps getting process() calls while paused, at least
        // two within 300 ms. They stop once the game resumes.
        System.setProperty("ww2.engine.runInBg", "1");
        mGame = DeviceStandIn.start(1080, 1920);
        DeviceStandIn.playEngineLoading();
        mGame.pause();
        await("onDeactivate");
        DeviceStandIn.forgetReceived();
        idle(300);
        assertTrue(received(), received().startsWith("process()\nprocess()\n"));
        mGame.resume();
        await("onActivate");
        DeviceStandIn.forgetReceived();
        idle(200);
        assertFalse(received().contains("process()"));
    }

    @Test
    public void finishingShutsTheEngineDown() {
        mGame = DeviceStandIn.start(1080, 1920);
        // The first instance is kept so its teardown can be ended by hand after a new game has
        // started.
        AMTActivity first = mGame.get();
        DeviceStandIn.finish(mGame);
        mGame = null;
        await("shutdown");
        assertEquals(null, AMTActivity.get());

        // A late end of the first instance's teardown leaves the next instance registered.
        mGame = DeviceStandIn.start(1080, 1920);
        first.finishDestroy();
        assertEquals(mGame.get(), AMTActivity.get());
    }

    @Test
    public void aFailedEngineInitFinishesTheActivity() {
        // A failed init finishes the activity before it is ever activated.
        System.setProperty("ww2.engine.init", "false");
        mGame = DeviceStandIn.start(1080, 1920);
        assertTrue(mGame.get().isFinishing());
        assertFalse(received().contains("onActivate"));
    }

    @Test
    public void anUnsupportedDeviceGetsTheErrorAndNoLaterStartTask() {
        // This model is refused, so the test builds the activity directly instead of using
        // DeviceStandIn.start. The device is shown the error, the engine gets no calls and no
        // device id is set.
        ShadowBuild.setModel("Remix_x86");
        mGame = Robolectric.buildActivity(WW2Activity.class).setup();
        idle(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Sorry, your device type is not supported.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals("", received());
        assertEquals("", mGame.get().getAppParams().deviceId);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(mGame.get().isFinishing());
    }
}
