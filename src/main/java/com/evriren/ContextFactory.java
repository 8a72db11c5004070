/*
 * Builds the GL view's context with the configured client major version, and keeps the display,
 * config and that main context so a second context sharing its objects can later be made on
 * another thread. createContext must run before createSharedContext, which returns false while no
 * main context exists. A sharing context needs a surface to be current on, so it gets a 1×1
 * pbuffer. The two shared-context methods synchronize on the factory, so a create and a release
 * cannot interleave.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates the view's GL context with the given major version and, for loading on another thread,
 * a second context that shares its objects, current on a small pbuffer surface.
 */
public class ContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * Attribute key for the GLES client version, which EGL10 has no constant for; attribs() pairs
     * it with mMajorVersion, e.g. {key, 3, EGL_NONE} for a GLES 3 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final int mMajorVersion;
    private EGL10 mEgl;
    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mMainContext;
    private EGLContext mSharedContext;
    private EGLSurface mSharedSurface;

    public ContextFactory(int majorVersion) {
        mMajorVersion = majorVersion;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        mEgl = egl;
        mDisplay = display;
        mConfig = config;
        mMainContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs());
        return mMainContext;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        // Releasing first means no context that shares the main one's objects outlives it.
        releaseSharedContext();
        egl.eglDestroyContext(display, context);
        if (context == mMainContext)
            mMainContext = null;
    }

    /**
     * Makes a context that shares the main one current on the calling thread. False while the
     * view has no context yet.
     */
    public synchronized boolean createSharedContext() {
        // A second call while a shared context is held also returns false, so at most one exists
        // at a time.
        if (mMainContext == null || mSharedContext != null)
            return false;
        mSharedContext = mEgl.eglCreateContext(mDisplay, mConfig, mMainContext, attribs());
        if (mSharedContext == null || mSharedContext == EGL10.EGL_NO_CONTEXT) {
            mSharedContext = null;
            return false;
        }
        mSharedSurface = mEgl.eglCreatePbufferSurface(mDisplay, mConfig, new int[] {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        // On failure the context and pbuffer are torn down again, leaving the fields null so a
        // later call can retry.
        if (!mEgl.eglMakeCurrent(mDisplay, mSharedSurface, mSharedSurface, mSharedContext)) {
            releaseSharedContext();
            return false;
        }
        return true;
    }

    public synchronized boolean releaseSharedContext() {
        if (mSharedContext == null)
            return false;
        mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (mSharedSurface != null)
            mEgl.eglDestroySurface(mDisplay, mSharedSurface);
        mEgl.eglDestroyContext(mDisplay, mSharedContext);
        mSharedSurface = null;
        mSharedContext = null;
        return true;
    }

    private int[] attribs() {
        return new int[] {EGL_CONTEXT_CLIENT_VERSION, mMajorVersion, EGL10.EGL_NONE};
    }
}
