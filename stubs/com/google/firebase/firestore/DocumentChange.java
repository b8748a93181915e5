// Stand-in for Cloud Firestore's DocumentChange: a document that is new or changed in a query snapshot.
package com.google.firebase.firestore;

/**
 * Lacks Firebase's getType() and indices.
 */
public class DocumentChange {
    private final DocumentSnapshot document;

    DocumentChange(DocumentSnapshot document) {
        this.document = document;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }
}
