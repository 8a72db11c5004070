/*
 * Provides a GLSurfaceView that builds its OpenGL ES context through ContextFactory, renders with
 * MainViewRenderer and turns touches into fixed-size float arrays queued to the GL thread. A
 * SparseArray keeps pointers across events by pointer id. Down adds an entry, move updates it, and
 * up or cancel removes it after the event is queued. Frame skipping and shared-context calls go to
 * the renderer and the factory.
 */
package com.evriren;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

public class MainView extends GLSurfaceView {
    /**
     * Without an activity, this returns early and leaves the renderer, factory and pointer map
     * null. The null checks in onGameReadyToStart, setFramesToSkip and the shared-context methods
     * cover the first two.
     */
    private void init(Context context) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;

        int MajorEGLContextClientVersion;
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 means ES 3.0.
        // Such devices pass 3 to ContextFactory, and others pass 2.
        final boolean gl3ep = (configurationInfo.reqGlEsVersion >= 0x30000);
        MajorEGLContextClientVersion = (gl3ep) ? 3 : 2;

        setEGLContextClientVersion(2);

        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        mContextFactory = new ContextFactory(MajorEGLContextClientVersion);
        setEGLContextFactory(mContextFactory);

        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);

        //Drawing Thread
        mRenderer = new MainViewRenderer();
        setRenderer(mRenderer);

        mActivePointers = new SparseArray<>();
        // Keeps the EGL context across pause where the device allows it, so GL resources need not
        // be rebuilt on resume.
        setPreserveEGLContextOnPause(true);
    }

    public MainView(Context context) {
        super(context);
        init(context);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void onGameReadyToStart(){
        if (mRenderer != null)
            mRenderer.onGameReadyToStart();
    }

    /**
     * Returns false and leaves pointer state alone while the renderer is skipping frames. Pointers
     * pressed in that time are never tracked. Each array holds x,y pairs for 4 pointers, with
     * unused slots set to -1. arrDataValid is indexed by pointer id and holds only the pointers
     * this event changed. Event codes are 0 for down, 1 for move and 2 for up or cancel. Example:
     * finger id 1 down at (100,200) sets arrDataValid[2]=100 and arrDataValid[3]=200.
     */
    public boolean dumpEvent(MotionEvent event) {
        if (mRenderer != null && mRenderer.isSkipFramesNow())
            return false;

        final int MAX_NUMBER_TOUCHES = 4;

        // Pointer id to drop from the active pointers after the event is queued
        int removeId = -1;
        int eventAction = -1;
        int pointerCount = 0;

        float[] arrDataValid = {-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = event.getActionIndex();
                int nId = event.getPointerId(idx);

                // Ids of 4 and above are still added to mActivePointers, but they get no slot in
                // arrDataValid.
                if(nId<MAX_NUMBER_TOUCHES){
                    arrDataValid[nId * 2 + 0] = event.getX(idx);
                    arrDataValid[nId * 2 + 1] = event.getY(idx);
                }
                    PointF pObj = new PointF();
                    pObj.x = event.getX(idx);
                    pObj.y = event.getY(idx);
                    mActivePointers.put(nId, pObj);
                    eventAction = 0;
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:{
                    int idx = event.getActionIndex();
                    int nId = event.getPointerId(idx);
                    // Removal waits until after arrXS is built, so the lifted pointer's final
                    // position is still sent.
                    removeId = nId;

                    if (nId < MAX_NUMBER_TOUCHES) {
                        arrDataValid[nId * 2 + 0] = event.getX(idx);
                        arrDataValid[nId * 2 + 1] = event.getY(idx);
                    }

                    PointF pObj = mActivePointers.get(nId);
                    if (null != pObj) {
                        pObj.x = event.getX(idx);
                        pObj.y = event.getY(idx);
                    }
                    eventAction = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                    // A move event carries every pointer, but only ids below 4 are updated.
                    pointerCount = event.getPointerCount( );
                    for (int i = 0; i < pointerCount; i++) {
                        int nId = event.getPointerId(i);

                        if (nId < MAX_NUMBER_TOUCHES) {
                            PointF pObj = mActivePointers.get(nId);
                            if (null != pObj) {
                                pObj.x = event.getX(i);
                                pObj.y = event.getY(i);
                            }
                            arrDataValid[nId * 2 + 0] = event.getX(i);
                            arrDataValid[nId * 2 + 1] = event.getY(i);
                        }
                    }
                    eventAction = 1;
                break;
            default:
                break;
        }

        if (eventAction >= 0){
            float[] arrXS = {-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};
            // Go through all active points

            for ( int iPointerIndex = 0; ( iPointerIndex < mActivePointers.size() ) && ( iPointerIndex < MAX_NUMBER_TOUCHES); iPointerIndex++)
            {
               PointF pObject =  mActivePointers.valueAt(iPointerIndex);
                if( null != pObject )
                {
                    arrXS[iPointerIndex*2+0] = pObject.x;
                    arrXS[iPointerIndex*2+1] = pObject.y;
                }
            }

            final int eventType = eventAction;
            //Run in mGLThread
            queueEvent(new Runnable() {
                @Override
                public void run () {
                    AMTRoot.onInputEvent(arrDataValid, MAX_NUMBER_TOUCHES, arrXS, MAX_NUMBER_TOUCHES, eventType);
                }
            });
        }

        if ( removeId >= 0 )
            mActivePointers.remove (removeId);
        return true;
    }

    public boolean createSharedGLContext(){
        if(mContextFactory == null)
            return false;
        return mContextFactory.createSharedContext();
    }
    public boolean releaseSharedGLContext(){
        if(mContextFactory == null)
            return false;
        return mContextFactory.releaseSharedContext();
    }

    public void setFramesToSkip(int nFramesToSkip){
        if (mRenderer != null)
            mRenderer.setFramesToSkip(nFramesToSkip);
    }

    private MainViewRenderer mRenderer;
    private ContextFactory mContextFactory;
    private SparseArray<PointF> mActivePointers;
}
