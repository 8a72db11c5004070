package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Stand-in for Play Games' achievements client (see Games). */
public class AchievementsClient {
    static final LinkedHashMap<String, Integer> STEPS = new LinkedHashMap<>();

    /**
     * Lists only ids already incremented or unlocked, in first-touch order, and ignores
     * forceReload; Play Games lists every achievement the game defines.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        ArrayList<Achievement> list = new ArrayList<>();
        synchronized (STEPS) {
            STEPS.forEach((id, steps) -> list.add(new Achievement(id, steps)));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public void increment(String id, int steps) {
        synchronized (STEPS) {
            STEPS.put(id, Math.min(Achievement.TOTAL_STEPS, STEPS.getOrDefault(id, 0) + Math.max(steps, 0)));
        }
    }

    public void unlock(String id) {
        synchronized (STEPS) {
            STEPS.put(id, Achievement.TOTAL_STEPS);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
