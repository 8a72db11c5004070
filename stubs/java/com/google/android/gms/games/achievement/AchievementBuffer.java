package com.google.android.gms.games.achievement;

import java.util.List;

/** Stand-in for Play Games' achievement buffer (see Games). */
public class AchievementBuffer {
    private final List<Achievement> mItems;

    public AchievementBuffer(List<Achievement> items) {
        mItems = items;
    }

    public int getCount() { return mItems.size(); }

    public Achievement get(int i) { return mItems.get(i); }

    /**
     * Frees nothing; the list stays usable.
     */
    public void release() { }
}
