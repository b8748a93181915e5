// Stand-in for Firebase Auth's AuthResult: the user a sign-in or link ended with.
package com.google.firebase.auth;

/**
 * Firebase's AuthResult is an interface; this class gives only the user.
 */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
