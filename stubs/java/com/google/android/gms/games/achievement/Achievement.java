package com.google.android.gms.games.achievement;

/** Stand-in for a Play Games achievement (see Games): incremental, 100 steps. */
public class Achievement {
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TOTAL_STEPS = 100;

    private final String mId;
    private final int mSteps;

    public Achievement(String id, int steps) {
        mId = id;
        mSteps = steps;
    }

    public String getAchievementId() { return mId; }

    /**
     * The name is the id and the description is empty, where Play Games gives the configured text.
     */
    public String getName() { return mId; }

    public String getDescription() { return ""; }

    public int getType() { return TYPE_INCREMENTAL; }

    public int getTotalSteps() { return TOTAL_STEPS; }

    public int getCurrentSteps() { return mSteps; }

    public int getState() { return mSteps >= TOTAL_STEPS ? STATE_UNLOCKED : STATE_REVEALED; }

    public Achievement freeze() { return new Achievement(mId, mSteps); }
}
