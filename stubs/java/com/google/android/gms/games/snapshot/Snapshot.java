package com.google.android.gms.games.snapshot;

/** Stand-in for a Play Games saved game (see Games). */
public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    /**
     * Play Games' Snapshot is an interface instead.
     */
    public Snapshot(String name, byte[] data) {
        mMetadata = new SnapshotMetadata(name);
        mContents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() { return mMetadata; }

    public SnapshotContents getSnapshotContents() { return mContents; }
}
