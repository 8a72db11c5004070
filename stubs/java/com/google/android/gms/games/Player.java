package com.google.android.gms.games;

/** Stand-in for a Play Games player (see Games). */
public class Player {
    private final String mId;
    private final String mName;

    Player(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getPlayerId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }
}
