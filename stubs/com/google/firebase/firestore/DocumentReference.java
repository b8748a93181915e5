// Stand-in for Cloud Firestore's DocumentReference: one document path; its subcollections, listeners and writes.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    /** Replaces the document's fields (the backend's writes come through here). */
    public Task<Void> set(Map<String, Object> data) {
        // Accepts only a Map and returns an already-complete task; Firebase's set also takes POJOs
        // and completes on server acknowledgement.
        db.write(path, data);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(path, previous -> {
            DocumentSnapshot snapshot = read();
            return previous != null && previous.same(snapshot) ? null : snapshot;
        }, listener);
    }

    private DocumentSnapshot read() {
        synchronized (db) {
            Map<String, Object> data = db.documents.get(path);
            return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1),
                    data == null ? null : (Map<String, Object>) FirebaseFirestore.copy(data), FirebaseFirestore.offline());
        }
    }
}
