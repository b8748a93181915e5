// Stand-in for firebase-common's FirebaseException (not served by the registries here).
package com.google.firebase;

public class FirebaseException extends Exception {
    /**
     * The real FirebaseException rejects an empty message; this constructor accepts any message.
     */
    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
