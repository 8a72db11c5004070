package com.evriren.expansion;

/**
 * A backend that checks and fetches the app's expansion files; it calls the given callback once
 * they are in place.
 */
public interface ExpansionPackManager_impl_base {
    void init(Runnable completeCallback);

    void onStart();

    void onStop();

    void onDestroy();
}
