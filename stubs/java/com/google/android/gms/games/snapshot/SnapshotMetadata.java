package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games' snapshot metadata (see Games). */
public class SnapshotMetadata {
    private final String mName;

    SnapshotMetadata(String name) {
        mName = name;
    }

    public String getUniqueName() { return mName; }
}
