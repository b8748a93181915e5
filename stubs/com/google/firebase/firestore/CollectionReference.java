// Stand-in for Cloud Firestore's CollectionReference: a query over one collection that names its documents.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    /**
     * Unlike Firebase's, there is no add() or auto-id document().
     */
    public DocumentReference document(String id) {
        return new DocumentReference(db, collection + "/" + id);
    }
}
