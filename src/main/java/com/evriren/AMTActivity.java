/*
 * Hosts an OpenGL game whose core is a native library, and drives its startup, lifecycle and
 * shutdown through one activity. onCreate builds a StartTaskQueue of ordered steps: wait for any
 * previous instance, register the singleton, load native code, gather device info and directories,
 * create the service centers, and request the advertising ID, whose callback tells MainView the
 * game can start. Lifecycle callbacks are forwarded to those centers, and game-side calls are
 * queued onto the GL thread through runInGameThread. The static msCurrentActivity allows only one
 * live instance; teardown runs startDestroy and then finishDestroy, and a newer instance polls
 * until the singleton clears.
 */
package com.evriren;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.AnalyticsCenter;
import com.evriren.analytics.IAnalytics;
import com.evriren.analytics.ICrashlytics;
import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.expansion.ExpansionPackManager;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.notifications.NotificationCenter;
import com.evriren.notifications.impl.PushNotification_impl_base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Abstract base that concrete game activities extend to supply keys, debug flags, native libraries
 * and platform service implementations; it also receives touch events for MainView and the
 * advertising ID from GameCenter.
 */
public abstract class AMTActivity extends AppCompatActivity implements View.OnTouchListener, GameCenter.AdvertisingIdListener {
    private final static String TAG = "AMTActivity";

    /**
     * Values handed to the native core in gameInit. Every field starts as an empty string, so a
     * step that fails to fill one still passes a non-null string.
     */
    public static class AppParams {
        public String    bundleId;
        public String    deviceId;
        public String    androidDeviceId;
        public String    docsDir;
        public String    cacheDir;
        public String    persistentStorageDir;

        public AppParams() {
            bundleId     = "";
            deviceId     = "";
            androidDeviceId = "";
            docsDir      = "";
            cacheDir     = "";
            persistentStorageDir = "";
        }
    }

