// Stand-in for Cloud Firestore's QuerySnapshot: the documents a query matched, what changed since the last one.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes, SnapshotMetadata metadata) {
        this.documents = documents;
        this.changes = changes;
        this.metadata = metadata;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    /** Documents added or changed since the previous snapshot of the same listener (all of them for get()). */
    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
