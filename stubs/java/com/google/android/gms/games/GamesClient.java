package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games' client (see Games). */
public class GamesClient {
    /**
     * Ignores the view, so no popups appear.
     */
    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }

    public Task<Intent> getSettingsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SETTINGS"));
    }
}
