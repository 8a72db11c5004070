package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games' metadata change (see Games): the stand-in keeps no metadata. */
public class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