    /**
     * Describes one expansion file by kind, version and size; this class reports none by default
     * through getExpansionFile and getExpansionPatchFile.
     */
    public static class ExpansionFile {
        public final boolean isMain;
        public final int fileVersion;
        public final long fileSize;
        public ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
            this.isMain      = isMain;
            this.fileVersion = fileVersion;
            this.fileSize    = fileSize;
        }
    }

    /**
     * The single live instance. It is set by the initSingleton start task, read by get() and the
     * static helpers, and cleared only in finishDestroy.
     */
    private static AMTActivity msCurrentActivity = null;

    /**
     * Set by onInitialLoadingComplete; until then back presses and the game-thread calls in
     * onStart, onStop, onResume and onPause are skipped.
     */
    boolean          mInitialLoadingComplete   = false;
    MainView         mMainView;
    AMTRoot          mRoot;

    /**
     * Both timers exist only while the app is paused and the game asked to keep running in the
     * background; see createBgTimers.
     */
    Timer mBGUpdateTimer = null;
    Timer mBGUpdateCancelTimer = null;

    ExpansionPackManager mExpansionManager;
    PurchaseCenter       mPurchaseCenter;
    NotificationCenter mNotificationCenter;

    boolean mIsStarted = false;
    boolean mIsActivated = false;
    boolean mIsDestroying = false;
    /**
     * True while an AMTRoot shutdown task is queued on the game thread and has not yet run; a
     * newer instance checks it before forcing shutdown.
     */
    boolean mIsWaitingForAMTRootShutdown = false;

    AppParams        mAppParams;

    AdCenter mAdCenter;
    FacebookManager mFBManager;
    GameCenter mGameCenter;

    ProgressDialog mWaitDialog = null;

    String mAdvertisingId = null;

    AnalyticsCenter mAnalyticsCenter;

    StartTaskQueue   mStartTasksQueue;

    /**
     * Notifications that arrive before mRoot exists wait here until gameInit or a later arrival
     * dispatches them.
     */
    ArrayList<ReceivedNotification> mReceivedNotifications;

    public abstract String getAppPublicKey();

    public abstract boolean          getDebug();
    /**
     * Defaults to the debug flag; subclasses can override it separately.
     */
    public          boolean          getHomeBuild()      {
        return getDebug();
    }

    public abstract GameCenter_impl_base getGameCenterImpl();
    public abstract PurchaseCenter_impl_base getPurchaseObserverImpl();
    public abstract ExpansionPackManager_impl_base getExpansionManagerImpl();
    public abstract FacebookManager_impl_base getFacebookManagerImpl();
    public abstract IAdServicesFactory getAdServicesFactory();
    public abstract IAnalytics[]   getAnalyticsImpls();
    public abstract PushNotification_impl_base getPushNotificationImpl();
    public abstract ICrashlytics   getCrashlyticsImpl();

    public abstract Class<?> getAppClass();
    public abstract Class<?> getRClass();

    public abstract void             loadSharedLibraries() throws IOException;
    /**
     * Tries the normal system loader first. On UnsatisfiedLinkError it extracts lib<name>.so for
     * Build.CPU_ABI from the installed APK and loads it by absolute path; for aLibName "foo" the
     * entry is "lib/<abi>/libfoo.so".
     */
    public          void             loadSharedLibrary(String aLibName) throws IOException {
        try {
            System.loadLibrary(aLibName);
        }
        catch (UnsatisfiedLinkError e) {
            Context ctx = getApplicationContext();
            ApplicationInfo appinfo = ctx.getApplicationInfo();
            String libName = "lib" + aLibName + ".so";
            // extract the library from the APK and load it from the files dir
            String filesDir = ctx.getFilesDir().toString();
            String libPath;
            try {
                libPath = filesDir + File.separator + libName;
                // Deletes any stale copy from an earlier run before extracting, so the loaded file
                // always matches the installed APK.
                new File(libPath).delete();
                UnzipUtil.extractFile(appinfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + libName, filesDir);
                System.load(libPath);
            }
            catch (IOException e1) {
                // If writing to internal files fails, retry once in the external cache dir; an
                // IOException or link error from this second attempt propagates to the caller.
                libPath = ctx.getExternalCacheDir().toString() + File.separator + libName;
                new File(libPath).delete();
                UnzipUtil.extractFile(appinfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + libName, ctx.getExternalCacheDir().toString());
                System.load(libPath);
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from start tasks on other threads; the dialog
     * cannot be dismissed except by OK, which finishes the activity.
     */
    void showErrorAndQuit(final String aErrorText)
    {
        this.runOnUiThread(new Runnable() {
            public void run () {
                AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.this);
                builder.setTitle("Error");
                builder.setMessage(aErrorText);
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                builder.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Activity created");

        // The system splash stays up until startAndShowSplash assigns mMainView.
        var splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(() -> mMainView == null);

        this.notifyAboutFullyDrawn();
        super.onCreate(savedInstanceState);

        // Window flags are set before any content view is created by the start tasks.
        setupUIParams();

        createStartTasksQueue();
        mStartTasksQueue.run(50);
    }

    protected void notifyAboutFullyDrawn() {
        try {
            reportFullyDrawn();
        } catch (Exception e) {}
    }

    private void initSingleton() {
        msCurrentActivity = this;
    }

    /**
     * Default passes immediately; an override must eventually run aAfterCallback, because the
     * queue resumes only through continueRun.
     */
    protected void checkLicense(Runnable aAfterCallback) {
        aAfterCallback.run();
    }

    /**
     * Order matters: native code must be loaded before tasks that call AMTRoot, obtainAppInfo
     * fills the bundleId that prepareForGameInit reads, and onCreateFinish needs mGameCenter.
     * Tasks added with a false flag resume the queue through the continueRun callback they
     * receive.
     */
    protected void createStartTasksQueue() {
        // A non-null singleton here means a previous activity has not finished destroying, so the
        // first task waits for it before this one takes over.
        if (msCurrentActivity != null) {
            mStartTasksQueue.addAsync(this::waitForPrevInstanceCompletesShutdown, 100);
        }

        mStartTasksQueue.add(() -> initSingleton());
        mStartTasksQueue.add(() -> checkLicense(() -> mStartTasksQueue.continueRun()), 1, false);

        mStartTasksQueue.add(() -> mExpansionManager = new ExpansionPackManager(() -> mStartTasksQueue.continueRun()), 30, false);
        mStartTasksQueue.add(this::startAndShowSplash);
        // A failed native load clears the queue, dropping every later task; the error dialog shown
        // by loadNativeCore then finishes the activity.
        mStartTasksQueue.add(() -> {if (!loadNativeCore()) mStartTasksQueue.clear();});

        mStartTasksQueue.addAsync(this::obtainAppInfo);
        mStartTasksQueue.addAsync(() -> mNotificationCenter = new NotificationCenter());
        mStartTasksQueue.add(() -> mPurchaseCenter = new PurchaseCenter(() -> mStartTasksQueue.continueRun()), 30, false);
        // AdCenter is built now rather than in a task because it appends its own steps to the
        // queue at this point.
        mAdCenter = new AdCenter();
        mAdCenter.fillStartTaskQueue(this, mStartTasksQueue);
        mStartTasksQueue.add(() -> mFBManager = new FacebookManager());
        mStartTasksQueue.add(() -> mGameCenter = new GameCenter());

        mStartTasksQueue.addAsync(this::prepareForGameInit);
        mStartTasksQueue.add(this::onCreateFinish);
    }

    /**
     * Returns 0 when the package lookup fails; callers treat 0 as unknown.
     */
    int obtainVersionCode()
    {
        int ver = 0;
        try
        {
            Context ctx = getApplicationContext();
            String packageName = getApplicationContext().getPackageName();
            ver = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AMTActivity.log(TAG, "Fail to obtain Version Code, exception is " + e.toString());
        }
        return ver;
    }

    /**
     * Returns an empty string on failure; the version label is shown only for a non-empty name.
     */
    String obtainVersionName()
    {
        String ver = "";
        try
        {
            Context ctx = getApplicationContext();
            String packageName = getApplicationContext().getPackageName();
            ver = ctx.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AMTActivity.log(TAG, "Fail to obtain Version Name, exception is " + e.toString());
        }
        return ver;
    }

    /**
     * Layout and view IDs are resolved by name at runtime through getIdentifier rather than
     * through compiled R constants.
     */
    public void startAndShowSplash() {

        mAnalyticsCenter = new AnalyticsCenter();
        mAnalyticsCenter.init();

        setContentView(getResources().getIdentifier("main_view", "layout", getPackageName()));
        RelativeLayout layout = findViewById(getResources().getIdentifier("mainLayout", "id", getPackageName()));

        MainView view = new MainView(this);
        // Inserted at index 0 so the splash children in the layout stay on top; hideSplashImpl
        // later removes every child except this view.
        layout.addView(view, 0, layout.getLayoutParams());
        mMainView = view;

        int ver_code = obtainVersionCode();
        // A version code of 123 is shown as "r123"; a code of 0 (lookup failed) leaves the label
        // untouched.
        if (ver_code > 0) {
            TextView textView = findViewById(getResources().getIdentifier("versionCode", "id", getPackageName()));
            if (textView != null)
                textView.setText("r" + ver_code);
        }

        String ver_name = obtainVersionName();
        if (ver_name != null && !ver_name.isEmpty()) {
            TextView textView = findViewById(getResources().getIdentifier("versionName", "id", getPackageName()));
            if (textView != null)
                textView.setText("v" + ver_name);
        }

    }

    /**
     * Returns false only for models whose name contains "remix_x86", ignoring case, after queuing
     * the error dialog; any exception while checking counts as compatible.
     */
    protected boolean isDeviceCompatible() {
        boolean result = true;
        try {
            if (Build.MODEL.toLowerCase().contains("remix_x86")) {
                // Remix OS x86 devices are not supported: show a dialog and cancel the start.
                showErrorAndQuit("Sorry, your device type is not supported.");
                result = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Maps load failures to user messages: a link error means a damaged install, an IOException
     * means extraction could not write. Either failure is also reported as a Firebase analytics
     * event.
     */
    protected boolean loadNativeCore() {
        if (!isDeviceCompatible())
            return false;

        boolean result = true;
        try {
            loadSharedLibraries();
        }
        catch (UnsatisfiedLinkError e) {
            result = false;
            showErrorAndQuit("Application is damaged, please reinstall!");
        }
        catch (IOException e) {
            result = false;
            showErrorAndQuit("Application could not write to file, check free space.");
        }

        if (!result)
            AMTRoot.analyticsLogEvent(IAnalytics.Type.Firebase.ordinal(), "fail_to_load_native_code", "");

        return result;
    }

    /**
     * Polls every 50 ms until the previous instance clears the singleton. After 10 seconds it
     * throws if that instance is not destroying, or if its game-thread shutdown is no longer
     * pending; otherwise it forces AMTRoot.shutdown and finishDestroy on it itself.
     */
    protected void waitForPrevInstanceCompletesShutdown() {
        long start_wait_time = System.currentTimeMillis();
        while (msCurrentActivity != null) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                AMTActivity.log(TAG, "Thread sleep exception: " + e.getLocalizedMessage());
            }

            long curr_time = System.currentTimeMillis();
            if (curr_time - start_wait_time >= 10000 && msCurrentActivity != null) {
                if (!msCurrentActivity.isDestroying()) {
                    throw new RuntimeException("Attempt to start another instance without shutdown prev instance!");
                }
                else {
                    if (!msCurrentActivity.mIsWaitingForAMTRootShutdown)
                        throw new RuntimeException("Attempt to start another instance with failed shutdown prev instance!");

                    AMTActivity.log(TAG, "Wait for destroying previous activty is too long, force to destroy it...");
                    AMTRoot.shutdown();
                    msCurrentActivity.finishDestroy();
                    break;
                }
            }
            // Stops waiting if this new instance is itself being finished meanwhile.
            if (isDestroying())
                break;
        }
    }

    /**
     * Does nothing when no live instance exists, for example when the activity is already
     * finishing.
     */
    protected void obtainAppInfo() {
        AMTActivity inst = AMTActivity.get();
        if (inst == null)
            return;

        inst.obtainBundleID();
        inst.obtainDeviceID();
        inst.obtainAndroidDeviceID();
    }

    /**
     * Persistent storage defaults to the internal files dir and moves to the external "storage"
     * dir only when the app is installed on external storage, the media is mounted, the dir exists
     * and it reports free space above zero.
     */
    protected void prepareForGameInit() {
        AMTActivity inst = AMTActivity.get();
        if (inst == null)
            return;

        Context context = getApplicationContext();
        boolean usesExt = false;
        try{
        // Reads the install flags by the bundleId filled in by the earlier obtainAppInfo task; a
        // lookup failure keeps internal storage.
        usesExt = (context.getPackageManager().getApplicationInfo(getAppParams().bundleId, 0).flags &
                ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        }
        catch (PackageManager.NameNotFoundException enf) {
            // nothing to do here
        }

        if (usesExt && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            usesExt = false;
        }

        try {
            mAppParams.docsDir = context.getFilesDir().getAbsolutePath();
        }
        catch (Exception e) {
        }
        try {
            mAppParams.cacheDir = context.getCacheDir().getAbsolutePath();
        }
        catch (Exception e) {
        }

        mAppParams.persistentStorageDir = mAppParams.docsDir;
        if (usesExt) {
            File extDir = context.getExternalFilesDir("storage");
            if (extDir != null) {
                String extDirPath = extDir.getAbsolutePath();
                if (AMTRoot.getAvailableStorageSpace(extDirPath) > 0)
                    mAppParams.persistentStorageDir = extDirPath;
            }
        }

        AMTRoot.initFonts(getAssets());
    }

    /**
     * Last start task; GameCenter answers later through onGotAdvertisingId.
     */
    public void onCreateFinish() {
        mGameCenter.loadAdvertisingId(this);
    }

    /**
     * Draws edge to edge and hides the system bars, which reappear briefly on swipe; API 30 and
     * above use the insets controller, older versions use window flags and system UI visibility
     * bits.
     */
    void setupUIParams() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsControllerCompat wic = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            if (wic == null) {
                return;
            }
            // Configure the behavior of the hidden system bars.
            wic.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            // Hide both the status bar and the navigation bar.
            wic.hide(WindowInsetsCompat.Type.systemBars());
        }
        else {
            Window wnd = getWindow();
            wnd.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            wnd.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View decorView = wnd.getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Runs once the ID lookup answers. A null ID becomes "" so the ad center and analytics get a
     * string, and only then is MainView told that the game can start.
     */
    @Override
    public void onGotAdvertisingId(String adId)
    {
        if (isDestroying())
            return;

        if (adId == null)
            adId = "";
        mAdvertisingId = adId;

        if (mAdCenter != null)
            mAdCenter.setAdvertisingId(adId);

        AMTRoot.analyticsSetCustomParam(IAnalytics.Type.Firebase.ordinal(), "advertising_id", mAdvertisingId);

        if (mMainView != null)
            mMainView.onGameReadyToStart();
    }

    /**
     * Idempotent: it returns when already destroying or when no singleton is set. Pending start
     * tasks and background timers are stopped first, then the AMTRoot shutdown is queued on the
     * game thread, which posts finishDestroy back to the UI thread when done.
     */
    void startDestroy() {
        log(TAG, "destroyImpl");

        if (msCurrentActivity == null || mIsDestroying)
            return;

        mIsDestroying = true;

        mStartTasksQueue.clear();

        removeBgTimers();

        mIsWaitingForAMTRootShutdown = this.runInGameThreadImpl(
                () -> {
                    if (mRoot != null)
                        AMTRoot.shutdown();
                    mIsWaitingForAMTRootShutdown = false;
                    runOnUiThread(this::finishDestroy);
                }
        );
        // With no MainView the task could not be queued, so teardown completes immediately on this
        // thread.
        if (!mIsWaitingForAMTRootShutdown) {
            finishDestroy();
        }
    }

    /**
     * Can also be called on a previous instance from another instance's wait loop. It returns
     * early once the singleton no longer holds this instance, so it is a no-op after the first run
     * and never clears a newer instance.
     */
    void finishDestroy() {
        if (msCurrentActivity != this)
            return;

        if (mPurchaseCenter != null) {
            mPurchaseCenter.destroy();
        }
        mPurchaseCenter = null;

        if (mAdCenter != null)
            mAdCenter.onDestroy();
        mAdCenter = null;

        mAnalyticsCenter = null;

        mFBManager = null;

        if (mGameCenter != null)
            mGameCenter.onDestroy(this);
        mGameCenter = null;

        if (mRoot != null)
            mRoot.onDestroy(this);
        mRoot = null;

        if (mExpansionManager != null) {
            mExpansionManager.onDestroy();
        }
        mExpansionManager = null;

        msCurrentActivity = null;

        Log.i(TAG, "Activity destroyed");
    }

    /**
     * startDestroy is also reached earlier from onPause when the activity is finishing; a second
     * call here returns at once.
     */
    @Override
    protected void onDestroy() {
        log(TAG, "OnDestroy");

        startDestroy();

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs after the start tasks have filled mAppParams and the advertising ID; it passes them
     * with density and screen size to AMTRoot.init and finishes the activity if init fails.
     */
    public void gameInit() {
        if (isDebug()) {
            AppParams params = getAppParams();
            log(TAG, "Device Id is " + params.deviceId);
            log(TAG, "Android device Id is " + params.androidDeviceId);
        }

        DisplayMetrics aMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(aMetrics);

        Point screenResolution = new Point(0, 0);
        getWindowManager().getDefaultDisplay().getRealSize(screenResolution);

        // On API 30 and above each dimension takes the larger of both sources, e.g. a real size of
        // 2340x1080 and window bounds of 2400x1080 give 2400x1080.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            /*
            Get resolution additionally via 'getCurrentWindowMetrics'
            and keep the larger of both values.
            */
            final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();

            Point size = new Point(0, 0);
            size.x = metrics.getBounds().width();
            size.y = metrics.getBounds().height();

            screenResolution.x = Math.max(screenResolution.x, size.x);
            screenResolution.y = Math.max(screenResolution.y, size.y);
        }

        mRoot = new AMTRoot(this);
        if ( !AMTRoot.init(this.getAssets(), mAppParams.docsDir, mAppParams.cacheDir, mAppParams.persistentStorageDir,
                           mAppParams.deviceId,
                           mAdvertisingId,
                           mAppParams.androidDeviceId,
                           "",
                           aMetrics.density, screenResolution.x, screenResolution.y) ) {
            mStartTasksQueue.clear();
            finish();
            return;
        }

        // Notifications that launched the activity are read from the launch intent; they are
        // queued and then dispatched now that mRoot exists.
        Intent intent = getIntent();
        if (intent.hasExtra("localNotificationTag")) {
            onLocalNotificationReceived(intent.getExtras().getInt("localNotificationTag"));
        }
        if (intent.hasExtra("push_id")) {
            onPushNotificationReceived(intent.getExtras().getString("push_id"));
        }

        processReceivedNotifications();

        AMTRoot.onActivate();
    }

    public final AppParams getAppParams() {
        return mAppParams;
    }

    /**
     * Runs before onCreate, so the queue and params exist when createStartTasksQueue and the start
     * tasks use them.
     */
    public AMTActivity() {
        mAppParams = new AppParams();
        mAdCenter = null;
        mFBManager = null;
        mGameCenter = null;
        mWaitDialog = null;
        mAdvertisingId = null;
        mAnalyticsCenter = null;
        mStartTasksQueue = new StartTaskQueue();
        mReceivedNotifications = new ArrayList<ReceivedNotification>();
    }

    protected void obtainBundleID()
    {
        try
        {
            mAppParams.bundleId = getApplicationContext().getPackageName();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AMTActivity.log(TAG, "Fail to obtain App Bundle ID, exception is " + e.toString());
        }
    }

    /**
     * Returns null when no live instance exists; callers must handle that.
     */
    public static SharedPreferences getSharedPref()
    {
        AMTActivity instance = AMTActivity.get();
        if (instance == null)
            return null;

        return instance.getApplicationContext().getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Reuses the UUID saved in preferences, or creates and saves a new random one on first run. If
     * the preferences are unavailable the resulting exception is caught and deviceId stays empty.
     */
    protected void obtainDeviceID()
    {
        try
        {
            SharedPreferences sharedPref = getSharedPref();
            String id = sharedPref.getString("amt_device_udid_new", "");
            if (id != null && !id.isEmpty()) {
                if (isDebug())
                    AMTActivity.log(TAG, "--- --- --- load Device Id: " + id);
            }
            else {
                id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("amt_device_udid_new", id);
                editor.apply();

                if (isDebug())
                    AMTActivity.log(TAG, "--- --- --- create Device Id: " + id);
            }

            mAppParams.deviceId = id;
        }
        catch (Exception e)
        {
            AMTActivity.log(TAG, "Fail to obtain Device Id, exception is " + e.getLocalizedMessage());
        }
    }

    protected void obtainAndroidDeviceID()
    {
        try
        {
            String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            mAppParams.androidDeviceId = deviceId;
        }
        catch (Exception e)
        {
            AMTActivity.log(TAG, "Fail to obtain Android Device Id, exception is " + e.getLocalizedMessage());
        }
    }

    /**
     * Attached only after the splash is hidden; a touch counts as handled only when MainView
     * consumes it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (isDestroying())
            return  false;

        if (mMainView != null)
            if (mMainView.dumpEvent(event))
                return true;
        return false;
    }

	/**
	 * Super is never called, so back never closes the activity directly; after initial loading the
	 * game thread handles it, and before that it is ignored.
	 */
	@Override
    public void onBackPressed() {
        if (isInitialLoadingComplete()) {
            this.runInGameThread(AMTRoot::onBackBtnPressed);
        }
	}

    public void onInitialLoadingComplete() {
        mInitialLoadingComplete = true;
    }

    /**
     * Progress arrives scaled by 100: a value of 4250 shows "Loading 42%", since integer division
     * drops the fraction.
     */
    public void onInitialLoadingProgress(int aProgress) {
        runOnUiThread(() -> {
            TextView textProgress = findViewById(getResources().getIdentifier("loadingText", "id", getPackageName()));
                    if (textProgress != null) {
                        String loadingText = getString(getResources().getIdentifier("loading_text", "string", getPackageName()));
                        if (loadingText == null)
                            loadingText = "Loading";

                        textProgress.setText(loadingText + " " + (aProgress / 100) + "%");
                    }
        });
    }

    public void hideSplashScreen() {
        runOnUiThread(() -> hideSplashImpl());
    }

    /**
     * Collects the children first and removes them afterwards, because removing while iterating by
     * index would shift positions and skip views. Touch forwarding starts only now.
     */
    public void hideSplashImpl() {
        RelativeLayout layout = findViewById(
                getResources().getIdentifier("mainLayout", "id", getPackageName())
        );

        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < layout.getChildCount(); ++i) {
            View child = layout.getChildAt(i);
            if (child != mMainView) {
                views.add(child);
            }
        }

        for (View view: views) {
            layout.removeView(view);
        }

        mMainView.setOnTouchListener(this);
    }

    /**
     * Returns null once the instance is destroying or finishing, so static callers stop reaching a
     * dying activity.
     */
    public static AMTActivity get(){
        if (AMTActivity.msCurrentActivity == null ||
            AMTActivity.msCurrentActivity.isDestroying())
            return null;

        return AMTActivity.msCurrentActivity;
    }

    /**
     * Refuses work before AMTRoot exists or during teardown; returns whether the task was queued
     * on the GL thread.
     */
    public boolean runInGameThread(Runnable aTask) {
        if (mRoot == null || isDestroying())
            return false;

        return runInGameThreadImpl(aTask);
    }

    /**
     * Skips the mRoot and destroying checks so startDestroy can still queue the shutdown task
     * while destroying.
     */
    private boolean runInGameThreadImpl(Runnable aTask) {
        if (mMainView == null)
            return false;

        mMainView.queueEvent(aTask);
        return true;
    }

    protected boolean isInitialLoadingComplete() {
        return this.mInitialLoadingComplete;
    }

    static class ReceivedNotification {
        boolean isLocalNotification = false;
        int     localNotificationTag = 0;
        String  pushNotificationId = "";
    }

	/**
	 * Notifications arriving while the activity is running; note this path reads the push ID under
	 * "remoteNotificationPushId", while gameInit reads "push_id".
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("remoteNotificationPushId"))
        {
            String pushId = intent.getExtras().getString("remoteNotificationPushId");

            onPushNotificationReceived(pushId);
        }
        if (intent.hasExtra("localNotificationTag"))
        {
            onLocalNotificationReceived(intent.getExtras().getInt("localNotificationTag"));
        }
    }

    /**
     * Resumes continuous rendering and the service centers; after initial loading, background
     * timers are cancelled and the game is activated on its own thread.
     */
    @Override
    protected void onResume() {
        log(TAG, "OnResume");
        mIsActivated = true;

        if (mMainView != null) {
            mMainView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            mMainView.setFramesToSkip(10);
        }
        super.onResume();

        if (mAnalyticsCenter != null)
            mAnalyticsCenter.onResume();

        if (mPurchaseCenter != null)
            mPurchaseCenter.onResume();

        if (mFBManager != null)
            mFBManager.onResume();

        if (mGameCenter != null)
            mGameCenter.onResume();

        if (mAdCenter != null)
            mAdCenter.onResume();

        if (isInitialLoadingComplete()) {
            this.runInGameThread(() -> {
                removeBgTimers();
                AMTRoot.onActivate();
            });
        }
    }

    /**
     * Rendering switches to on-demand while paused. A finishing activity starts teardown here;
     * otherwise the game may request background updates before being deactivated.
     */
    @Override
    protected void onPause() {
        log(TAG, "OnPause");
        mIsActivated = false;

        super.onPause();
        if (mMainView != null)
            mMainView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        if (mAnalyticsCenter != null)
            mAnalyticsCenter.onPause();

        if (mGameCenter != null)
            mGameCenter.onPause();

        if (mAdCenter != null)
            mAdCenter.onPause();

        if (mFBManager != null)
            mFBManager.onPause();

        if (isFinishing()) {
            startDestroy();
        }
        else {
            if (isInitialLoadingComplete()) {
                this.runInGameThread(() -> {
                    // A return of N seconds keeps the game processing every 50 ms for N*1000 ms,
                    // e.g. 30 gives 600 updates over 30 seconds; 0 or less starts no timers.
                    int interval = AMTRoot.multiplayerNeedRunInBg();
                    if (interval > 0) {
                        createBgTimers(interval * 1000, 50);
                    }
                    AMTRoot.onDeactivate();
                });
            }
        }
    }

    /**
     * Removing old timers first means both null checks normally pass. The cancel timer fires once
     * after cancelDelayMS and removes both timers; the update timer posts AMTRoot.process to the
     * game thread every updatePeriodMS.
     */
    protected void createBgTimers(long cancelDelayMS, long updatePeriodMS) {
        removeBgTimers();

        if (mBGUpdateCancelTimer == null) {
            try {
                mBGUpdateCancelTimer = new Timer();
                mBGUpdateCancelTimer.schedule(new TimerTask() { @Override public void run() {
                    removeBgTimers();
                }}, cancelDelayMS);
            }
            catch (Exception e) {
                log(TAG, "Exception while scheduling mBGUpdateCancelTimer: " + e.getLocalizedMessage());
            }
        }

        if (mBGUpdateTimer == null) {
            try {
                mBGUpdateTimer = new Timer();
                mBGUpdateTimer.schedule(new TimerTask() { @Override public void run() {
                    runInGameThread(() -> {
                        // Skips the update when the timers were removed meanwhile, the root is
                        // gone, or the app became active again.
                        if (mBGUpdateTimer == null ||
                            mRoot == null ||
                            isActivated())
                            return;

                        AMTRoot.process();
                    });
                }}, updatePeriodMS, updatePeriodMS);
            }
            catch (Exception e) {
                log(TAG, "Exception while scheduling mBGUpdateTimer: " + e.getLocalizedMessage());
            }
        }
    }
    /**
     * Cancels and nulls each timer; safe to call when neither exists, and it is called from
     * onResume, startDestroy and the cancel timer itself.
     */
    protected void removeBgTimers() {
        if (mBGUpdateTimer != null) {
            try {
                mBGUpdateTimer.cancel();
                mBGUpdateTimer.purge();
            }
            catch (Exception e) {
                log(TAG, "Exception while cancelling mBGUpdateTimer: " + e.getLocalizedMessage());
            }
            mBGUpdateTimer = null;
        }
        if (mBGUpdateCancelTimer != null) {
            try {
                mBGUpdateCancelTimer.cancel();
                mBGUpdateCancelTimer.purge();
            }
            catch (Exception e) {
                log(TAG, "Exception while cancelling mBGUpdateCancelTimer: " + e.getLocalizedMessage());
            }
            mBGUpdateCancelTimer = null;
        }
    }

    /**
     * The expansion manager is started before super.onStart; the game hears of the return to
     * foreground only after initial loading.
     */
    @Override
    protected void onStart() {
        log(TAG, "OnStart");
        mIsStarted = true;

        if (mExpansionManager != null) {
            mExpansionManager.onStart();
        }
        super.onStart();

       if (isInitialLoadingComplete())
           runInGameThread(AMTRoot::onResumeForeground);

        if (mPurchaseCenter != null) {
            mPurchaseCenter.onStart(this);
        }

        if (mAdCenter != null)
            mAdCenter.onAppActivate();

        if (mFBManager != null)
            mFBManager.onStart();

        if (mGameCenter != null)
            mGameCenter.onStart();
    }
    @Override
    protected void onStop() {
        log(TAG, "OnStop");
        mIsStarted = false;

        if (mPurchaseCenter != null)
            mPurchaseCenter.onStop();

        if (mExpansionManager != null) {
            mExpansionManager.onStop();
        }

        if (isInitialLoadingComplete())
            runInGameThread(AMTRoot::onEnterBackground);

        super.onStop();

        if (mGameCenter != null)
            mGameCenter.onStop();
        if (mFBManager != null)
            mFBManager.onStop();
        if (mAdCenter != null)
            mAdCenter.onAppDeactivate();

    }
    public boolean isActivated()      { return mIsActivated; }
    public boolean isStarted()      { return mIsStarted; }
    /**
     * Becomes true as soon as finish() is called, before onDestroy runs.
     */
    public boolean isDestroying() { return mIsDestroying || isFinishing(); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFBManager != null) {
            mFBManager.onActivityResult(requestCode, resultCode, data);
        }

        if (mGameCenter != null) {
            mGameCenter.onActivityResult(requestCode, resultCode, data);
        }

        if (mPurchaseCenter != null) {
            mPurchaseCenter.onActivityResult(requestCode, resultCode, data);
        }
        if (mAdCenter != null) {
            mAdCenter.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * When a MyTextField has focus, a release outside it ends editing. The raw screen point is
	 * shifted into the parent's coordinates: a field with left 100 drawn at screen x 300, tapped
	 * at raw x 250, gives x = 250 + 100 - 300 = 50, which is left of the field.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if (v instanceof  MyTextField) {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);

            float x = ev.getRawX() + v.getLeft() - loc[0];
            float y = ev.getRawY() + v.getTop() - loc[1];
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (     x < v.getLeft() || x >= v.getRight()
                      || y < v.getTop() || y > v.getBottom() ) {

                    MyTextField tf = (MyTextField)v;
                    tf.finishEditing(false);
                }
            }
        }

        return super.dispatchTouchEvent( ev );
    }

    PurchaseCenter getPurchaseCenter() { return mPurchaseCenter; }
    AdCenter getAdCenter() { return mAdCenter; }
    public FacebookManager getFacebookManager() { return mFBManager; }
    public GameCenter getGameCenter() { return mGameCenter; }
    public AnalyticsCenter getAnalyticsCenter() { return mAnalyticsCenter; }
    public NotificationCenter getNotificationCenter() { return mNotificationCenter; }

    /**
     * Inverted flag: enabling sleep mode clears keep-screen-on.
     */
    public void setSleepModeEnable(boolean aEnable) {
        if (mMainView != null) {
            mMainView.setKeepScreenOn(!aEnable);
        }
    }

    /**
     * Shows at most one dialog; repeated show or hide calls do nothing.
     */
    public void setWaitDialogVisible(boolean aVisible) {
        if (aVisible) {
            if (mWaitDialog == null) {
                mWaitDialog = ProgressDialog.show(this, "", "Please wait...", true);
            }
        }
        else {
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }
    }

    /**
     * False before the singleton is set, so log() is silent during the earliest start steps.
     */
    public static boolean isDebug() {
        if (msCurrentActivity != null)
            return  msCurrentActivity.getDebug();

        return false;
    }
    public static boolean isHomeBuild() {
        if (msCurrentActivity != null)
            return  msCurrentActivity.getHomeBuild();

        return isDebug();
    }

    /**
     * Logs only in debug builds and reports whether it logged.
     */
    public static boolean log(String aTag, String aText) {
        if (isDebug()) {
            Log.i(aTag, aText);
            return true;
        }
        return false;
    }

    public boolean isLandscapeOrientation() {
        return true;
    }


    public void onLocalNotificationReceived(int aTag) {
        ReceivedNotification rec_note = new ReceivedNotification();
        rec_note.isLocalNotification = true;
        rec_note.localNotificationTag = aTag;
        mReceivedNotifications.add(rec_note);

        processReceivedNotifications();
    }
    public void onPushNotificationReceived(String aId) {
        ReceivedNotification rec_note = new ReceivedNotification();
        rec_note.isLocalNotification = false;
        rec_note.pushNotificationId = aId;
        mReceivedNotifications.add(rec_note);

        processReceivedNotifications();
    }
    /**
     * Returns early until mRoot exists, leaving the notifications queued. Otherwise each one is
     * posted to the game thread and the list is cleared; each lambda captures its own record, so
     * clearing does not affect the posted tasks.
     */
    private void processReceivedNotifications() {
        if (mRoot == null || isDestroying())
            return;

        for (int i = 0; i < mReceivedNotifications.size(); ++i) {
            ReceivedNotification note = mReceivedNotifications.get(i);
            if (note != null) {
                if (note.isLocalNotification) {
                    runInGameThread(() -> AMTRoot.onReceiveLocalNotification(note.localNotificationTag));
                }
                else {
                    runInGameThread(() -> AMTRoot.onReceivePushNotification(note.pushNotificationId));
                }
            }
        }

        mReceivedNotifications.clear();
    }

    /**
     * Both GL context helpers refuse during teardown or before MainView exists, returning false.
     */
    public boolean createSharedGLContext() {
        if (isDestroying())
            return false;

        if (mMainView != null)
            return mMainView.createSharedGLContext();
        else
            return false;
    }

    public boolean releaseSharedGLContext() {
        if (isDestroying())
            return false;

        if (mMainView != null)
            return mMainView.releaseSharedGLContext();
        else
            return false;
    }

    public MainView getMainView() {
        return mMainView;
    }

    public ExpansionFile getExpansionFile() { return null; };
    public ExpansionFile getExpansionPatchFile() { return null; };
}
