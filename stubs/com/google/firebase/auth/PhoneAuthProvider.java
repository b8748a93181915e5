// Stand-in for Firebase Auth's PhoneAuthProvider: starts a phone verification and makes phone credentials.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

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

    /** The callbacks the app extends. */
    public abstract static class OnVerificationStateChangedCallbacks {
        /**
         * Unlike Firebase's, this class has no onCodeAutoRetrievalTimeOut to override.
         */
        public void onCodeSent(String verificationId, ForceResendingToken token) {}

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }
}
