// Stand-in for Firebase Auth's AuthCredential: a provider ("google.com", "phone") and what proves it.
package com.google.firebase.auth;

/**
 * Unlike Firebase's abstract class, this exposes no getProvider().
 */
public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
