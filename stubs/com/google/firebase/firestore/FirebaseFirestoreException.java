// Stand-in for Cloud Firestore's FirebaseFirestoreException: a failed read with its status code.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * The real Code enum has seventeen values, not just these two.
     */
    public enum Code { DEADLINE_EXCEEDED, UNAVAILABLE }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
