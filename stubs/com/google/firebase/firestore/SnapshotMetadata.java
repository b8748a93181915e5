// Stand-in for Cloud Firestore's SnapshotMetadata: whether a snapshot came from the cache; writes never wait here.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean fromCache;

    SnapshotMetadata(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public boolean hasPendingWrites() {
        // Real Firestore answers true until the backend confirms a local write.
        return false;
    }
}
