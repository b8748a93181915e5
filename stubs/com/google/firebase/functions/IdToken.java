// Part of the Firebase Functions stand-in: the signed-in user's ID token for the Authorization header.
package com.google.firebase.functions;

final class IdToken {
    private IdToken() {}

    /**
     * Seam until the Firebase Auth stand-in is on main: then this becomes
     * FirebaseAuth.getInstance().getCurrentUser() -> Tasks.await(user.getIdToken(false)).getToken() (null when signed out).
     */
    static String current() {
        return null;
    }
}
