/*
 * Forwards lifecycle and account calls to the backend the activity provides, checking for null
 * each time. The manager may be built after the activity has started or resumed, so the
 * constructor replays onStart and onResume on the backend when the activity reports those states,
 * giving it the same sequence as if it had been there from the start.
 */
package com.evriren.facebook;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * Facade over the Facebook backend. With no backend (as in this app) every call does nothing.
 */
public class FacebookManager {
    private FacebookManager_impl_base mImpl = null;

    public FacebookManager() {
        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            mImpl = activity.getFacebookManagerImpl();
        // mImpl can only be set when activity was non-null, so the calls below cannot fail on a
        // null activity.
        if (mImpl != null) {
            if (activity.isStarted())
                mImpl.onStart();
            if (activity.isActivated())
                mImpl.onResume();
        }
    }

    public void onStart() {
        if (mImpl != null)
            mImpl.onStart();
    }

    public void onStop() {
        if (mImpl != null)
            mImpl.onStop();
    }

    public void onResume() {
        if (mImpl != null)
            mImpl.onResume();
    }

    public void onPause() {
        if (mImpl != null)
            mImpl.onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mImpl != null)
            mImpl.onActivityResult(requestCode, resultCode, data);
    }

    public void doLogin(long callbackAddress) {
        if (mImpl != null)
            mImpl.doLogin(callbackAddress);
    }

    public void doLogout(long callbackAddress) {
        if (mImpl != null)
            mImpl.doLogout(callbackAddress);
    }

    public void doShare(String comment, String url, long callbackAddress) {
        if (mImpl != null)
            mImpl.doShare(comment, url, callbackAddress);
    }
}
