// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the email or credential belongs to another account.
package com.google.firebase.auth;

/**
 * Lacks Firebase's getUpdatedCredential(), so the colliding credential cannot be retrieved.
 */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    private String email;

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }

    FirebaseAuthUserCollisionException(String errorCode, String message, String email) {
        super(errorCode, message);
        this.email = email;
    }

    /** The email of the account already holding it, when known. */
    public String getEmail() {
        return email;
    }
}
