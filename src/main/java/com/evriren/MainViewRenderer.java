/*
 * Runs the game loop on the GLSurfaceView drawing thread. It initializes the game once the UI
 * thread signals readiness, forwards surface sizes adjusted to the activity's orientation, and
 * calls AMTRoot.process each frame unless frames are being skipped. The UI thread writes only the
 * ready flag and the skip count. The other fields are used only from drawing-thread callbacks.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import com.evriren.analytics.IAnalytics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MainViewRenderer implements GLSurfaceView.Renderer
{
    //on UI Thread
    public void onGameReadyToStart() {
        mGameReadyToStart = true;
    }

    //on drawing thread
    @Override public void onSurfaceCreated (final GL10 gl, final EGLConfig eglConfig) {
        // Starting here lets a surface created after readiness begin the game before the first
        // frame. On success the ready flag is cleared so onDrawFrame does not repeat the start. A
        // surface recreated after startup is only logged, and any exception from logging, such as
        // when there is no activity, is swallowed.
        if ( !mGameInited && mGameReadyToStart )
        {
            if(initGameImpl())
                mGameReadyToStart = false;
        }
        else if (mGameInited) {
            try {
                final AMTActivity activity = AMTActivity.get();
                activity.getAnalyticsCenter().logCrashlyticsMessage("onSurfaceCreated after game started");
            }catch (Exception e){
                return;
            }
        }
    }

    //on drawing thread
    @Override public void onSurfaceChanged(final GL10 gl, final int w, final int h)
    {
        if ( null == gl )
            return;
        AMTActivity activity = AMTActivity.get();
        if(activity == null)
            return;

        {// Report screen resolution to Firebase Analytics.
            final String screenResolution = w + "x" + h;
            AMTRoot.analyticsSetCustomParam(IAnalytics.Type.Firebase.ordinal(), "display_resolution", screenResolution);
        }

        // Before startup the size is saved, and onDrawFrame replays it once startup succeeds, so
        // the first size is not lost.
        if ( !mGameInited )
        {
            mLastW = w;
            mLastH = h;
            return;
        }

        onScreenSizeChanged(w, h);
    }

    //drawing thread, dont use UI API here
    @Override public void onDrawFrame(final GL10 gl)
    {
        if(gl == null)
            return;

        if (!mGameInited)
        {
            if (!mGameReadyToStart)
                return;

            // A failed start leaves the ready flag set, so the next frame tries again.
            if(initGameImpl()){
                mGameReadyToStart = false;

                if (mLastW > 0 &&  mLastH > 0)
                    onScreenSizeChanged(mLastW, mLastH);
            }
        }

        AMTActivity activity = AMTActivity.get();
        if(activity == null)
            return;

        // With a skip count of 3, the first two frames return and the third reaches 0 and
        // processes. A count of 1 skips nothing. The UI thread may set the count meanwhile.
        synchronized (this) {
            if(mNumFramesToSkip > 0) {
                --mNumFramesToSkip;
                if(mNumFramesToSkip > 0)
                    return;
            }
        }

        AMTRoot.process();
    }

    /**
     * Returns false when the game is already started or there is no activity.
     */
    private boolean initGameImpl(){
        if (mGameInited)
            return false;

        final AMTActivity activity = AMTActivity.get();
        if(activity == null)
            return false;

        activity.gameInit();

        mGameInited = true;
        return true;
    }

    private void onScreenSizeChanged(final int w, final int h){
        final AMTActivity activity = AMTActivity.get();
        if(activity == null)
            return;
        {
            int width = w;
            int height = h;

            // The longer side becomes the width in landscape and the height in portrait. Example:
            // landscape with w=1080 and h=1920 sends 1920x1080. Sizes that already match, or have
            // equal sides, pass through unchanged.
            if (activity.isLandscapeOrientation()) {
                if (width < height) {
                    width = h;
                    height = w;
                }
            } else {
                if (width > height) {
                    width = h;
                    height = w;
                }
            }
            AMTRoot.onSurfaceChanged(width, height);
        }
    }

    //on UI Thread
    public boolean isSkipFramesNow(){
        // Unsynchronized read that relies on the field being volatile, so it may see a value the
        // drawing thread is about to decrement.
        return mNumFramesToSkip > 0;
    }
    public synchronized void setFramesToSkip(int nFramesToSkip){
        mNumFramesToSkip = nFramesToSkip;
    }

    private volatile boolean mGameReadyToStart = false;
    private boolean mGameInited = false;
    private volatile int mNumFramesToSkip = 0;
    private int mLastW = 0;
    private int mLastH = 0;
}
