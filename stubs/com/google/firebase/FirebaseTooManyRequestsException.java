// Stand-in for firebase-common's FirebaseTooManyRequestsException (not served by the registries here).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
