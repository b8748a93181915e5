// Stand-in for Firebase Auth's PhoneAuthProvider: starts a phone verification and makes phone credentials.
package com.google.firebase.auth;

public class PhoneAuthProvider {
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        options.auth.verifyPhoneNumber(options);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }
}
