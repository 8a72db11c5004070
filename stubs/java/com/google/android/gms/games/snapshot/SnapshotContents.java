package com.google.android.gms.games.snapshot;

/** Stand-in for a snapshot's contents (see Games). */
public class SnapshotContents {
    private byte[] mData;

    SnapshotContents(byte[] data) {
        mData = data;
    }

    /**
     * Always true here, unlike Play Games.
     */
    public boolean writeBytes(byte[] data) {
        mData = data.clone();
        return true;
    }

    public byte[] readFully() {
        return mData.clone();
    }
}
