// Stand-in for firebase-common's FirebaseNetworkException (not served by the registries here).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
