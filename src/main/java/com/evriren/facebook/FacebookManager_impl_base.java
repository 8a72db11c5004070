/*
 * Facebook backend: lifecycle hooks mirrored from the activity, plus login, logout and share, each
 * taking the engine's callback address.
 */
package com.evriren.facebook;

import android.content.Intent;

public interface FacebookManager_impl_base {
    void onStart();

    void onStop();

    void onResume();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void doLogin(long callbackAddress);

    void doLogout(long callbackAddress);

    void doShare(String comment, String url, long callbackAddress);
}
