package com.evriren.expansion;

import com.evriren.AMTActivity;

/**
 * Facade over the expansion-pack backend. Without one (as in this app) the completion callback runs
 * at once and the other calls do nothing.
 */
public class ExpansionPackManager {
    private ExpansionPackManager_impl_base mImpl = null;

    public ExpansionPackManager(Runnable completeCallback) {
        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            mImpl = activity.getExpansionManagerImpl();
        if (mImpl != null) {
            mImpl.init(completeCallback);
            if (activity.isStarted())
                mImpl.onStart();
        } else if (completeCallback != null) {
            completeCallback.run();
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

    public void onDestroy() {
        if (mImpl != null)
            mImpl.onDestroy();
    }
}
