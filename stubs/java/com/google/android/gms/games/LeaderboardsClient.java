package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

/** Stand-in for Play Games' leaderboards client (see Games): keeps each board's best score. */
public class LeaderboardsClient {
    static final HashMap<String, Long> BEST = new HashMap<>();

    /**
     * Keeps the highest score, even for boards Play Games ranks lower-first.
     */
    public void submitScore(String leaderboardId, long score) {
        synchronized (BEST) {
            BEST.merge(leaderboardId, score, Math::max);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
