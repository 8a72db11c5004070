package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.HashMap;

/** Stand-in for Play Games' saved games (see Games): snapshots by name, in memory. */
public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    static final HashMap<String, byte[]> SAVED = new HashMap<>();

    public static class DataOrConflict<T> {
        private final T mData;

        DataOrConflict(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }

    /**
     * Ignores the conflict policy and never reports a conflict; a new snapshot starts empty and is
     * stored only once committed.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] data;
        synchronized (SAVED) {
            data = SAVED.get(name);
        }
        if (data == null && !createIfNotFound)
            return Tasks.forException(new FileNotFoundException(name));
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, data != null ? data : new byte[0])));
    }

    /**
     * The metadata change is ignored.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (SAVED) {
            SAVED.put(snapshot.getMetadata().getUniqueName(), snapshot.getSnapshotContents().readFully());
        }
        return Tasks.forResult(snapshot.getMetadata());
    }

    /** Nothing was committed, so the saved copy stays as it was. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }
}
