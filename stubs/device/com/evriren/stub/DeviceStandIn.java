package com.evriren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.MainView;
import com.google.firebase.FirebaseApp;
import com.mivadex.TrenchAssault.WW2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device and the engine's own calls, which Robolectric lacks: it starts the game
 * as Android would (WW2Application, WW2Activity), gives the GL view a surface and frames on its
 * GL thread as a device does, plays the engine's loading calls, one touch and Back, and prints
 * what the engine stand-in received. Run by the README's start command; not part of the tests,
 * which use its helpers to play the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {
    /** A GL10 whose every call does nothing and answers zero: no GPU here. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);

    private static final StringBuilder msReceived = new StringBuilder();

    /** Everything the engine stand-in received so far. */
    public static synchronized String received() {
        msReceived.append(EngineStandIn.takeReceived());
        return msReceived.toString();
    }

    public static synchronized void forgetReceived() {
        received();
        msReceived.setLength(0);
    }

    /** Runs the UI thread's due work and lets worker threads finish theirs, for about ms. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            SystemClock.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the engine stand-in received a line starting with call, or fails after 10 s. */
    public static void await(String call) {
        long end = System.currentTimeMillis() + 10000;
        while (!received().contains(call + "(")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("The engine never got " + call + "; it got:\n" + received());
            idle(20);
        }
    }

    /**
     * What the engine received once the UI and GL threads ran what an engine call queued; it is
     * forgotten afterwards.
     */
    public static String answer(AMTActivity game) {
        idle(150);
        onGlThread(game.getMainView(), () -> { });
        String log = received();
        forgetReceived();
        return log;
    }

    /** Runs task on the view's GL thread and waits until it ran. */
    public static void onGlThread(MainView view, Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS))
                throw new AssertionError("GL thread stuck");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The renderer the view handed to its GLSurfaceView, which a device's GL thread calls. */
    public static GLSurfaceView.Renderer renderer(MainView view) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the game and plays the device until the engine is initialised: a surface of
     * width x height is created and changed, then frames are drawn.
     */
    public static ActivityController<WW2Activity> start(int width, int height) {
        return start(Robolectric.buildActivity(WW2Activity.class), width, height);
    }

    public static ActivityController<WW2Activity> start(ActivityController<WW2Activity> controller, int width, int height) {
        startProcess();
        controller.setup();
        long end = System.currentTimeMillis() + 20000;
        while (controller.get().getMainView() == null && System.currentTimeMillis() < end)
            idle(20);
        MainView view = controller.get().getMainView();
        if (view == null)
            throw new AssertionError("The start tasks never showed the game view");
        GLSurfaceView.Renderer renderer = renderer(view);
        onGlThread(view, () -> {
            renderer.onSurfaceCreated(GL, (EGLConfig) null);
            renderer.onSurfaceChanged(GL, width, height);
        });
        while (!received().contains("init(") && System.currentTimeMillis() < end) {
            idle(20);
            frames(view, 1);
        }
        return controller;
    }

    private static Application msProcess = null;
    private static volatile AssertionError msCrash = null;

    /**
     * Plays what Android does when the app's process starts and Robolectric doesn't: it creates
     * the content providers the manifest declares (the WorkManager, Firebase and Facebook SDKs'
     * initialisers). A
     * new process starts with the libraries' static state empty, so the previous test's is dropped.
     */
    public static void startProcess() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == msProcess)
            return;
        msProcess = app;
        // Android's own handler for a crash in any thread logs it and ends the app; here the
        // crash is kept so that finish() fails the run with it.
        msCrash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
            crash.printStackTrace();
            msCrash = new AssertionError("The app crashed in " + thread.getName(), crash);
        });
        try {
            String[][] statics = {{"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.startup.AppInitializer", "sInstance"}};
            for (String[] name : statics) {
                Field field = Class.forName(name[0]).getDeclaredField(name[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            FirebaseApp.clearInstancesForTest();
            // This device has no Google Play services: binding to their advertising-id service fails.
            shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers)
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Finishes the game as a user leaving it would, and lets its shutdown run. */
    public static void finish(ActivityController<WW2Activity> controller) {
        controller.get().finish();
        controller.pause();
        // A device destroys the activity well after its pause, so the shutdown that the pause
        // queued on the GL thread runs before the view's GL thread ends.
        if (controller.get().getMainView() != null)
            onGlThread(controller.get().getMainView(), () -> { });
        controller.stop().destroy();
        // Until the activity's teardown (shutdown on the GL thread, then the UI thread's end) has
        // cleared the app's record of its running instance.
        try {
            Field current = AMTActivity.class.getDeclaredField("msCurrentActivity");
            current.setAccessible(true);
            long end = System.currentTimeMillis() + 5000;
            do
                idle(20);
            while (current.get(null) != null && System.currentTimeMillis() < end);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (msCrash != null)
            throw msCrash;
    }

    public static void frames(MainView view, int count) {
        GLSurfaceView.Renderer renderer = renderer(view);
        for (int i = 0; i < count; i++)
            onGlThread(view, () -> renderer.onDrawFrame(GL));
    }

    /** The engine's own calls while its first loading runs. */
    public static void playEngineLoading() {
        AMTRoot.onInitialLoadingProgress(4500);
        AMTRoot.hideSplashScreen();
        AMTRoot.onInitialLoadingComplete();
        idle(50);
    }

    public static void touch(MainView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Sets a setting of the engine stand-in unless the command line gave it. */
    private static void engineSetting(String key, String value) {
        if (System.getProperty(key) == null)
            System.setProperty(key, value);
    }

    @Test
    public void playTheGame() {
        // What the game's data names: Unity (0) and AdMob (1) rewarded ads, AppLovin (4), the offerwall.
        engineSetting("ww2.engine.adServiceParams.0", "unity-game-id");
        engineSetting("ww2.engine.adServiceParams.1", RuntimeEnvironment.getApplication().getString(com.mivadex.TrenchAssault.R.string.admob_app_id));
        engineSetting("ww2.engine.adServiceParams.4", "max");
        engineSetting("ww2.engine.tapjoyParams", "tapjoy-sdk-key|offerwall");
        ActivityController<WW2Activity> controller = start(1080, 1920);
        AMTActivity activity = controller.get();
        MainView view = activity.getMainView();
        frames(view, 3);
        playEngineLoading();
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        activity.onBackPressed();
        onGlThread(view, () -> { });
        frames(view, 2);
        // The engine asks the configured ad services for a rewarded video and shows it.
        AMTRoot.prepareAd(0, "rewardedVideo", 1);
        await("onAdPrepared");
        AMTRoot.showAd(0, "rewardedVideo", 2);
        await("onAdReward");
        AMTRoot.prepareAd(1, "admob-unit", 3);
        idle(300);

        System.out.println("=== What the engine received ===");
        System.out.print(received());
        System.out.println("=== end ===");
    }
}
